/*
 * ApiException of type SERVER_APPLICATION, raised by HttpFetcher on non-200 responses.
 */
package com.valrivex.api;

public class ServerException extends ApiException {
	public ServerException(){
		super(ErrorType.SERVER_APPLICATION);
	}
}
