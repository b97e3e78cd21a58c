/*
 * Reads build version parts from the app's version.properties asset. It joins them into a dotted
 * version name and falls back to fixed strings when reading fails.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

class VersionInfo
{
	private int major = 0;
	private int minor = 0;
	private int increment = 0;
	private String buildNumber = "";
	private String versionName = "";

	public VersionInfo(Context context)
	{
        // try-with-resources closes the asset stream on every path.
        try (InputStream rawResource = context.getAssets().open("version.properties")) {
            Properties properties = new Properties();
            properties.load(rawResource);
            // Minor and increment are appended only if present: major 4, minor 5 and increment 2
            // give "4.5.2".
            versionName = properties.getProperty("BL_BUILD_MAJOR");
            if(versionName == null)
            {
                versionName = "";
            }else
                major = Integer.parseInt(versionName);
            String minorValue = properties.getProperty("BL_BUILD_MINOR");
            if (minorValue != null) {
                versionName += "." + minorValue;
                minor = Integer.parseInt(minorValue);
            }
            String incrementValue = properties.getProperty("BL_BUILD_INCREMENT");
            if (incrementValue != null) {
                versionName += "." + incrementValue;
                increment = Integer.parseInt(incrementValue);
            }
            buildNumber = properties.getProperty("BL_BUILD_NUMBER");
        } catch (Exception e) {
            // Any failure, such as a missing asset or a non-numeric part, nulls both strings so
            // the getters return their defaults; fields parsed earlier keep their values.
            versionName = null;
            buildNumber = null;
        }

	}

	public String getBuildNumber()
	{
		// The property may be absent, so null maps to "0".
		return (buildNumber == null ? "0" : buildNumber);
	}
	
	public String getFullVersion()
	{
		// For example, "4.5.2" with build "123" gives "4.5.2(123)".
		return ((getVersionName() == null) ? "4.5.0.0" : getVersionName() + "(" + getBuildNumber() + ")");
	}
	
	public String getVersionName()
	{
		return ((versionName == null) ? "4.5.0" : versionName);
	}
}
