/*
 * ApiException tagged NETWORK, carrying the description as its message.
 */
package com.valrivex.api;

public class NetworkException extends ApiException {
	public NetworkException(String description){
		super(ErrorType.NETWORK, description);
	}
}
