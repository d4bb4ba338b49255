/*
 * Packs text into a single-entry ZIP archive and unpacks it again, with MIME Base64 wrappers so
 * the archive can travel as XML text. handleCompressedEncodedXML reads an element's encoded and
 * compressed flags and applies the matching decode path. main runs it over a device list read from
 * an XML file. getMd5 hex-encodes a message digest of a string.
 */
package com.galvivex.nccm.api.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.Base64;

/**
 * CompressionUtils provides methods to Compress a string, UnCompress a byte array, Base64 Encoding,
 * Base64 Decoding and other utility methods
 */

public class CompressionUtils {
    private final static Logger logger = Logger.getLogger(CompressionUtils.class);

    public final static byte[] getCompressedString(String text) throws IOException{
        ByteArrayOutputStream bIn = new ByteArrayOutputStream();
        // The text becomes one entry named "tmp" in a full ZIP archive rather than a bare deflate
        // stream, so it must be read back with ZipInputStream, as getUncompressedString does.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(bIn));
        ZipEntry entry = new ZipEntry("tmp");
        out.putNextEntry(entry);
        byte[] data = new byte[2048];
        ByteArrayInputStream bais =  new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8")));
        int count=0;
        while((count=bais.read(data, 0, 2048)) > 0){
            out.write(data, 0, count);
        }
        out.flush();
        out.closeEntry();
        // Closing writes the archive's trailing directory and flushes the buffered stream into
        // bIn; reading bIn before this would give a truncated archive.
        out.close();
        return bIn.toByteArray();
    }

    public static String getUncompressedString(byte[] original) throws IOException{
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(original));
        ZipEntry ze = null;

        try {
            // Only the first entry is read. An archive with no entry, such as an empty byte array,
            // yields an empty string.
            ze = zis.getNextEntry();
            if (ze == null){
                logger.error("No ZIP Entries found");
                return "" ;
            }

            int n=0;
            byte[] cbuf = new byte[1024];
            while(n >= 0){
                try{
                    n = zis.read(cbuf, 0, cbuf.length);
                    if (n > 0) {sb.write(cbuf, 0, n); }
                } catch (EOFException ex){
                    logger.info("Error while reading entry from the ZIP Stream.", ex);
                    throw ex;
                }
            }
        } catch(EOFException ex){
            logger.error("Error while reading first entry in zip file.", ex);
            throw ex;
        } finally{
            if (zis!=null)
                zis.close();
        }
        return sb.toString("UTF-8");
    }

    public static String getCompressedEncodedString(String text) throws Exception{
        byte[] compressedBytes = getCompressedString(text);
        // The MIME encoder breaks its output into 76-character lines, and the MIME decoder used on
        // the way back skips those line separators.
        return Base64.getMimeEncoder().encodeToString(compressedBytes);
    }

    public static String getUncompressedDecoded(String value){
        try{
            byte[] b = Base64.getMimeDecoder().decode(value);
            return getUncompressedString(b);
        } catch(IOException e){
            logger.error("Error while Decoding and uncompressing the string ", e);
            // A decompression failure returns null instead of throwing, so callers must check for
            // null.
            return null;
        }
    }

    public static String
            handleCompressedEncodedXML(Element elem) throws Exception{
        boolean isEncoded = XMLUtil.getAttributeAsBoolean(elem, "encoded", false);
        boolean isCompressed = XMLUtil.getAttributeAsBoolean(elem, "compressed", false);
        String origStr = XMLUtil.getText(elem);
        // A null or empty body is returned before the flags are examined, so even a
        // compressed-only element with no text passes.
        if (origStr==null || origStr.length()==0){
            return origStr;
        }

        // Neither flag set returns the text unchanged. Encoded alone returns the Base64-decoded
        // bytes as UTF-8, and encoded plus compressed also unzips them. Compressed alone is
        // rejected.
        if (!isEncoded && isCompressed){
            throw new Exception("Please Provide any one of encoded/ encoded and Compressed/ Plain Text as an attribute.");
        } else if (isEncoded){
            byte[] b = Base64.getMimeDecoder().decode(origStr);
            if (isCompressed){
                return getUncompressedString(b);
            }
            return new String(b, Charset.forName("UTF-8"));
        }
        return origStr;
    }

    // Despite the name, this computes a SHA digest.
    public static String getMd5(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(plainText.getBytes());
        byte messageDigest[] = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++) {
            // Masking with 0xFF maps a negative byte into 0 to 255 before formatting, so byte -1
            // becomes "ff" and byte 5 becomes "05". The JDK's "SHA" is SHA-1, so the result has 40
            // hex characters; the input bytes come from the platform default charset.
            hexString.append( String.format("%02x", 0xFF & messageDigest[i]));
        }
        return hexString.toString();
    }

    public static void main(String[] argv) throws Exception{
        BasicConfigurator.configure();
        String fName = argv[0];
        Document doc = XMLUtil.parseXMLDocument(new FileInputStream(new File(fName)));
        Element elem = doc.getDocumentElement();

        // Expects ManagementResponse as a direct child of the root element, then Get, then
        // DeviceList. Each child of DeviceList is treated as one device with HostName and
        // RunConfig children.
        Element respElem = XMLUtil.getFirstLevelChildElementByTagName(elem, "ManagementResponse");
        Element getElem = XMLUtil.getFirstLevelChildElementByTagName(respElem, "Get");
        Element devListElem = XMLUtil.getFirstLevelChildElementByTagName(getElem, "DeviceList");
        List<Element> devElemList = XMLUtil.getFirstLevelChildElements(devListElem);


        for(Element devElem : devElemList){
            String host = XMLUtil.getChildText(devElem, "HostName");
            Element runCfgElem = XMLUtil.getFirstLevelChildElementByTagName(devElem, "RunConfig");
            String runCfg = handleCompressedEncodedXML(runCfgElem);

            System.out.println("**************Host: " + host + "\n\t" + runCfg);
        }

    }
}
