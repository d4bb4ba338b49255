package com.galvivex.api.files;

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

/**
 * Represents a thread for sending a file over the SSL socket. Pass an object
 * listening to the progress by specifying the object implementing
 * {@code UploadProgressListener}.
 * 
 * 
 */
public class SendFileThread extends Thread {

    /**
     * Usage order: construct, call sendFileRequest, then start(). run streams the input to the
     * socket and closes everything afterwards.
     */
    private static final Logger logger = Logger.getLogger(SendFileThread.class);
    private SSLSocket sock = null;
    private OutputStream outStream = null;

    private String host;

    private String port;

    private String sessId;

    private SSLSocketFactory sslFactory = null;

    private InputStream fileInputStream = null;

    private UploadProgressListener progressListener = null;

    private String fileName = null;
    
    /**
     * Pause in milliseconds after the first byte is sent. A null value fails on unboxing in
     * sendFile.
     */
    private Long fileUploadTimeOut = 1L;

    /**
     * Constructor.
     * 
     * @param sessId
     *            Session id
     * @param fileNameWithPath
     *            file name with path
     * @param in
     *            Input stream.
     * @param listener
     *            Progress Listener callback
     * @throws Exception
     *             Exception
     */
    public SendFileThread(String host, String port, String sessId, String fileNameWithPath, InputStream in,
            UploadProgressListener listener) throws Exception {
        // Unlike GetFileThread, a failed SSL setup throws out of the constructor.
        this.host = host;
        this.port = port;
        this.sessId = sessId;
        this.fileInputStream = in;
        this.fileName = fileNameWithPath;
        this.progressListener = listener;
        initializeSocketManager();
    }

    /**
     * To sends a file send request for the given file, to the component.
     * 
     * @throws Exception
     *             exception
     */
    public void sendFileRequest() throws Exception {
        // Only a SocketException closes the socket before it is rethrown. Handshake or port-parse
        // errors pass up with the socket left as is.
        try {
            logger.info("Creating socket with to upload a file to " + host);
            int intPort = Integer.parseInt(port);
            sock = (SSLSocket) sslFactory.createSocket(host, intPort);
            sock.startHandshake();
            FileSendRequest request = new FileSendRequest(sessId, fileName);
            outStream = sock.getOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(outStream);
            os.writeObject(request);
            os.flush();
        } catch (SocketException socketException) {
            logger.info("Error while Send file.", socketException);
            try {
                logger.info("Cleaning up the file upload socket to " + host);
                if (sock != null) {
                    sock.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception ee) {
                logger.info("Error while closing the socket.", ee);
            }
            throw socketException;
        }
    }

    /**
     * Sets up SSL connections for communication with the component.
     * 
     * @throws Exception
     *             if the SSL context cannot be set up.
     */
    private void initializeSocketManager() throws Exception {
        try {
            KeyManager[] kms = null;
            try {
                // Prefers /pariTrustStore when it is on the classpath, otherwise /keystore. An
                // IOException retries with /keystore; a GeneralSecurityException does not.
                kms = getKeyManagers(getClass().getResource("/pariTrustStore") != null ? "/pariTrustStore" : "/keystore");
            } catch (IOException ex) {
                kms = getKeyManagers("/keystore");
            }
            SSLContext context = SSLContext.getInstance("SSL");
            // Null trust managers mean the platform's default trust managers check the server.
            context.init(kms, null, new SecureRandom());
            sslFactory = context.getSocketFactory();

        } catch (Exception ex) {
            logger.warn("Error while initializing Socket Manager.", ex);
            throw ex;
        }
    }

    /**
     * Reads the SSL key file from the resources path, and return KeyManager
     * array which contains all KEy Manager.
     * 
     * @param keystoreName
     *            keystore
     * @return KeyManagers
     * @throws IOException
     *             Key file not found
     * @throws GeneralSecurityException
     *             Key file not found.
     */
    protected KeyManager[] getKeyManagers(String keystoreName) throws IOException, GeneralSecurityException {
        InputStream inStream = null;
        KeyManager[] kms = null;
        try {

            String alg = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);
            // A missing resource gives a null stream, which loads as an empty key store.
            inStream = this.getClass().getResourceAsStream(keystoreName);
            KeyStore ks = KeyStore.getInstance("jks");
            ks.load(inStream, "<keystore-password>".toCharArray());
            kmFact.init(ks, "<keystore-password>".toCharArray());
            kms = kmFact.getKeyManagers();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe) {
                    logger.error("Error while closing stream ", ioe);
                }
            }
        }
        return kms;
    }

    /**
     * Everything sits in one try, so if closing the socket throws, the two streams are not closed.
     * The caller's input stream is closed here.
     */
    public void cleanUp() {
        try {
            logger.info("Cleaning up the file upload socket to " + host);
            if (sock != null) {
                sock.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        } catch (Exception ee) {
            logger.debug("Error while closing the socket.", ee);
        }

    }

    /**
     * Trust manager that accepts every certificate; the SSL communication
     * no longer uses it, it checks the server against the trust store.
     * 
     */
    private static class MyTrustManager implements X509TrustManager {

        /**
         * @param chain
         *            Certificate
         * @param authType
         *            Auth Type
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {

        }

        /**
         * @param chain
         *            Certificate
         * @param authType
         *            Auth Type
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {

        }

        /**
         * @return array of X509Certificate
         * 
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

    /**
     * Reads from the input stream and sends the data over the SSL socket.
     * 
     */
    @Override
    public void run() {

        // The argument is not read by sendFile.
        sendFile(2);

    }

    /**
     * Sends given file.
     * 
     * @param reattempt
     *            not used.
     */
    private void sendFile(int reattempt) {
        long uploadedBytes = 0;
        byte[] buf = new byte[1]; // First a single byte is sent, then 4096-byte chunks
        boolean isAborted = false;
        try {
            // The loop ends at end of input, on a listener abort, or on interrupt. An interrupt
            // leaves isAborted false, so it is reported as success.
            OUTERLOOP: while (!Thread.currentThread().isInterrupted()) {
                int read = fileInputStream.read(buf);
                if (read == -1) {
                    break OUTERLOOP;
                }
                // Fails if sendFileRequest was not called first. The catch below then reports
                // operationFailed.
                outStream.write(buf, 0, read);
                outStream.flush();
                uploadedBytes += read;
                // True only on the first pass, so the pause happens once. Example with a
                // 10000-byte file and full reads: 1, 4096, 4096 and 1807 bytes, with progress 1,
                // 4097, 8193 and 10000.
                if (buf.length == 1) {
                    // Pause after the first byte before switching to the larger buffer
                    Thread.sleep(fileUploadTimeOut);
                    buf = new byte[4096];
                }
                if (progressListener != null) {
                    boolean proceed = progressListener.progressUpdated(uploadedBytes);
                    // stop sending and abort the operation when the listener
                    // asks for it
                    if (!proceed) {
                        // Unlike GetFileThread, an abort is reported through operationFailed.
                        isAborted = true;
                        break;
                    }
                }
            }

            if (progressListener != null) {
                if (!isAborted) {
                    progressListener.operationSuccessful();
                } else {
                    progressListener.operationFailed("User aborted the operation");
                }
            }
            

        } catch (Exception ee) {
            logger.warn("Error while uploading the file to the server.", ee);
            if (progressListener != null) {
                progressListener.operationFailed("Error while uploading the file to the server." + ee.getMessage());
            }

        } finally {
            // Closes the socket and both streams on every path, including an abort.
            cleanUp();
        }
    }

    public Long getFileUploadTimeOut() {
        return fileUploadTimeOut;
    }

    public void setFileUploadTimeOut(Long fileUploadTimeOut) {
        this.fileUploadTimeOut = fileUploadTimeOut;
    }
}
