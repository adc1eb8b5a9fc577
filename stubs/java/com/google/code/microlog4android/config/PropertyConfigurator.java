/*
 * Stand-in for the microlog4android logging library (not served by any registry): only the members
 * this app calls. The app ships no microlog properties, so configure() sets the default level.
 */
package com.google.code.microlog4android.config;

import android.content.Context;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.LoggerFactory;

public class PropertyConfigurator {

	public static PropertyConfigurator getConfigurator(Context context) {
		return new PropertyConfigurator();
	}

	public void configure() {
		LoggerFactory.getLogger().setLevel(Level.DEBUG);
	}
}
