/*
 * Declares the remote calls that take an XML request string and return a reply, either as a string
 * or as a byte array.
 */
package com.galvivex.mt;

public interface MiddleTierHanlderIf {
	String executeRequest(String xmlReq);
	byte[] executeRequestCompressed(String xmlReq);
}
