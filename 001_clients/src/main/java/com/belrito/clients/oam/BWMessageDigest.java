package com.belrito.clients.oam;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Catalogue of named values, read from the resource BWMessageDigest.properties beside this class.
 */
public class BWMessageDigest
{
	private static BWMessageDigest defaultDigest;
	private final Properties values = new Properties();

	private BWMessageDigest(String resource)
	{
		// The resource name is relative to this class's package. A missing resource gives a null
		// stream, which Properties.load rejects with an exception.
		try (InputStream in = BWMessageDigest.class.getResourceAsStream(resource))
		{
			values.load(in);
		}
		catch (IOException exception)
		{
			// On a failed read defaultDigest stays null, so the next call to getDefaultDigest
			// tries the load again.
			throw new UncheckedIOException(exception);
		}
	}

	/**
	 * Synchronized so that concurrent first calls load the catalogue once and every caller shares
	 * one instance.
	 */
	public static synchronized BWMessageDigest getDefaultDigest()
	{
		if (defaultDigest == null)
			defaultDigest = new BWMessageDigest("BWMessageDigest.properties");
		return defaultDigest;
	}

	/**
	 * @return the value named key, or null when the catalogue has none.
	 */
	public String getValue(String key)
	{
		return values.getProperty(key);
	}
}
