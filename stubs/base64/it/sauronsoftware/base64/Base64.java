/*
 * Stand-in for the sauronsoftware Base64 library, which no registry serves: only the call the app
 * makes, handed on to java.util.Base64. Compiled with the main code.
 */
package it.sauronsoftware.base64;

import java.nio.charset.StandardCharsets;

public class Base64 {

	public static String encode(String string) {
		return java.util.Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
	}
}
