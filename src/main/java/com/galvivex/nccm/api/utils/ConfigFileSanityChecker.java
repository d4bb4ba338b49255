/*
 * Classifies device configuration text line by line and returns one of the integer codes declared
 * below. Text counts as configuration as soon as a line starts with a word from the token set
 * followed by a space. A line over 512 characters met before that marks invalid text, and reaching
 * the end without a match marks an invalid configuration. The command-output check applies only a
 * size limit and the line length.
 */
package com.galvivex.nccm.api.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.HashSet;

public final class ConfigFileSanityChecker{
	public static final int VALID_CONFIG_FILE = 0;
	public static final int INVALID_TEXT_FILE = 1;
	public static final int INVALID_IOS_FILE = 2;
	public static final int VALID_IOS_FILE = 3;
    public static final int FILE_TOO_BIG = 4;
	/**
	 * Tokens match case-sensitively against the whole first word of a trimmed line, so "Interface"
	 * or "ipv6" do not match.
	 */
	private static HashSet<String> iosTokensSet = new HashSet<String>();
	private String configFileName = null;
	static {
	  iosTokensSet.add("interface");
	  iosTokensSet.add("version");
      iosTokensSet.add("hostname");
      iosTokensSet.add("service");
      iosTokensSet.add("ip");
      iosTokensSet.add("username");
      iosTokensSet.add("router");
      iosTokensSet.add("line");
      iosTokensSet.add("crypto");
      iosTokensSet.add("logging");
      iosTokensSet.add("no");
      iosTokensSet.add("aaa");
      iosTokensSet.add("username");
	}

	public ConfigFileSanityChecker(String fileName){
		configFileName = fileName;
	}

    /**
     * Checks the sanity of an IOS file.
     * @return returns one of the Constants defined in this class
     */

	public int checkSanity() throws Exception{
		File configFile = new File(configFileName);
		if (!configFile.exists() || configFile.isDirectory()){
			throw new Exception("Config file does not exist.");
		}
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(configFile);
			BufferedReader reader = new BufferedReader(fileReader);
			String line = reader.readLine();
			while(true){
				// Lines are checked in order and the first matching line returns at once, so lines
				// after it are never length-checked.
				if (line==null) return INVALID_IOS_FILE;
				/* Max Line length is 512*/
				if(line.length()>512) return INVALID_TEXT_FILE;
				String trimmedLine = line.trim();
				// Only a space ends the first word: "  hostname R1" trims to "hostname R1" and
				// matches, while a bare "hostname" line has no space and is skipped.
				int index = trimmedLine.indexOf(' ');
				if (index > 0){
					String token = trimmedLine.substring(0,index);
					if (iosTokensSet.contains(token))
						return VALID_CONFIG_FILE;
				}
				line = reader.readLine();
				continue;
			}
		} finally{
		    if (fileReader!=null) fileReader.close();
		}
	}

    public static final int checkIOSCommandOutputFileSanity(String fileName, long maxSize) throws Exception{
		File configFile = new File(fileName);
		if (!configFile.exists() || configFile.isDirectory()){
			throw new Exception("File does not exist: " + fileName);
		}
		
		// File.length counts bytes and is checked before any reading; a file exactly maxSize long
		// passes.
		if (configFile.length() > maxSize){
            return FILE_TOO_BIG;
        }
		FileReader fileReader = null;
		try {
			fileReader = new FileReader(configFile);
			BufferedReader reader = new BufferedReader(fileReader);
			String line = reader.readLine();
			while(true){
				// No token is required here, so an empty file, or any text whose lines are at most
				// 512 characters, counts as valid.
				if (line==null) return VALID_CONFIG_FILE;
				/* Max Line length is 512*/
				if(line.length()>512) return INVALID_TEXT_FILE;
				line = reader.readLine();
				continue;
			}
		} finally{
		    if (fileReader!=null) fileReader.close();
		}
	}

    public static int checkSanity(String contents) {
		try {
			StringReader stringReader = new StringReader(contents);
			BufferedReader reader = new BufferedReader(stringReader);
			String line = reader.readLine();
            while(true){
				if (line==null) return INVALID_IOS_FILE;
				/* Max Line length is 512*/
				if(line.length()>512) return INVALID_TEXT_FILE;
				String trimmedLine = line.trim();
				int index = trimmedLine.indexOf(' ');
				if (index > 0){
					String token = trimmedLine.substring(0,index);
					if (iosTokensSet.contains(token))
						return VALID_CONFIG_FILE;
				}
				line = reader.readLine();
				continue;
			}
		} catch (Exception e) {
		    return INVALID_TEXT_FILE;
		}
	}


	public static void main(String[] args){
		try{
			ConfigFileSanityChecker fileChecker = new ConfigFileSanityChecker("C:\\temp\\c.txt");
			int code =  fileChecker.checkSanity();
			switch(code){
				case VALID_CONFIG_FILE:
					System.out.println("Valid Config File");
					break;
				case INVALID_TEXT_FILE:
					System.out.println("Invalid Text File");
					break;
				case INVALID_IOS_FILE:
					System.out.println("Invalid IOS File");
					break;
			}

		} catch (Exception e){
			System.out.println(e.getMessage());
		}

	}
}
