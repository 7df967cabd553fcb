/*
 * URL-encodes text as UTF-8 form data, where spaces become "+".
 */
package com.bravevex.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JSPUtils {

	public static String encodeStringUTF8(String data) throws UnsupportedEncodingException{
		return URLEncoder.encode(data, "UTF-8");  
	}
	
}
