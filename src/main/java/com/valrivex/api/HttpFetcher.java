/*
 * Performs a blocking HTTP GET and returns the response body as bytes, using a new client that is
 * shut down after each call. Failures surface as exceptions that are not declared: a bad URI,
 * NetworkException when execution fails, ServerException for any status other than 200, and
 * IOException while reading.
 */
package com.valrivex.api;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpFetcher {
	/**
	 * Only 200 counts as success, so other 2xx codes and redirects that reach here also raise
	 * ServerException.
	 */
	public static void checkStatusCode(HttpResponse response) {
		if (response.getStatusLine().getStatusCode() != 200) {
			throw sneakyThrow(new ServerException());
		}
	}

	public static byte[] fetchBytes(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet();
			try {
				httpget.setURI(new URI(url));
			} catch (URISyntaxException e) {
				throw sneakyThrow(e);
			}
			HttpResponse response = null;
			try {
				response = httpclient.execute(httpget);
			} catch (Exception e){
				// Only the message of the original exception is kept, not its cause.
				throw sneakyThrow(new NetworkException(e.getMessage()));
			}
			checkStatusCode(response);
			try {
				return EntityUtils.toByteArray(response.getEntity());
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
		} finally {
			// Runs on success and on every throw, so the connections are released either way.
			httpclient.getConnectionManager().shutdown();
		}
	}

	// Throws a checked exception without declaring it in the throws clause
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, and because the cast is erased no
		// ClassCastException occurs. The call sites use "throw sneakyThrow(...)" so the compiler
		// sees the statement end the method.
		throw (T) thrown;
	}
}
