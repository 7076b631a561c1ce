/*
 * Holds a VoIP configuration parsed natively from XML, user agent and device line port, plus
 * XsiSettings kept in Java. serialize writes the four values with Java serialization. deserialize
 * reads them back in the same order and rebuilds through the constructor, so the XML is parsed
 * again. Native memory is freed by release and also from finalize.
 */
package com.belrito.voipclient;

import com.belrito.core.Logger;
import com.belrito.xsicore.XsiSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Represents the VoIP configuration.
 */
public class BSVoIPConfig
{
    public BSVoIPConfig(String xml, String userAgent, String deviceLinePort, XsiSettings xsiConfig) throws Exception {
        m_xsiSettings = xsiConfig;
		// A false result from native parsing becomes an Exception, so the caller never receives
		// the object.
		if(!initWithConfigData(xml, userAgent, deviceLinePort, xsiConfig)) throw new Exception("Failed to parse configuration");
	}

	public XsiSettings getXsiConfig(){return m_xsiSettings;}

	public void release() {releaseNative();}

	/**
	 * Returns null after logging if any write fails, e.g. when XsiSettings is not Serializable.
	 */
	public byte[] serialize() {
        byte[] rc = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream    oos    = new ObjectOutputStream(buffer);
                                  oos.writeObject(getRawXml());
                                  oos.writeObject(getUserAgent());
                                  oos.writeObject(getDeviceLinePort());
                                  oos.writeObject(getXsiConfig());
            rc = buffer.toByteArray();
        } catch (Exception e) {
            Logger.e(TAG, "Error serializing config", e);
        }
        return rc;
	}
	/**
	 * Returns null for null input or any read, cast or parse failure; the read order must match
	 * serialize exactly.
	 */
	public static BSVoIPConfig deserialize(byte[] configData) {
        if(configData != null) try {
            ByteArrayInputStream bais    = new ByteArrayInputStream(configData);
            ObjectInputStream    ois     = new ObjectInputStream(bais);

            String               rawXml  = (String) ois.readObject();
            String               agent   = (String) ois.readObject();
            String               port    = (String) ois.readObject();
            XsiSettings        xsiConfig = (XsiSettings) ois.readObject();
            return new BSVoIPConfig(rawXml, agent, port, xsiConfig);
        } catch (Exception e) {
            Logger.e(TAG, "Error de-serializing config", e);
        }
        return null;
	}

	@Override
	protected void finalize() throws Throwable
	{
		releaseNative();
		super.finalize();
	}
	private native boolean initWithConfigData(String xml, String userAgent, String deviceLinePort, XsiSettings xsiConfig);
	private XsiSettings m_xsiSettings;

	private native String getRawXml();

	public native String getUserAgent();

	public native String getDeviceLinePort();

    public native boolean isVoIPPushNotificationsEnabled();

	private native void releaseNative();
	@SuppressWarnings("unused")
    private long m_handle;

	private static final String TAG = "BSVoIPConfig";

}
