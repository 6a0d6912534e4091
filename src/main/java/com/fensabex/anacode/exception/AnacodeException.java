/*
 * Checked application exception, created with or without a message.
 */
package com.fensabex.anacode.exception;

public class AnacodeException extends Exception {
	public AnacodeException(){
		super();
	}
	
	public AnacodeException(String message){
		super(message);
	}

}
