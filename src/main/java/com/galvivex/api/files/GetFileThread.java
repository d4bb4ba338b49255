package com.galvivex.api.files;

import com.galvivex.nccm.nm.modules.proxy.FileGetRequest;
import com.galvivex.nccm.nm.modules.proxy.FileType;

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
 * Represents a thread for receiving a file over the SSL socket. Pass an object
 * listening to the progress by specifying the object implementing
 * {@code UploadProgressListener}.
 * 
 */
public class GetFileThread extends Thread {

    /**
     * Usage order: construct, call sendGetFileRequest, then start(). run reads from the socket
     * opened by the request.
     */
    private SSLSocket sock = null;
    private OutputStream outStream = null;

    private String host;
    private String port;
    private String sessId;
    private SSLSocketFactory sslFactory = null;
    private OutputStream fileOutputStream = null;
    private UploadProgressListener progressListener = null;

    private static final Logger LOGGER = Logger.getLogger(GetFileThread.class);

    /**
     * Constructor
     * 
     * @param sessId
     *            Session id
     * @param out
     *            Output Stream
     * @param listener
     *            progress listener.
     */
    public GetFileThread(String host, String port, String sessId, OutputStream out, UploadProgressListener listener) {

        // Key-store failures are only logged during construction. sslFactory then stays null and
        // sendGetFileRequest fails on it.
        this.host = host;
        this.port = port;
        this.sessId = sessId;
        this.fileOutputStream = out;
        this.progressListener = listener;
        initializeSocketManager();
    }

    /**
     * Sends a file get request for the given file, to the component..
     * 
     * @param remoteFileName
     *            Remote file name
     * @throws Exception
     *             Exception
     */
    public void sendGetFileRequest(String remoteFileName) throws Exception {
        try {
            // A non-numeric port throws NumberFormatException to the caller.
            int intPort = Integer.parseInt(port);
            sock = (SSLSocket) sslFactory.createSocket(host, intPort);
            sock.startHandshake();

            FileGetRequest request = new FileGetRequest(sessId, FileType.GENERIC, remoteFileName);
            outStream = sock.getOutputStream();
            // The request goes out as a serialized Java object. run then copies every byte that
            // comes back until end of stream.
            ObjectOutputStream os = new ObjectOutputStream(outStream);

            os.writeObject(request);
            os.flush();
        } catch (SocketException socketException) {
            throw socketException;
        }
    }

    /**
     * Sets up SSL connections for communication with the component.
     * 
     */
    private void initializeSocketManager() {
        try {
            KeyManager[] kms = getKeyManagers();
            SSLContext context = SSLContext.getInstance("SSL");
            // Passing null trust managers makes the context use the platform's default trust
            // managers to check the server.
            context.init(kms, null, new SecureRandom());
            sslFactory = context.getSocketFactory();
        } catch (Exception ex) {
            LOGGER.error("Error while initializing Socket Manager." + ex.getMessage());
        }
    }

    /**
     * Reads the SSL key file from the resources path, and return KeyManager
     * array which contains all KEy Manager.
     * 
     * @return KeyManagers
     * @throws java.io.IOException
     *             Key file not found
     * @throws java.security.GeneralSecurityException
     *             Key file not found.
     */
    KeyManager[] getKeyManagers() throws java.io.IOException, java.security.GeneralSecurityException {
        String alg = KeyManagerFactory.getDefaultAlgorithm();

        KeyManagerFactory kmFact = KeyManagerFactory.getInstance(alg);

        // If the resource is missing the stream is null, and KeyStore.load(null, ...) creates an
        // empty key store with no client key.
        InputStream inStream = this.getClass().getResourceAsStream("/pariTrustStore");

        KeyStore ks = KeyStore.getInstance("jks");

        // The same password opens the key store and its keys.
        ks.load(inStream, "<keystore-password>".toCharArray());

        kmFact.init(ks, "<keystore-password>".toCharArray());

        KeyManager[] kms = kmFact.getKeyManagers();

        return kms;
    }

    /**
     * Closes the socket and the caller's output stream. Each close has its own try, so a failure
     * on one still lets the other run.
     */
    public void cleanUp() {
        try {
            if (sock != null) {
                sock.close();
            }
        } catch (Exception ee) {
            LOGGER.error("Error while closing the socket." + ee.getMessage());
        }
        try {
            fileOutputStream.close();
        } catch (Exception ee) {
            LOGGER.error("Error while closing the socket." + ee.getMessage());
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
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

    /**
     * Reads the requested file from the socket and writes it to the output
     * stream.
     * 
     */
    @Override
    public void run() {
        // Runs on its own thread and needs sendGetFileRequest first. With no socket the call
        // throws, and the failure path reports it.
        long readBytes = 0;
        byte[] buf = new byte[4096];

        InputStream in = null;
        try {
            in = sock.getInputStream();
            if (in != null) {
                int read = 0;
                // Read from input stream until the end of the stream
                while (true) {
                    // Blocks until data arrives. -1 means the server closed the stream.
                    read = in.read(buf);
                    System.err.println(read);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buf, 0, read);
                    // Flushing every chunk keeps the written data in step with the byte count sent
                    // to the listener.
                    fileOutputStream.flush();
                    readBytes += read;
                    if (progressListener != null) {
                        boolean status = progressListener.progressUpdated(readBytes);
                        if (!status) {
                            // When the listener returns false, the method stops without calling
                            // operationSuccessful or operationFailed. finally still closes both
                            // ends.
                            return;
                        }
                    }
                }
                if (progressListener != null) {
                    progressListener.operationSuccessful();
                }
            }

        } catch (Exception ee) {
            LOGGER.error("Error while uploading the file to the server." + ee.getMessage());
            if (progressListener != null) {
                // Progress is reset to 0 before the failure is reported. The return value is
                // ignored here.
                progressListener.progressUpdated(0);
                progressListener.operationFailed("Exception during file transfer: " + ee.getMessage());
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.error("error while closing the inputstream" + e.getMessage());
                }
            }
            cleanUp();
        }

    }

}
