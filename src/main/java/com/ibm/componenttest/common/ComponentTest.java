package com.ibm.componenttest.common;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Results live in one static map for all callers. Each log read adds to it, and a later record
 * with the same key replaces an earlier one.
 */
public class ComponentTest {
    private static Map<String,Record> results = new HashMap<String,Record>();
    private static File resultLog; 
    
    public static void readResultLog(File file) {
        readResultLog(new File[]{file});
    }
    
    /**
     * Initialise the results with the given log files
     * @param testLogs
     */
    public static void readResultLog(File[] testLogs) {
	BufferedReader br = null;
    	// Only the first element is checked for null; fail throws, so nothing below runs.
    	if(( ( testLogs == null) || (testLogs[0]==null) )) {
    	    Assert.fail("Test log file was null");
        }
    	
    	for(File testLog :testLogs){
    	    try {
    	        // Kept in a static field so readRecord can name the file in its errors.
    	        resultLog = testLog;
    	        br = new BufferedReader(new FileReader(resultLog));
    	        String line = br.readLine();
    	        while (line != null) {
    	            // Lines outside a ">>>>" record are skipped.
    	            if (line.equals(">>>>")) {
    	                //Then a new record is coming
    	                readRecord(br);
    	            }
    	            line = br.readLine();
    	        }
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	        throw new AssertionFailedError(e.getMessage());
    	    } finally {
    	        try {
    	            if(br != null) br.close();
    	            
    	            //Move the partial results log into the final location, for archiving
    	            if(resultLog != null && !resultLog.getCanonicalFile().renameTo(new File("build/reports/componenttest", resultLog.getName()))){
    	                resultLog.getCanonicalFile().deleteOnExit();
    	            }
    	        } catch (IOException e) {
    	            e.printStackTrace();
    	            throw new AssertionFailedError(e.getMessage());
    	        }
    	    }
    	}
    }

	/**
	 * Reads the line after ">>>>" as "key:result[:message]". Only when a message is present are
	 * further lines read up to "<<<<". Otherwise the caller skips the closer as an ordinary line.
	 */
	private static void readRecord(BufferedReader br) throws IOException {
	    String nextLine = br.readLine();
	    if(nextLine == null) throw new EOFException("Unexpected EOF while parsing " + resultLog.getName());
	    
	    String[] tokens = nextLine.split(":", 3);
	    if(tokens.length < 2) throw new IOException("Invalid result structure in " + resultLog.getName() + " : " + nextLine);
	    
	    String key = tokens[0];
	    String result = tokens[1];
	    String message = null;
	    
	    if(tokens.length > 2) {
	        StringBuffer msg = new StringBuffer();
	        
	        //append anything left in the first context line (well. The message could have a ':' in it)
	        for(int i = 2; i<tokens.length; i++) {
	            msg.append(tokens[i]);
	        }
	        //Move past that first line
	        msg.append("\n");
	        //The remaining lines will be the multi-line message. Copy them in until we get a message containing only <<<< (the record closer)
	        nextLine = br.readLine();
	        while(!"<<<<".equals(nextLine)){
	            // Checked inside the loop because "<<<<".equals(null) is false and would not end
	            // it.
	            if(nextLine == null) throw new EOFException("Unexpected EOF while parsing " + resultLog.getName() + " in record " + key);
	            msg.append(nextLine + "\n");
	            nextLine = br.readLine();
	        }
	        
	        //We got the end of the record
	        message = msg.toString();
	    }
	    
	    //Create our record
	    Record record = new Record(key,result,message);
	    
	    //And add it to our records
	    results.put(key, record);
	}
	
	/**
	 * Keys are bundle + "_" + test, matching the first field of a record line.
	 */
	public static Record getResult(String testBundle,String testName) throws ResultNotFoundException{
	    Record result = results.get(testBundle + "_" + testName);
	    
	    if(result == null){
	        throw new ResultNotFoundException("No results found for test: " + testBundle + "_" + testName);
	    }
	    return result;
	}
}
