package com.galvivex.nccm.api.utils;

import com.galvivex.nccm.api.PariAPIException;

import org.jdom.Element;

public final class ResponseUtils {

	private ResponseUtils() {
	}

	/**
	 * The error a response carries as Response/Status/ErrorList/Error
	 * (the form PariAPIException.getXML writes), or null when it carries none.
	 */
	public static PariAPIException getErrorExceptionFromResponse(Element response) {
		if (response == null) {
			return null;
		}
		Element status = response.getChild("Status");
		Element errorList = status == null ? null : status.getChild("ErrorList");
		Element error = errorList == null ? null : errorList.getChild("Error");
		if (error == null) {
			return null;
		}
		return PariAPIException.getFromXML(error);
	}
}
