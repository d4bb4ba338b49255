/*
 * Request to fetch one file for a session, naming the file and its FileType. The path flag records
 * whether the name already includes a path, and it stays false when the three-argument constructor
 * is used.
 */
package com.galvivex.nccm.nm.modules.proxy;

import java.io.Serializable;

public class FileGetRequest extends ProxyMessage implements Serializable{

	private static final long serialVersionUID = 6921504036710512769L;
	
	private String sessId = null;
	private String fileName = null;
	private boolean isPathIncluded = false;
	
	public FileGetRequest(String sessId, FileType fileType, String fileName) {
	    this.sessId = sessId;
	    this.fileName = fileName;
	    this.fileType = fileType;
    }

	public FileGetRequest(String sessId, FileType fileType, String fileName, boolean isPathIncluded) {
	    this.sessId = sessId;
	    this.fileName = fileName;
	    this.fileType = fileType;
	    this.isPathIncluded = isPathIncluded;
    }

	public String getSessionId() {
		return sessId;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Declared below the constructors, but its null initializer runs before any constructor body,
	 * so the value passed in is kept.
	 */
	private FileType fileType = null;

	public FileType getFileType() {
		return fileType;
	}

    public boolean isPathIncluded() {
        return isPathIncluded;
    }

    public void setPathIncluded(boolean isPathIncluded) {
        this.isPathIncluded = isPathIncluded;
    }
}
