/*
 * Checks that a download request's path is neither null nor blank.
 */
package restinterface

import grails.validation.Validateable

class DownloadFileCommand implements Validateable {
	String path

	static constraints = {
		path nullable: false, blank: false
	}

}
