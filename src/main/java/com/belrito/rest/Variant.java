/*
 * Read-only holder of a response's type code and bytes: it has no setters, and toString decodes
 * the bytes as UTF-8, or gives an empty string when there are none.
 */
package com.belrito.rest;

import java.nio.charset.Charset;

/**
 * Data of a response, filled in by the native side: the type follows the response types of
 * {@link Settings}, 0 means no data.
 */
public class Variant
{
	public static final int TYPE_NONE = 0;

	private int    m_type = TYPE_NONE;
	private byte[] m_data = null;

	public Variant()
	{
	}

	public int getType()
	{
		return m_type;
	}

	public byte[] getRawData()
	{
		return m_data;
	}

	@Override
	public String toString()
	{
		return (m_data == null) ? "" : new String(m_data, Charset.forName("UTF-8"));
	}
}
