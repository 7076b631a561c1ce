/*
 * Wraps a URI parsed natively: the constructor hands the string to nativeInit, every getter is
 * native, and finalize calls nativeRelease before the superclass finalizer.
 */
package com.belrito.voipclient;

public class URI {
	
	/**
	 * Never read by Java code here, so the unused warning is suppressed.
	 */
	@SuppressWarnings("unused")
	private long m_handle;
	
	public URI(String uri) {
		nativeInit(uri);
	}
	
	@Override
	protected void finalize() throws Throwable {
		nativeRelease();
		super.finalize();
	}
	
	private native void nativeInit(String uri);

	private native void nativeRelease();

	public native String getUriString();
	public native String getDisplayName();
	public native String getDomain();
	public native String getPrefix();
	public native String getPassword();
    public native String getPhoneNumber();
    public native String getUserName();

}
