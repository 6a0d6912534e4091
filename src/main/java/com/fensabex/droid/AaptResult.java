/*
 * Holds the captured error text, standard output and result code of one tool run; the code starts
 * at 0 and both outputs are null until set.
 */
package com.fensabex.droid;

/**
 *
 * Stores the result of an AAPT job
 */
public class AaptResult {
	private String errorOutput;
	private String stdOutput;
	private int resultCode=0;


	public String getErrorOutput() {
		return errorOutput;
	}
	
	public void setErrorOutput(String errorOutput) {
		this.errorOutput = errorOutput;
	}
	
	public String getStdOutput() {
		return stdOutput;
	}
	
	public void setStdOutput(String stdOutput) {
		this.stdOutput = stdOutput;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	
}
