/*
 * Checks that an upload request carries a file part.
 */
package restinterface

import grails.validation.Validateable
import org.springframework.web.multipart.MultipartFile

class UploadFileCommand implements Validateable {
	MultipartFile file

	static constraints = {
		file nullable: false
	}

}
