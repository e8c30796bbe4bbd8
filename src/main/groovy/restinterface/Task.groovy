/*
 * GORM entity storing a command to run, with its environment, working directory and timeout, plus
 * the recorded run results.
 */
package restinterface

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import grails.gorm.annotation.Entity

@Entity
@JsonIgnoreProperties(['dirtyPropertyNames', 'errors', 'dirty', 'attached', 'version', 'properties', 'metaClass', 'tenantId', 'dbo'])
class Task {
    Integer pid
    String errorMessage
    String output
    TaskStatus taskStatus
    Date startDate
    String command
    String envVars
    String workingDir
    Integer exitStatus
    Integer timeout

    /**
     * Only command and taskStatus remain required, so a task can be saved before it has run.
     */
    static constraints = {
        errorMessage nullable: true
        output nullable: true
        pid nullable: true
        startDate nullable: true
        envVars nullable: true
        workingDir nullable: true
        exitStatus nullable: true
        timeout nullable: true
    }

    static transients = ['taskStatusId']

    /**
     * Text columns keep long commands and outputs from hitting the default string length.
     */
    static mapping = {
        command type: "text"
        errorMessage type: "text"
        output type: "text"
    }

    /**
     * Falls back to "(unsaved)" while id is still null.
     */
    String toString() {
        "restinterface.Task : ${id ?: '(unsaved)'}"
    }
}
