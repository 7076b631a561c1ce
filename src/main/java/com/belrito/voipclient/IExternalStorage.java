package com.belrito.voipclient;

/**
 * Persistent storage that the VoIP client hands its own state to, e.g. the application's
 * preference store.
 */
public interface IExternalStorage {

	/**
	 * Stores the data under the key; returns false if it could not be stored.
	 */
	public boolean storeData(String key, byte[] data);

	/**
	 * Returns the data stored under the key.
	 */
	public byte[] restoreData(String key);
}
