/*
 * Same shape for an AIDL run: error text, standard output and a result code, which reads 0 until
 * setResultCode is called, while the strings stay null until set.
 */
package com.fensabex.droid;

public class AidlResult {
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
