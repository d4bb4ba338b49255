/*
 * Declares the remote server calls: logout with an XML message, and XML request execution that
 * returns text or bytes, optionally for a given client session string.
 */
package com.galvivex.nccm.api;

public interface BackendXmlIf {
	boolean logout(String logoutXml) throws Exception;
	String executeRequest(String xmlReq) throws Exception;
	byte[] executeRequestCompressed(String xmlReq) throws Exception;
	String executeRequest(String xmlReq, String clientSession) throws Exception;
}
