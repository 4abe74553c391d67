// Stand-in for the maker's util library class com.taldanix.util.ByteUtilities.
package com.taldanix.util;

public final class ByteUtilities {
	private ByteUtilities() {
	}

	/** Reads four bytes little-endian from offset. */
	public static int getInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	/** Two upper-case hex characters a byte, with no separator. */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
