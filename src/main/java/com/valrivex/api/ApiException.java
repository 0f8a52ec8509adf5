/*
 * Checked exception for API failures; the constructor with a description uses it as the exception
 * message.
 */
package com.valrivex.api;

public class ApiException  extends Exception
{
	public enum ErrorType {
		NETWORK,
		SERVER_APPLICATION,
		APPLICATION
	}
	public ApiException(ErrorType error_type, String description){
		super(description);
	}
	public ApiException(ErrorType error_type){
		String errorString = new String();
	}
}
