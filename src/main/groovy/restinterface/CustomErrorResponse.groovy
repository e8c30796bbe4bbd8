/*
 * An error status with its message and any data, rendered by the customErrorResponse view.
 */
package restinterface

import org.springframework.http.HttpStatus

class CustomErrorResponse {
	HttpStatus error
	String message
	Object data
}
