/*
 * Stand-in for the JSON views plugin's view base class (the plugin is not served by Maven
 * Central): what a compiled .gson view calls while it writes its JSON to the response.
 */
package grails.plugin.json.view

import grails.plugin.json.builder.StreamingJsonBuilder
import groovy.json.JsonGenerator
import groovy.json.JsonOutput

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

abstract class JsonViewWritableScript extends Script {

    private static final JsonGenerator GENERATOR = new JsonGenerator.Options()
        .excludeFieldsByName('stackTrace', 'suppressed', 'localizedMessage')
        .build()

    HttpServletRequest request
    Response response
    Writer writer

    /**
     * Runs this view on the request with the model, writing its JSON to the response.
     */
    void render(Map model, HttpServletRequest request, HttpServletResponse response) {
        // a view's model properties are fields of the script, not binding variables
        for (String name : model?.keySet()) {
            if (getMetaClass().hasProperty(this, name)) {
                getMetaClass().setProperty(this, name, model[name])
            }
        }
        this.request = request
        this.response = new Response(servletResponse: response)
        response.contentType = 'application/json;charset=UTF-8'
        writer = response.writer
        run()
        writer.flush()
    }

    Object json(Closure content) {
        new StreamingJsonBuilder(writer).call(content)
    }

    Object json(Object value) {
        writer.write(GENERATOR.toJson(value))
        null
    }

    final G g = new G()

    static class G {
        Object render(Object value) {
            JsonOutput.unescaped(GENERATOR.toJson(value))
        }
    }

    static class Response {
        HttpServletResponse servletResponse

        void status(int status) {
            servletResponse.status = status
        }
    }
}
