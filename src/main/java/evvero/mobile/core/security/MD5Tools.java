package evvero.mobile.core.security;

import java.security.MessageDigest;

public class MD5Tools {

	/**
	 * The MD5 of s (UTF-8) as 32 lower-case hex digits
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
