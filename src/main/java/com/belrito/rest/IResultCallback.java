package com.belrito.rest;

import java.util.Map;

/**
 * Receives the result of a request sent through {@link Manager}.
 */
public interface IResultCallback
{
	/**
	 * @param rc                  0 when the request succeeded, 3 when the server refused the
	 *                            credentials, another value on any other failure
	 * @param response            the response body, also on failure
	 * @param httpResponseCode    the HTTP status code
	 * @param httpResponseHeaders the response headers, names in lower case
	 */
	public void onRequestFinished(int rc, Variant response, int httpResponseCode, Map<String, String> httpResponseHeaders);
}
