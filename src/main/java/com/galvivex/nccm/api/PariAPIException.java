/*
 * An exception carrying an error code, a message and an argument array, which can be built from
 * either a JDOM or a W3C DOM error element and written back out as XML. Both parsers use the same
 * fallbacks: the code defaults to "_UNKNOWN_", and the message comes from ErrorMessage, else from
 * Error, else from the element's own text. getXML wraps the ErrorCode/ErrorMessage/Values fragment
 * built by getXMLBare in a Response/Status/ErrorList/Error envelope.
 */
package com.galvivex.nccm.api;

import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.List;

import org.jdom.Element;

public class PariAPIException extends Exception {

    private static final long serialVersionUID = 1637426830273526364L;

    private String errorCode;
    /**
     * The constructor passes no message to Throwable, so getMessage is overridden to return this
     * field, which setMessage can replace after construction.
     */
    private String message;
    private Object[] args;

    public PariAPIException(String errorCode, String message, Object[] args) {
        this.errorCode = errorCode;
        this.message = message;
        this.args = args;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    public Object[] getArgs() {
        return args;
    }

    public static PariAPIException getFromXML(Element errorElement) {
        String errCode = errorElement.getChildTextTrim("ErrorCode");
        // Only a missing ErrorCode child gets the default; an ErrorCode element with empty text
        // yields an empty code.
        if (errCode == null) {
            errCode = "_UNKNOWN_";
        }

        String msg = errorElement.getChildTextTrim("ErrorMessage");
        if (msg == null || msg.length() == 0) {
            msg = errorElement.getChildTextTrim("Error");
            if (msg == null || msg.length() == 0) {
                msg = errorElement.getText();
            }
        }

        // Each child named Values becomes one argument holding its trimmed text; args stays null
        // rather than empty when there is none.
        List valueElems = errorElement.getChildren("Values");
        Object[] args = null;
        if (valueElems != null && !valueElems.isEmpty()) {
            int len = valueElems.size();
            args = new Object[len];
            int i = 0;
            for (Object o : valueElems) {
                args[i] = ((Element) o).getTextTrim();
                ++i;
            }
        }
        return new PariAPIException(errCode, msg, args);
    }
    
    /**
     * Mirrors the JDOM parser through XMLUtil helpers, reading only first-level Values children.
     */
    public static PariAPIException getFromXML(org.w3c.dom.Element errorElement) {
        String errCode = XMLUtil.getChildText(errorElement,"ErrorCode");
        if (errCode == null) {
            errCode = "_UNKNOWN_";
        }

        String msg = XMLUtil.getChildText(errorElement,"ErrorMessage");
        if (msg == null || msg.length() == 0) {
            msg = XMLUtil.getChildText(errorElement,"Error");
            if (msg == null || msg.length() == 0) {
                msg = XMLUtil.getText(errorElement);
            }
        }

        List<org.w3c.dom.Element> valueElems = XMLUtil.getFirstLevelChildElementsByTagName(errorElement,"Values");
        Object[] args = null;
        if (valueElems != null && !valueElems.isEmpty()) {
            int len = valueElems.size();
            args = new Object[len];
            int i = 0;
            for (org.w3c.dom.Element o : valueElems) {
                args[i] = XMLUtil.getText(o);
                ++i;
            }
        }
        return new PariAPIException(errCode, msg, args);
    }
    

    /**
     * errorCode is appended as is, the message goes through getEscapedString, and each argument
     * goes through escape. A null argument gives an empty Value: args {"x", null} yields
     * <Values><Value>x</Value><Value></Value></Values>, and a null or empty args array writes no
     * Values element at all.
     */
    public String getXMLBare() {
    	StringBuffer sb = new StringBuffer();
    	sb.append("<ErrorCode>");
    	sb.append(this.errorCode);
    	sb.append("</ErrorCode><ErrorMessage>");
    	sb.append(XMLUtil.getEscapedString(message));
    	sb.append("</ErrorMessage>");
    	if (args != null && args.length > 0) {
    	    sb.append("<Values>");
    	    for (Object o: args) {
    	        String val = "";
    	        if (o != null) {
    	            val = XMLUtil.escape(o.toString());
    	        }
    	        sb.append("<Value>"+val+"</Value>");
    	    }
    	    sb.append("</Values>");
    	}
        return sb.toString();
    }
    
    /**
     * For example, code E1 with message m gives
     * <Response><Status><ErrorList><Error><ErrorCode>E1</ErrorCode><ErrorMessage>m</ErrorMessage></Error></ErrorList></Status></Response>.
     */
    public String getXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Response><Status><ErrorList><Error>");
		sb.append(getXMLBare());
		sb.append("</Error></ErrorList></Status></Response>");
		return sb.toString();
    }
}
