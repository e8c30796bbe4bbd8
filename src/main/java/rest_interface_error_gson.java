/*
 * Renders the JSON body for a servlet error: run sets status 500, reads the exception the
 * container stored under the standard servlet error attribute and passes it to the view's g.render
 * helper, whose output json writes. MODEL_TYPES is empty, so the view takes no model variables.
 */
import grails.plugin.json.view.JsonViewWritableScript;

import groovy.lang.MetaClass;

import java.util.Map;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

/**
 * Compiled form of a Grails JSON view.
 */
public class rest_interface_error_gson extends JsonViewWritableScript {

    public static final Map MODEL_TYPES = ScriptBytecodeAdapter.createMap(new Object[]{});

    private static ClassInfo $staticClassInfo;
    public static transient boolean __$stMC;

    /**
     * Lets the class be launched on its own through Groovy's script runner.
     */
    public static void main(String... args) {
        InvokerHelper.runScript(rest_interface_error_gson.class, args);
    }

    public Object run() {
        // Responds with 500 and renders the cause of the servlet error exception
        this.getResponse().status(500);
        Object ex = this.getRequest().getAttribute("javax.servlet.error.exception");
        if (ex instanceof Exception) {
            // When the attribute holds an Exception, its cause is rendered instead, so a cause of
            // null leaves ex null; any other attribute value, null included, is rendered as is.
            ex = DefaultTypeTransformation.castToType(((Throwable) ex).getCause(), Exception.class);
        }
        return this.json(this.getG().render(ex));
    }

    /**
     * Uses the cached ClassInfo for this exact class and fills the static cache on first use;
     * subclasses get their meta class from ScriptBytecodeAdapter instead.
     */
    protected MetaClass $getStaticMetaClass() {
        if (this.getClass() != rest_interface_error_gson.class) {
            return ScriptBytecodeAdapter.initMetaClass(this);
        }

        ClassInfo localClassInfo = $staticClassInfo;
        if (localClassInfo == null) {
            $staticClassInfo = localClassInfo = ClassInfo.getClassInfo(this.getClass());
        }

        return localClassInfo.getMetaClass();
    }
}
