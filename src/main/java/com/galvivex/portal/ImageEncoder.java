package com.galvivex.portal;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import java.util.Base64;

/**
 * Utility class to encode an image as a base64 MIME part
 * suitable for use in an email message
 **/
public final class ImageEncoder
{
	public final static int IMAGE_TYPE_JPEG = 0;
	public final static int IMAGE_TYPE_PNG = 1;
	public final static int IMAGE_TYPE_GIF = 2;

	/**
	  * Returns the base64 encoded string for the given image stream
	  *
	  * @param in		the image stream
	  */
	public final static String encodeImage(InputStream in) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The MIME encoder breaks output into CRLF-separated lines of at most 76 characters, as
		// email bodies need. The whole stream is read into memory, and it is not closed here.
		baos.write(Base64.getMimeEncoder().encode(in.readAllBytes()));
		// Base64 output is ASCII, so the default charset decodes it unchanged.
		String outString = new String(baos.toByteArray());
		return outString;
	}
	
	/**
	  * Returns the base64 encoded string for the given image stream,
	  * preceded by its MIME headers
	  *
	  * @param in		the image stream
	  * @param url	for storage in the Content-Location property
	  * @param imageType	one of the IMAGE_TYPE_ constants
	  */
	public final static String encodeImage(InputStream in, String url, int imageType) throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		// Any value other than JPEG or PNG, including unknown ones, is labelled GIF.
		switch (imageType)
		{
			case IMAGE_TYPE_JPEG:
				buffer.append("Content-Type: image/jpeg");
				break;
			case IMAGE_TYPE_PNG:
				buffer.append("Content-Type: image/png");
				break;
			default:
				buffer.append("Content-Type: image/gif");
		}

		buffer.append("\n").append("Content-Transfer-Encoding: base64");
		// The empty line after the headers separates them from the encoded body.
		buffer.append("\n").append("Content-Location: "+url).append("\n\n");
		buffer.append(encodeImage(in));
		
		return buffer.toString();
	}
	
	public final static void main(String[] args)
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream("c:\\temp\\vio.jpg");
			System.out.println(encodeImage(fis,"https://10.1.1.10:8443/imgs/web_header.jpg",IMAGE_TYPE_JPEG));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (fis != null)
				try{fis.close();}catch(Exception ignore){}
		}
	}
}
