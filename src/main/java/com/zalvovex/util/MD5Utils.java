/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8 KB chunks and returns the
 * digest as lowercase hex. Any failure, including a missing or unreadable file, yields null.
 */
package com.zalvovex.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {

	/**
	 * The file's MD5 as lowercase hex, or null when the file can't be read.
	 */
	public static String md5sum(String path) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream input = new FileInputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) != -1) {
					digest.update(buffer, 0, read);
				}
			} finally {
				input.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking to 0..255 keeps negative bytes at two hex digits, so the result is
				// always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
