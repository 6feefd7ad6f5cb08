// Stand-in for the outside library's Base64 class, which cannot be had: hands on to java.util.Base64.
package cn.com.infosec.util;

public class Base64 {

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
