/*
 * Where an uploaded file was stored, and its size in bytes.
 */
package restinterface

class FileUploadResponse {
	String path
	Long size
}
