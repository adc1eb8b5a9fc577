/*
 * Stand-in for the microlog4android logging library (not served by any registry): only the members
 * this app calls. Messages at or above the logger's level go to android.util.Log.
 */
package com.google.code.microlog4android;

import android.util.Log;

public class Logger {
	private static final String TAG = "microlog";
	private Level level = Level.DEBUG;

	public void setLevel(Level level) {
		this.level = level;
	}

	private void log(Level at, Object message, Throwable t) {
		if (at.ordinal() > level.ordinal()) {
			return;
		}
		String text = String.valueOf(message) + (t == null ? "" : "\n" + Log.getStackTraceString(t));
		int priority = at == Level.DEBUG || at == Level.TRACE ? Log.DEBUG
				: at == Level.INFO ? Log.INFO : at == Level.WARN ? Log.WARN : Log.ERROR;
		Log.println(priority, TAG, text);
	}

	public void debug(Object message) {
		log(Level.DEBUG, message, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.DEBUG, message, t);
	}

	public void info(Object message) {
		log(Level.INFO, message, null);
	}

	public void warn(Object message) {
		log(Level.WARN, message, null);
	}

	public void error(Object message) {
		log(Level.ERROR, message, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.ERROR, message, t);
	}
}
