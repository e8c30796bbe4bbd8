package restinterface

import grails.core.GrailsApplication
import org.springframework.web.multipart.MultipartFile

class UtilService {

    GrailsApplication grailsApplication

    /**
     * Stores the upload in destinationPath under its original name and returns the stored file.
     */
    File uploadFile(MultipartFile file, String destinationPath) {
        File directory = new File(destinationPath)
        directory.mkdirs()
        File destinationFile = new File(directory, new File(file.originalFilename).name)
        file.transferTo(destinationFile)
        destinationFile
    }

    /**
     * Name and version of this interface, from its configuration.
     */
    Map getInterfaceInfo() {
        [name   : grailsApplication.config.getProperty('info.app.name'),
         version: grailsApplication.config.getProperty('info.app.version')]
    }
}
