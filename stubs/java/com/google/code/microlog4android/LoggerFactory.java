/*
 * Stand-in for the microlog4android logging library (not served by any registry): only the members
 * this app calls. All callers share the one root logger.
 */
package com.google.code.microlog4android;

public class LoggerFactory {
	private static final Logger root = new Logger();

	public static Logger getLogger() {
		return root;
	}
}
