/*
 * Holds one parsed test result: its name, a PASS, FAIL or ERROR outcome and an optional message.
 */
package com.ibm.componenttest.common;

public class Record{
    
    public static enum Result {PASS,FAIL,ERROR};
    
    Result result;
    String msg;
    String testName;

    public Record(final String test,final String testResult, final String message){
	// valueOf needs an exact constant name: "PASS" works, but "pass" throws
	// IllegalArgumentException and null throws NullPointerException.
	result = Result.valueOf(testResult);
	msg = message;
	testName=test;
    }
    
    public Result getResult(){
	return result;
    }
    
    public String getMsg(){
	return msg==null ? "" : msg;
    }
    
    public boolean hasPassed(){
	return result == Result.PASS;
    }
    
    @Override
    public String toString(){
	return testName + ":" + result + (msg==null ? "" : ":" + msg);
    }
    
    
}
