/*
 * Singleton that loads the native library libJposCHJNI through NativeResource on the first
 * getInstance call; later calls return the same instance.
 */
package com.rallelia;

public class LibManager {
	
	private static LibManager instance;
	private static boolean loaded = false;
	
	private LibManager() throws NativeResourceException {
		if (!loaded) {
			NativeResource res = new NativeResource();
			res.load("libJposCHJNI");
			loaded = true;
		}
	}

	public static LibManager getInstance() throws NativeResourceException {
		if (instance == null) {
			instance = new LibManager();
		}
		return instance;
	}

}
