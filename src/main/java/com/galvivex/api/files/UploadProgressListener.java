package com.galvivex.api.files;

/**
 * Called on the transfer thread. progressUpdated gets the running byte total, not the size of each
 * chunk.
 */
public interface UploadProgressListener {
    /**
     * Can be implemented by the classes need to use the progress update
     * 
     * @param uploaded
     *            number of bytes uploaded.
     * @return boolean true if needs to continue uploading more data, false if
     *         file upload needs to be aborted.
     */
    public boolean progressUpdated(long uploaded);

    /**
     * Updates a failed message.
     * 
     * @param errorMesage
     *            Error message from exception
     */
    public void operationFailed(String errorMesage);

    /**
     * Updates the successful operation.
     * 
     */
    public void operationSuccessful();

}
