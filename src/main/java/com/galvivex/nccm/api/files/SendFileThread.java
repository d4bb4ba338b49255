/*
 * Uploads one file to a host over an SSL socket on its own thread. The constructor builds the
 * socket factory from a bundled key store. sendFileRequest must then connect and write a
 * serialized request holding the session id and file name. Only after that should the thread be
 * started, because run streams the raw file bytes into the output stream that sendFileRequest
 * opened. The listener gets cumulative progress counts, can abort the upload and is told the
 * outcome, and the thread closes the socket and both streams when it ends.
 */
package com.galvivex.nccm.api.files;

import com.galvivex.api.files.UploadProgressListener;
import com.galvivex.nccm.nm.modules.proxy.FileSendRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class SendFileThread extends Thread {
    private final static Logger logger = Logger.getLogger(SendFileThread.class);
    /**
     * Set by sendFileRequest on the caller's thread and used by run after start; Thread.start
     * makes the value visible to the new thread.
     */
    private SSLSocket       sock            = null;
    private OutputStream	outStream		= null;
    private String          host            = null;
    private String          port            = null;
    private String          sessId          = null;
    private SSLSocketFactory sslFactory     = null;
    private InputStream         fileInputStream = null;
    private UploadProgressListener progressListener = null;
    private String fileName = null;
    /**
     * Milliseconds to pause after the first byte. It is unboxed for Thread.sleep, so it must be
     * non-null and set before start.
     */
    private Long fileUploadTimeOut = 1L;

    /**
     * Constructor.
     * @param host Host to which the file to be sent.
     * @param port Port on which the management server is running
     * @param sessId Session Id
     * @param fileName Name of the file being sent
     * @param in InputStream from which the file content is obtained.
     * @param listener Listener notified about the upload progress
     */

    public SendFileThread(String host, String port, String sessId,String fileName, InputStream in,
            UploadProgressListener listener) throws Exception {
        this.host = host;
        this.port = port;
        this.sessId = sessId;
        this.fileInputStream = in;
	this.fileName = fileName;
        this.progressListener = listener;
        // A key store that fails to load makes construction throw, before any connection is
        // attempted.
        initializeSocketManager();
    }

    /**
     * Opens the SSL socket to the host and sends the file send request.
     */
    public void sendFileRequest() throws Exception{
       try {
            // Create SSL socket.
            logger.info("Creating socket with to upload a file to " + host);
            // A non-numeric port throws NumberFormatException here, which the handler below does
            // not catch.
            sock = (SSLSocket) sslFactory.createSocket(host, Integer.parseInt(port));
            sock.startHandshake();
	        FileSendRequest request = new FileSendRequest(sessId, fileName); 
            outStream = sock.getOutputStream();
            // The server receives one serialized object followed by the raw file bytes, which
            // sendFile writes to outStream directly; the flush pushes the object out ahead of
            // them.
            ObjectOutputStream os = new ObjectOutputStream(outStream);
	        os.writeObject(request);
	        os.flush();
        } catch (SocketException socketException) {
            logger.info("Error while Send file.", socketException);
            try{
                logger.info("Cleaning up the file upload socket to " + host);
                if (sock!=null)
                    sock.close();
                if (outStream!=null)
                    outStream.close();
             } catch (Exception ee){
                logger.info("Error while closing the socket.", ee);
             }
             throw socketException;
        }
    }


    private void initializeSocketManager() throws Exception {
        // Create truststore and keystore
        try {
            KeyManager[] kms = null;
            try{
                // Uses the /nccmkeystore resource when it exists, otherwise /keystore, and retries
                // with /keystore if loading throws IOException.
                kms = getKeyManagers(getClass().getResource("/nccmkeystore") != null ? "/nccmkeystore" : "/keystore");
            }catch(IOException ex){
                 kms = getKeyManagers("/keystore");
            }

            SSLContext context = SSLContext.getInstance("SSL");
            // Passing null trust managers makes the context use the platform's default ones to
            // check the server certificate.
            context.init(kms, null, new SecureRandom());

            // Get SSLSocketFactory from context
            sslFactory = context.getSocketFactory();

        } catch(Exception ex){
            logger.warn("Error while initializing Socket Manager.", ex);
            throw ex;
        }
    }

    protected KeyManager[] getKeyManagers(String  keystoreName) throws IOException,
                                                                    GeneralSecurityException {
        InputStream inStream = null;
        KeyManager[] kms = null;
        try {
            String alg = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);
            // A missing resource gives a null stream, and KeyStore.load then creates an empty
            // store instead of throwing, so no client key is offered.
            inStream = this.getClass().getResourceAsStream(keystoreName);

            // Get keystore
            KeyStore ks = KeyStore.getInstance("jks");
            ks.load(inStream, "KEYSTORE_PASSWORD".toCharArray());

            // Set up key manager factory to use our key store
            kmFact.init(ks, "KEYSTORE_PASSWORD".toCharArray());
            kms = kmFact.getKeyManagers();
        } finally{
            if (inStream!=null){
                try{ inStream.close(); } catch(IOException ioe) {
                    logger.error("Error while closing stream ", ioe);
                }
            }
        }
        return kms;
    }

    /**
     * Closes the socket, the caller-supplied input stream and the output stream, logging
     * exceptions at debug level rather than throwing them.
     */
    public void cleanUp(){
        try{
            logger.info("Cleaning up the file upload socket to " + host);
            if (sock!=null)
                sock.close();         



            if (fileInputStream!=null)
                fileInputStream.close();         
            if (outStream!=null)	
                outStream.close();
        } catch (Exception ee){
            logger.debug("Error while closing the socket.", ee);
        }
    }

    public void run() {
        sendFile(2);
    }

    /**
     * Reports the cumulative byte count after each write; with full reads, a 10000-byte file
     * reports 1, 4097, 8193 and 10000. The loop ends at end of input, on interrupt, or when the
     * listener returns false.
     */
    private void sendFile(int reattempt) {
        long uploadedBytes = 0;
        // The first byte is sent alone, then the thread pauses before sending the rest in larger chunks.
        byte[] buf = new byte[1];
        boolean isAborted = false;
        try{
            // An interrupt is noticed between chunks; one pending when Thread.sleep runs makes it
            // throw into the catch below instead.
            while (!Thread.currentThread().isInterrupted()) {
                int read = fileInputStream.read(buf);
                if (read==-1) break;
		outStream.write(buf,0,read);
                outStream.flush();
                uploadedBytes += read;
                // True only after the first read, so the pause and the switch to a 4096-byte
                // buffer happen once.
                if (buf.length == 1){
                    Thread.sleep(fileUploadTimeOut);
                    buf = new byte[4096];
                }
                if (progressListener==null) continue;
                boolean proceed = progressListener.progressUpdated(uploadedBytes);
                if (!proceed){
                    isAborted = true;
                    break;
                }
            }
            if (isAborted){
                progressListener.operationFailed("User aborted the operation");
            } else if (progressListener!=null) {
		progressListener.operationSuccessful();
            }
        } catch(Exception ee){
            // This also catches the NullPointerException from starting the thread before
            // sendFileRequest has set outStream.
            logger.warn("Error while uploading the file to the server.", ee);
            if (progressListener!=null)
                progressListener.operationFailed("Error while uploading the file to the server." + ee.getMessage());
        } finally {
            // Runs on success, abort and failure alike, so the input stream passed to the
            // constructor is closed here as well.
            cleanUp();
        }
    }

// Trust manager that accepts every certificate; the upload no longer uses it, it checks the server against the trust store.
    private static class MyTrustManager implements X509TrustManager{

        public void checkClientTrusted(X509Certificate[] chain, String authType){
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType){
        }

        public X509Certificate[] getAcceptedIssuers(){
            return new X509Certificate[0];
        }

    }

    public Long getFileUploadTimeOut() {
        return fileUploadTimeOut;
    }

    public void setFileUploadTimeOut(Long fileUploadTimeOut) {
        this.fileUploadTimeOut = fileUploadTimeOut;
    }
}
