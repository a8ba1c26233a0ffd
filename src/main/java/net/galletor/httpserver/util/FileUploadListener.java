package net.galletor.httpserver.util;

/**
 * Called after a successful upload; its return value becomes the upload's result message.
 */
public interface FileUploadListener {
	String doAfterUploaded() throws Exception;
}
