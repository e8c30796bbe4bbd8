/*
 * Stand-in for what the JSON views plugin does for this program (the plugin is not served by
 * Maven Central): the view name of a compiled .gson view resolves to it, and `respond` of an
 * object whose type a compiled view takes as its model renders through that view.
 */
package grails.plugin.json.view

import grails.rest.render.RenderContext
import grails.rest.render.Renderer
import grails.web.mime.MimeType
import org.grails.web.servlet.mvc.GrailsWebRequest
import org.springframework.beans.factory.config.BeanDefinition
import org.springframework.beans.factory.support.BeanDefinitionRegistry
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory
import org.springframework.beans.factory.support.RootBeanDefinition
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.context.annotation.Configuration
import org.springframework.core.Ordered
import org.springframework.core.type.filter.AssignableTypeFilter
import org.springframework.web.servlet.View
import org.springframework.web.servlet.ViewResolver

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

@Configuration
class JsonViewConfig {

    /** Compiled views lie in the default package, named after the application and the view path. */
    static final String VIEW_CLASS_PREFIX = 'rest_interface'

    static Class<? extends JsonViewWritableScript> viewClass(String viewName) {
        try {
            Class.forName(VIEW_CLASS_PREFIX + viewName.replace('/', '_') + '_gson')
        } catch (ClassNotFoundException ignored) {
            null
        }
    }

    @Bean
    static BeanDefinitionRegistryPostProcessor jsonTemplateRenderers() {
        new BeanDefinitionRegistryPostProcessor() {
            void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                def scanner = new ClassPathScanningCandidateComponentProvider(false)
                scanner.addIncludeFilter(new AssignableTypeFilter(JsonViewWritableScript))
                scanner.resourcePattern = '*_gson.class'
                for (BeanDefinition found : scanner.findCandidateComponents('')) {
                    Class view = Class.forName(found.beanClassName)
                    Map<String, Class> modelTypes = (Map) view.getField('MODEL_TYPES').get(null)
                    modelTypes.each { String name, Class type ->
                        def renderer = new RootBeanDefinition(TemplateRenderer)
                        renderer.constructorArgumentValues.addIndexedArgumentValue(0, view)
                        renderer.constructorArgumentValues.addIndexedArgumentValue(1, name)
                        renderer.constructorArgumentValues.addIndexedArgumentValue(2, type)
                        registry.registerBeanDefinition("${type.name}JsonTemplateRenderer", renderer)
                    }
                }
            }

            void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
            }
        }
    }

    @Bean
    ViewResolver jsonViewResolver() {
        new JsonViewResolver()
    }

    static class JsonViewResolver implements ViewResolver, Ordered {
        int order = HIGHEST_PRECEDENCE

        View resolveViewName(String viewName, Locale locale) {
            Class<? extends JsonViewWritableScript> type = viewClass(viewName)
            if (type == null) {
                return null
            }
            new View() {
                String getContentType() { 'application/json' }

                void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) {
                    // drops what a failed action already wrote or set (headers, a taken output stream)
                    if (!response.committed) {
                        response.reset()
                    }
                    type.newInstance().render(model, request, response)
                }
            }
        }
    }

    static class TemplateRenderer implements Renderer {
        final Class<? extends JsonViewWritableScript> view
        final String modelName
        final Class targetType
        final MimeType[] mimeTypes = [MimeType.JSON] as MimeType[]

        TemplateRenderer(Class<? extends JsonViewWritableScript> view, String modelName, Class targetType) {
            this.view = view
            this.modelName = modelName
            this.targetType = targetType
        }

        void render(Object object, RenderContext context) {
            GrailsWebRequest webRequest = GrailsWebRequest.lookup()
            view.newInstance().render([(modelName): object], webRequest.currentRequest, webRequest.currentResponse)
        }
    }
}
