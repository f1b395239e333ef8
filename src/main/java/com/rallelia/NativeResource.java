/*
 * Loads a native library by looking in each folder of java.library.path for the platform file name
 * of the given name, tried first as given and then without a leading "lib". The first file that
 * exists is loaded with System.load; if that file fails to link, the search stops there with an
 * exception instead of trying the other name or folder.
 */
package com.rallelia;

import java.io.File;

public class NativeResource {

	/**
	 * Loads the named native library (e.g. "libJposCHJNI") from a folder
	 * of java.library.path.
	 */
	public void load(String name) throws NativeResourceException {
		// On Linux, for example, "libJposCHJNI" maps to "liblibJposCHJNI.so" and then to
		// "libJposCHJNI.so".
		String[] files = { System.mapLibraryName(name),
				System.mapLibraryName(name.replaceFirst("^lib", "")) };
		String path = System.getProperty("java.library.path", "");
		for (String dir : path.split(File.pathSeparator)) {
			for (String file : files) {
				File lib = new File(dir, file);
				if (!lib.isFile())
					continue;
				try {
					System.load(lib.getAbsolutePath());
					return;
				} catch (UnsatisfiedLinkError e) {
					throw new NativeResourceException("Can't load " + lib + ": " + e.getMessage());
				}
			}
		}
		throw new NativeResourceException("Can't find " + name + " in java.library.path: " + path);
	}
}
