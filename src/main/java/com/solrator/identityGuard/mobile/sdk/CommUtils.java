/*
 * Builds request parameter tables, posts them through a CommCallback, parses the JSON reply and
 * checks its status string. A caller typically fills a table with newParams, and optionally
 * addParams and putAppScheme, then sends it with post. It then reads the reply with parseJson and
 * tests the status with isOk or isFailure.
 */
package com.solrator.identityGuard.mobile.sdk;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.UnsupportedApiVersionException;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class CommUtils
{
	/**
	 * Posts url with parameters, with a default max response size of 1000000
	 */
	public static CommResult post(CommCallback commCallback, String url, Hashtable parameters) throws IdentityGuardMobileException
	{
		return postWithMaxResponseSize(commCallback, url, parameters, 1000000);
	}

	public static CommResult postWithMaxResponseSize(CommCallback commCallback, String url, Hashtable parameters, int maxResponseSize)
			throws IdentityGuardMobileException {
		// A null callback falls back to the platform-wide callback from PlatformDelegate.
		if (commCallback == null) {
			commCallback = PlatformDelegate.getCommCallback();
		}

		CommRequest request = new CommRequest();
		request.setURL(url);
		request.setParameters(parameters);
		request.setMaximumResponseSize(maxResponseSize);

		// The result is returned unchecked; callers pass it to parseJson to read and validate it.
		return commCallback.post(request);
	}

	public static String booleanToFlag(boolean value)
	{
		return value ? "1" : "0";
	}
	
	public static boolean isTrueFlag(String value)
	{
		// A null value throws NullPointerException, because the method is called on it.
		return value.equalsIgnoreCase("1");
	}

	/**
	 * Each param is a {key, value} pair and null pairs are skipped; "cmd" goes in first, so a pair
	 * keyed "cmd" replaces it. For example, newParams("x", {"a","1"}, null) gives {cmd=x, a=1}.
	 */
	public static Hashtable newParams(String cmd, String[]... params) {
		Hashtable parameters = new Hashtable();

		parameters.put("cmd", cmd);
		for (String[] param : params) {
			if (param != null) {
				parameters.put(param[0], param[1]);
			}
		}

		return parameters;
	}

	/**
	 * Unlike newParams, a null pair inside params is not skipped; the given table is changed in
	 * place and returned.
	 */
	public static Hashtable addParams(Hashtable parameters, String[]... params) {
		if (params != null) {
			for (String[] param : params) {
				parameters.put(param[0], param[1]);
			}
		}
		return parameters;
	}

	/**
	 * The bytes are decoded as UTF-8; with wantStatus, a reply lacking a "status" key is rejected,
	 * and JSON errors become BadServerResponseException.
	 */
	public static JSONObject parseJson(CommResult result, boolean wantStatus)
			throws BadServerResponseException {
		if (result == null)
			throw new BadServerResponseException("result is null");

		byte[] resultData = result.getData();
		if (resultData == null)
			throw new BadServerResponseException("result data is null");

		try {
			String data;
			data = new String(resultData, StandardCharsets.UTF_8);
			
			JSONObject response = new JSONObject(data);
			if (wantStatus && !response.has("status"))
				throw new BadServerResponseException("response has no status");
			return response;
		} catch (JSONException e) {
			throw new BadServerResponseException("JSON exception: " + e.getLocalizedMessage());
		}
	}

	public static boolean isInvalidCommand(String status) {
		// The literal is the receiver, so a null status gives false instead of throwing; matching
		// ignores case.
		return "INVALID_COMMAND".equalsIgnoreCase(status);
	}

	public static boolean isOk(String status) {
		return "OK".equalsIgnoreCase(status);
	}			

	public static boolean isUnsupportedVersion(String status) {
		return "UNSUPPORTED_VERSION".equalsIgnoreCase(status);
	}

	public static boolean isFailure(String status) {
		// Only these two statuses count as failures, so any other status that is not OK is not a
		// failure here.
		return isInvalidCommand(status) || isUnsupportedVersion(status);
	}

	public static void putAppScheme(Hashtable parameters) {
		String appscheme = PlatformDelegate.getApplicationScheme();
		if (appscheme == null) {
			return;
		}
		String scheme = appscheme.split(":")[0];
		if (isValidScheme(scheme)) {
			parameters.put("appscheme", scheme);
		}
	}

	private static boolean isValidScheme(String input) {
		// The whole string must match: a lowercase letter first, then lowercase letters, digits,
		// '-', '.' or '+'; any uppercase letter fails.
		String regex = "[a-z]+[-.+a-z0-9]*";
		return Pattern.matches(regex, input);
	}

	public static void checkApiVersion(String version, int minimum) throws UnsupportedApiVersionException {
		try {
			// With version "3" and minimum 4 this throws; a non-numeric version such as "v3"
			// throws with a message.
			if (Integer.parseInt(version) < minimum) {
				throw new UnsupportedApiVersionException();
			}
		} catch (NumberFormatException e) {
			throw new UnsupportedApiVersionException("version is not a number: " + version);
		}
	}

	/**
	 * Check if any of the parameters are null
	 * @param values The variable number of objects to check
     */
	public static boolean anyNull(Object... values) {
		// Returns true at the first null; with no values it returns false.
		for (Object value : values) {
			if (value == null) {
				return true;
			}
		}

		return false;
	}
}
