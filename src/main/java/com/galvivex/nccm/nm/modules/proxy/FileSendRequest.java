/*
 * Message naming a file under a session id; both values are set once in the constructor and have
 * no setters.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;

public class FileSendRequest extends ProxyMessage implements Serializable{
		
		private static final long serialVersionUID = -2199392611284741972L;
		private String sessId = null;
    private String fileName = null;
    
    public FileSendRequest( String sessId, String fileName) {
        this.sessId = sessId;
        this.fileName = fileName;
    }

    public String getSessionId() {
        return sessId;
    }

    public String getFileName() {
        return fileName;
    }
}
