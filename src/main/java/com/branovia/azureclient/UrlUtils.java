/*
 * Fills %s path templates with URL-encoded arguments, so resource group "my rg" becomes "my+rg"
 * and "a/b" becomes "a%2Fb".
 */
package com.branovia.azureclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {
	public static String formatUrl(String template, Object... args) {
		Object[] encodedArgs = new String[args.length];
		for(int i=0; i<args.length; i++) {
			encodedArgs[i] = encode(args[i]);
		}
		return String.format(template, encodedArgs);
	}

	public static String encode(Object raw) {
		try {
			// Uses each argument's toString, so a null argument throws NullPointerException.
			return URLEncoder.encode(raw.toString(), "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException("Should not fail to support UTF-8");
		}
	}
}
