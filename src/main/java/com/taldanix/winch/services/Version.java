/*
 * Builds a one-line version description from the JSON resource regulus.manifest, found through
 * this class's class loader. Any failure while reading or parsing is caught and reported as an
 * "error: " string, so callers always get a String back.
 */
package com.taldanix.winch.services;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.JSON2POJO;

import java.util.Map;

public class Version
{
	private static final String defaultVersion = "unknown";
	
	public static String getPlugInVersionString()
	{
		String result;
		try
		{
			JSON2POJO i2p = new JSON2POJO();
			Map<String, Object> manifest = (Map<String, Object>) i2p.readPOJO(Version.class.getClassLoader().getResourceAsStream("regulus.manifest"));
			if (manifest == null)
				result = defaultVersion;
			else
			{
				StringBuilder sb = new StringBuilder();
				// Each part is added only when present and non-empty. For name winch, version 1.2
				// and build 7 the result is "winch 1.2 build 7", and a missing version becomes
				// "unknown".
				String name = Service.get(manifest, "name", "");
				if ((name != null) && (name.length() > 0))
					sb.append(name).append(" ");
				String version = Service.get(manifest, "version", defaultVersion);
				if (version == null) version = defaultVersion;
				sb.append(version);
				
				String buildNumber = Service.get(manifest, "build", "");
				if ((buildNumber != null) && (buildNumber.length() > 0))
					sb.append(" build ").append(buildNumber);

				String builder = Service.get(manifest, "builder", "");
				if ((builder != null) && (builder.length() > 0))
					sb.append(" built-by ").append(builder);
				result = sb.toString();
			}
		}
		catch (Throwable t)
		{
			result = "error: " + ExceptionUtils.toString(t);
		}
		return result;
	}
}
