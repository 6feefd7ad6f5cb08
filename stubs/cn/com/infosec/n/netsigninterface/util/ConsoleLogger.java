// Stand-in for the outside library's console logger, which cannot be had: prints to standard output.
package cn.com.infosec.n.netsigninterface.util;

public class ConsoleLogger {
	public static boolean isDebug = false;

	public static void logString(String s) {
		System.out.println(s);
	}

	public static void logBinary(String label, byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b));
		}
		System.out.println(label + " [" + data.length + "]: " + hex);
	}
}
