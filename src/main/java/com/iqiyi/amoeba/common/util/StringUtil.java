/*
 * Null-aware string helpers: equality and blank tests, email and URL pattern checks, host, scheme
 * and extension taken from URL strings, and conversions into styled text.
 */
package com.iqiyi.amoeba.common.util;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Two nulls are equal and a null against a non-null is not; otherwise compareTo must be zero,
	 * which for String means identical characters.
	 */
	public static boolean isEqual(String str1, String str2) {
		if (str1 != null) {
			if (str2 != null) {
				if (str1.compareTo(str2) == 0) { 
					return true;
				}
			}
		} else {
			if (str2 == null) {
				return true;
			}
		}	
		return false;
	}
	
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		} else {
			// trim drops leading and trailing characters up to the space character, so "\t \n" is
			// blank.
			return str.trim().length() == 0;
		}
	}
	
	/**
	 * Null on either side gives false; an empty part gives true.
	 */
	public static boolean contains(String text, String part) {
		if (text == null || part == null) {
			return false;
		}
		
		return text.indexOf(part) > -1;
	}
	
	public static boolean isEmail(String email) {
		if(isBlank(email)) {
			return false;
		}
		Pattern p = Pattern.compile("^[a-z0-9A-Z](?:[-|\\.|_]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
		Matcher m = p.matcher(email);
		return m.matches();
	}
	
	public static boolean isUrl(String url) {
        if ( url == null ) {
            return false;
        } else if (url.endsWith(".wpenc")){
            return true;
        }
        Pattern p = Pattern.compile("^((https?):\\/\\/)?(www.)?([a-zA-Z0-9_\\-]+)(\\.[a-zA-Z0-9_\\-]+)+(:[0-9]+)*(\\/[a-zA-Z0-9#%\\-\\._]+\\/?)*\\/?(\\?.*)*$");
        // Case and surrounding spaces are ignored. The scheme is optional but the host needs a
        // dot, so "example.com/a" matches and "localhost" does not.
        Matcher m = p.matcher(url.toLowerCase().trim());
        return m.matches();
	}
	
	public static SpannableString underlineText(String text) {
		SpannableString content = null;
		// Null input gives null, not an empty span.
		if (text != null) {
			content = new SpannableString(text);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		} 
		return content;
	}
	
	public static String getHost(String urlString){
		if(urlString == null || urlString.isEmpty()){
			return "";
		}
		
		// URL cannot parse a string without a scheme, so one is added; a malformed result yields
		// "".
		if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
			urlString = "http://" + urlString;
		}
		
		String host = "";
		try {
			URL url = new URL(urlString);
			host = url.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return host;
	}
	
	public static String getFileExtension(String url){
		String extension = "";
		// Throws on null. The query is cut off first, so "a/b.mp4?x=1" gives ".mp4". No dot, or a
		// trailing dot as in "file.", gives "" because split drops trailing empty parts.
		if (url.contains("?")) {
			url = url.substring(0,url.indexOf("?"));
		}
		String[] parts = url.split("\\.");
        if (parts.length > 1) {
            extension = parts[parts.length - 1];
        }
		if (!extension.isEmpty()) {
			extension = "."+extension;
		}
		return extension;
	}
	
	public static String getScheme(String url){
		if(url == null || url.isEmpty()){
			return "";
		}
		if (url.toLowerCase().startsWith("https://")) {
			return "https";
		}
		
		return "http";
	}

	/**
	 * Text with HTML markup (as string resources carry it, e.g. a coloured count) as styled text.
	 */
	public static Spanned toStyledText(String html) {
		if (html == null) {
			html = "";
		}
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
	}
}
