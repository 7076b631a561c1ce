/*
 * Wraps a native REST client. The static block loads the native libraries once, when the class
 * loads. The constructor hands a Settings object to the native side and throws if that fails.
 * Requests then go through sendRequest with one of the integer method codes below. The public
 * overloads end in a private native sendRequest that takes headers as two parallel arrays, so a
 * header map is flattened in Java first. Network availability changes and logging toggles go
 * straight to the native instance, and release frees it.
 */
package com.belrito.rest;

import java.util.Map;

/**
 * Object of Manager class uses service discovery using UC-One Service. 
 * Provides REST interface for sending REST requests.
 */
public class Manager
{
	/**
	 * Loads the native libraries
	 */
	static 
	{
		// Libraries load in this fixed order before Variant is constructed, and a native method
		// works only once its library is loaded. Nothing here catches a load failure, so it fails
		// class initialization and Manager cannot be used at all.
		System.loadLibrary("UCLoggerCore");
		System.loadLibrary("UCUtilsCore");
		System.loadLibrary("REST");
		// The instance is not kept; the call makes Variant initialize at this point, after the
		// three libraries above are loaded.
		Variant variant = new Variant();
	}

	/**
	 * constant describes GET HTTP request type
	 */
	public static final int GET        = 1;
	/**
	 * constant describes HEAD HTTP request type
	 */
	public static final int HEAD       = 2;
	/**
	 * constant describes OPTIONS HTTP request type
	 */
	public static final int OPTIONS    = 0;
	/**
	 * constant describes POST HTTP request type
	 */
	public static final int POST       = 3;
	/**
	 * constant describes PUT HTTP request type
	 */
	public static final int PUT        = 4;
	/**
	 * constant describes DELETE HTTP request type
	 */
	public static final int DELETE     = 5;
	/**
	 * constant describes TRACE HTTP request type
	 */
	public static final int TRACE      = 6;
	/**
	 * constant describes CONNECT HTTP request type
	 */
	public static final int CONNECT    = 7;

	/** handle of the native instance */
	private long m_handle;

	/** empty - reserved for whatever needed */
	public static void debugHelper()
    {
    }
	
	/**
	 * Creates an object of Manager class with the specified settings.
	 * @param	settings		settings for Manager
	 * @throws	Exception		if the native instance can't be initialized
	 */
	public Manager (Settings settings) throws Exception
    {
        // initInstance reports failure as false, which becomes a checked Exception, so a
        // constructed Manager has always passed native initialization.
        if(!initInstance(settings)) throw new Exception("Can't initilize the Manager");
    }

	/**
	 * Release and destroy the instance
	 */
	public native void release();

	/**
	 * Initialize the native instance
	 */
	private native boolean initInstance(Settings settings);

	/**
	 * <p>Sends request to target URL.</p>
	 * @param uri          		    url parameters string in relative url content (without domain)
	 * @param headers  		        map of string headers to be sent with request
	 * @param parameters  		    input parameters
	 * @param queryType	            information what type of query sends
	 * @param callback   		    the callback that handles request result
	 */
	public boolean sendRequest(String           uri,
			                   Map<String, String> headers,
			                   final String     parameters,
	                           String           content_type,
			                   int              queryType,
			                   IResultCallback  callback)
    {
        // Defaults persistent to false; otherwise identical to the seven-argument form.
        return sendRequest(uri, headers, parameters, content_type, queryType, false, callback);
    }
	public boolean sendRequest(String           uri,
	                           Map<String, String> headers,
	                           final String     parameters,
	                           String           content_type,
	                           int              queryType,
	                           boolean          persistent,
	                           IResultCallback  callback)
	{
		// Both arrays stay null when headers is null or empty, so the native call gets null rather
		// than zero-length arrays.
		String[] keys   = null;
		String[] values = null;
		int headersCount = (headers == null)? 0 : headers.size();
		if(headersCount > 0)
        {
            int iterator = 0;
            keys = new String[headersCount];
            values = new String[headersCount];
            // Key and value come from the same entry and go to the same index, keeping the arrays
            // aligned. Order follows the map's own iteration, e.g. a two-entry map fills index 0
            // and 1 of each array.
            for (Map.Entry<String, String> map_entry : headers.entrySet())
            {
                keys[iterator] = map_entry.getKey();
                values[iterator] = map_entry.getValue();
                ++iterator;
            }
        }
		return sendRequest(uri, keys, values, parameters, content_type, queryType, persistent, callback);
	}

	/**
	 * <p>Sends request to target URL.</p>
	 * @param uri          		    url parameters string in relative url content (without domain)
	 * @param headerKeys 		    array of keys for additional headers
	 * @param headerValues,         array of values for additional headers
	 * @param parameters  		    input parameters
	 * @param queryType				  information what type of query sends
	 * @param callback   		    the callback that handles request result
	 */
	private native boolean sendRequest(String           uri,
	                                   String[]         headerKeys,
	                                   String[]         headerValues,
	                                   final String     parameters,
	                                   String           content_type,
	                                   int              queryType,
                                       boolean          persistent,
	                                   IResultCallback  callback);

	/**
	 * Disables/Enables logging events
	 */
	public native void enableMessageLogging(boolean enable);

	/**
	 * Checks if logging events is enabled
	 */
	public native boolean isMessageLoggingEnabled();

	/**
	 * Notify manager that network became available
	 */
	public native void networkAvailable();

	/**
	 * Notify manager that network became unavailable
	 */
	public native void networkUnavailable();
}
