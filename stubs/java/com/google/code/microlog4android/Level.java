/*
 * Stand-in for the microlog4android logging library (not served by any registry): only the members
 * this app calls. Levels from the most to the least severe; index 4 (DEBUG) is the app's default.
 */
package com.google.code.microlog4android;

public enum Level {
	FATAL, ERROR, WARN, INFO, DEBUG, TRACE
}
