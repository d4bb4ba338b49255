/*
 * Decides whether a text file looks like a device configuration by reading lines until one settles
 * the result. A line longer than 512 characters makes the file invalid text at once. By default a
 * line matches when its first word, found after trimming and ending at the first space, is in the
 * token set; with LINE_BEGINS_WITH_TOKEN false, a line matches when it contains any token as a
 * substring. The first matching line makes the file valid; reaching the end with no match makes it
 * an invalid IOS file.
 */
package com.galvivex.portal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;

public class ConfigFileSanityChecker
{
	public final static int VALID_CONFIG_FILE = 0;
	public final static int INVALID_TEXT_FILE = 1;
	public final static int INVALID_IOS_FILE = 2;
	
	/**
	 * Selects first-word matching when true and substring matching when false; shared by all
	 * instances because it is static.
	 */
	protected static boolean LINE_BEGINS_WITH_TOKEN = true;
	/**
	 * Keywords that identify a configuration line; subclasses may supply another set by overriding
	 * getIosTokenSet.
	 */
	protected static HashSet<String> iosTokensSet = new HashSet<String> ();
	
	static
	{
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
	
	protected HashSet<String> getIosTokenSet ()
	{
		return iosTokensSet;
	}
	
    private String configFileName = null;

    public ConfigFileSanityChecker (String fileName)
    {
        this.configFileName = fileName;    
    }
    
    /**
     * Returns one of the three result constants, or throws when the path is missing or is a
     * directory.
     */
    public int checkSanity ()
    throws Exception
    {
       HashSet<String> tokenSet = getIosTokenSet ();
       File configFile = new File(this.configFileName);
       System.err.println ("Checking file: " + this.configFileName);
       System.err.print ("Tokens: ");
       for (String t : tokenSet)
       {
    	   System.err.print (t + ", ");
       }
       System.err.println ("");
       if (configFile.exists() && !configFile.isDirectory())
       {
           FileReader fileReader = null;
           try
           {
               fileReader = new FileReader(configFile);
               BufferedReader reader = new BufferedReader(fileReader);
               String line = reader.readLine();
               while (line != null)
               {
                   // The length check runs before matching, so an overlong line ends the check
                   // even if earlier lines had no match.
                   if (line.length () > 512)
                   {
                       return INVALID_TEXT_FILE;
                   }
                   
                   if (LINE_BEGINS_WITH_TOKEN == false)
                   {
                	   for (String token : tokenSet)
                	   {
                		   // Substring matching is loose: "none" matches the token "no".
                		   if (line.contains (token))
                		   {
                			   return VALID_CONFIG_FILE;
                		   }
                	   }
                   }
                   else
                   {
	                   // For example "  interface Gi0/1" trims to "interface Gi0/1", whose first
	                   // word "interface" is a token.
	                   line = line.trim ();
	                   int index = line.indexOf (' ');
	                   // A line with no space, such as a lone "version", never yields a first word
	                   // and cannot match.
	                   if (index > 0)
	                   {
	                	   String token = line.substring (0, index);
	                	   if (tokenSet.contains (token)) return VALID_CONFIG_FILE;
	                   }
                   }
                   
                   line = reader.readLine();
               }
               
               return INVALID_IOS_FILE;
           }
           finally
           {
				// The reader is released on every exit path, including the early returns inside
				// the loop.
				if(fileReader!=null)
				{
					fileReader.close();
				}  	
           }
       }
       else
       {
    	   throw new Exception ("Config file does not exist.");
       }
    }
    
    /**
     * Runs the check on one fixed file and prints the result, or the exception message if the
     * check throws.
     */
    public static void main(String[] args)
	{
    	try
    	{	
    		ConfigFileSanityChecker fileChecker = new ConfigFileSanityChecker("C:\\temp\\c.txt");
    		int code = fileChecker.checkSanity ();
    		switch (code)
    		{
    		case VALID_CONFIG_FILE:
    			System.out.println ("Valid Config File");
    			break;
    		case INVALID_TEXT_FILE:
    			System.out.println ("Invalid Text File");
    			break;
    		case INVALID_IOS_FILE:
    			System.out.println ("Invalid IOS File");
    			break;
    		}
    	}
    	catch (Exception e)
    	{
    		System.out.println (e.getMessage ());
    	}
	}
}
