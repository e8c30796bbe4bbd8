import grails.plugin.json.view.JsonViewWritableScript;

import groovy.lang.MetaClass;
import groovy.transform.Generated;

import java.util.Map;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.springframework.http.HttpStatus;

import restinterface.CustomErrorResponse;

/**
 * Compiled form of a Grails JSON view.
 */
public class rest_interface_customErrorResponse__customErrorResponse_gson extends JsonViewWritableScript
{

    CustomErrorResponse customErrorResponse = null;

    public static final Map MODEL_TYPES = ScriptBytecodeAdapter.createMap(new Object[] {
        "customErrorResponse",
        CustomErrorResponse.class
    });

    private static ClassInfo $staticClassInfo;
    public static transient boolean __$stMC;

    public static void main(String... args) {
        InvokerHelper.runScript(rest_interface_customErrorResponse__customErrorResponse_gson.class, args);
    }

    public Object run() {
        CustomErrorResponse errorResponse = this.customErrorResponse;
        HttpStatus status = errorResponse != null ? errorResponse.getError() : null;
        Integer statusCode = status != null ? Integer.valueOf(status.value()) : null;

        // Falls back to 500 when no status is available
        Integer responseStatus = DefaultTypeTransformation.booleanUnbox(statusCode) ? statusCode : Integer.valueOf(500);
        this.getResponse().status(responseStatus.intValue());
        
        return this.json(new rest_interface_customErrorResponse__customErrorResponse_gson$_run_closure1(this, this));
    }


    protected MetaClass $getStaticMetaClass() {
        if (this.getClass() != rest_interface_customErrorResponse__customErrorResponse_gson.class) {
            return ScriptBytecodeAdapter.initMetaClass(this);
        }

        ClassInfo localClassInfo = $staticClassInfo;
        if (localClassInfo == null) {
            $staticClassInfo = localClassInfo = ClassInfo.getClassInfo(this.getClass());
        }

        return localClassInfo.getMetaClass();
    }

    @Generated
    public CustomErrorResponse getCustomErrorResponse() {
        return customErrorResponse;
    }

    @Generated
    public void setCustomErrorResponse(CustomErrorResponse customErrorResponse) {
        this.customErrorResponse = customErrorResponse;
    }
}
