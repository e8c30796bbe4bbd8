import grails.plugin.json.builder.StreamingJsonBuilder.StreamingJsonDelegate;

import groovy.lang.Closure;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.MetaClass;
import groovy.transform.Generated;

import java.lang.ref.SoftReference;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.GeneratedClosure;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.codehaus.groovy.runtime.typehandling.ShortTypeHandling;
import org.springframework.http.HttpStatus;

/**
 * Compiled form of a Grails JSON view closure.
 */
public final class rest_interface_customErrorResponse__customErrorResponse_gson$_run_closure1 extends Closure implements GeneratedClosure
{

    public rest_interface_customErrorResponse__customErrorResponse_gson$_run_closure1(Object _outerInstance, Object _thisObject) {
        super(_outerInstance, _thisObject);
    }

    
    // Writes error, message and data of the error response as JSON
    public Object doCall(Object it) {
        CallSite[] callSites = $getCallSiteArray();
        // javac asks for the Throwable that call sites declare
        try {
        ((StreamingJsonDelegate) callSites[0].callGroovyObjectGetProperty(this))
                .invokeMethod("error", new Object[]{((HttpStatus) callSites[1].callGroovyObjectGetProperty(callSites[2].callGroovyObjectGetProperty(this))).value()});

        // Message falls back to the status reason phrase when empty
        Object message = callSites[4].callGroovyObjectGetProperty(callSites[5].callGroovyObjectGetProperty(this));
        ((StreamingJsonDelegate) callSites[3].callGroovyObjectGetProperty(this))
                .invokeMethod("message", new Object[]{
                        DefaultTypeTransformation.booleanUnbox(message) ? ShortTypeHandling.castToString(message) :
                                (((HttpStatus) callSites[6].callGroovyObjectGetProperty(callSites[7].callGroovyObjectGetProperty(this))).getReasonPhrase())});

        return ((StreamingJsonDelegate) callSites[8].callGroovyObjectGetProperty(this)).invokeMethod("data", new Object[]{callSites[9].callGroovyObjectGetProperty(callSites[10].callGroovyObjectGetProperty(this))});
        } catch (Throwable t) {
            throw new GroovyRuntimeException(t);
        }
    }

    public Object call(Object args) {
        return doCall(args);
    }

    public Object call() {
        return doCall(null);
    }

    @Generated
    public Object doCall() {
        return doCall(null);
    }

    protected MetaClass $getStaticMetaClass() {
        if (this.getClass() != rest_interface_customErrorResponse__customErrorResponse_gson$_run_closure1.class) {
            return ScriptBytecodeAdapter.initMetaClass(this);
        }

        ClassInfo localClassInfo = $staticClassInfo;
        if (localClassInfo == null) {
            $staticClassInfo = localClassInfo = ClassInfo.getClassInfo(this.getClass());
        }

        return localClassInfo.getMetaClass();
    }



    public static transient boolean __$stMC;
    private static SoftReference $callSiteArray;
    private static ClassInfo $staticClassInfo;

    private static void $createCallSiteArray_1(String[] names) {
        names[0] = "delegate";
        names[1] = "error";
        names[2] = "customErrorResponse";
        names[3] = "delegate";
        names[4] = "message";
        names[5] = "customErrorResponse";
        names[6] = "error";
        names[7] = "customErrorResponse";
        names[8] = "delegate";
        names[9] = "data";
        names[10] = "customErrorResponse";
    }

    private static CallSiteArray $createCallSiteArray() {
        String[] names = new String[11];
        $createCallSiteArray_1(names);
        return new CallSiteArray(rest_interface_customErrorResponse__customErrorResponse_gson$_run_closure1.class, names);
    }

    private static CallSite[] $getCallSiteArray() {
        CallSiteArray sitesArray;
        if ($callSiteArray == null || (sitesArray = (CallSiteArray) $callSiteArray.get()) == null) {
            sitesArray = $createCallSiteArray();
            $callSiteArray = new SoftReference(sitesArray);
        }
        return sitesArray.array;
    }
}
