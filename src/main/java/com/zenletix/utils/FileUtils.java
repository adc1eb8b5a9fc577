/*
 * Static file helpers for size lookup, deletion, and MD5 hex digests of a file or a string.
 */
package com.zenletix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileUtils {
	public FileUtils() {
	}

	/**
	 * Returns the file's length, or 0 when the file is missing or the check throws, so a missing
	 * file and an empty one both give 0.
	 */
	public static long IsExists(String fileFullPath) {
		long fileSize = 0;
		try {
			File f = new File(fileFullPath);
			if (f.exists()) {
				fileSize = f.length();
			}
		} catch (Exception ex) {
			fileSize = 0;
		}
		return fileSize;
	}

	public static void Delete(String fileFullPath) {
		try {
			File f = new File(fileFullPath);
			// Only regular files are deleted; directories and errors are ignored.
			if (f.isFile()) {
				f.delete();
			}

		} catch (Exception ex) {

		}
	}

	public static String GetMD5(String path) {
		FileInputStream in = null;
		try {
			File file = new File(path);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[2048];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			String strMd5Res = "";
			byte byteDigest[] = digest.digest();
			for (byte digestBit : byteDigest) {
				// %02x on a byte prints its unsigned value as two hex digits: -1 becomes ff and 10
				// becomes 0a. The 16-byte MD5 therefore gives 32 characters.
				strMd5Res += String.format("%02x", digestBit);
			}

			return strMd5Res.toLowerCase();

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, such as a missing file, yields null rather than an exception.
			return null;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String StringMD5(String content) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII text is hashed in that
			// encoding.
			byte[] contentBytes = content.getBytes();
			digest.update(contentBytes, 0, contentBytes.length);
			String strMd5Res = "";
			byte byteDigest[] = digest.digest();
			for (byte digestBit : byteDigest) {
				strMd5Res += String.format("%02x", digestBit);
			}

			return strMd5Res.toLowerCase();

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
