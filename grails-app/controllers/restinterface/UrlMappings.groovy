/*
 * Routes file upload and download to the util controller, other paths by convention, and 500
 * errors to the error view.
 */
package restinterface

class UrlMappings {

    static mappings = {
        post "/file/upload"(controller: 'util', action: 'uploadFile')
        get "/file/download"(controller: 'util', action: 'downloadFile')

        "/$controller/$action?/$id?(.$format)?"()

        "500"(view: '/error')
    }
}
