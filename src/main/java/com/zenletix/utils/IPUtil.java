package com.zenletix.utils;

/**
 * IPv4 addresses as longs in the byte order of WifiInfo.getIpAddress: the first part of the dotted
 * address is the lowest byte.
 */
public class IPUtil {

	public static String int2Ip(long ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	public static long Ip2Int(String ip) {
		String[] parts = ip.trim().split("\\.");
		long value = 0;
		for (int i = parts.length - 1; i >= 0; i--) {
			value = (value << 8) | (Long.parseLong(parts[i]) & 0xFF);
		}
		return value;
	}
}
