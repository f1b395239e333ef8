/*
 * Creates JavaPOS service instances for the loader. It reads the entry's serviceClass,
 * instantiates that class through its public no-argument constructor, and passes the entry and
 * itself to the resulting DeviceService. Its constructor decides once whether tracing is on and,
 * if so, redirects System.err for the whole JVM to a timestamped file, so later trace output from
 * services also goes there.
 */
package com.rallelia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class Factory implements JposServiceInstanceFactory {

	boolean debugEnabled;
	/**
	 * Incremented at the top of createInstance, so failed creations are counted too.
	 */
	int createCount;

	/**
	 * Holds the name from the latest createInstance call; each call overwrites it.
	 */
	String logicalName;
	SimpleDateFormat formatter;

	/**
	 * Creates new factory.
	 */
	public Factory() {
		File fi = new java.io.File("jpos.log");
		try {
			debugEnabled = false;
			if (fi.exists() && fi.isFile()) {
				long lm = fi.lastModified();
				// 8 * 3600000 ms is 28,800,000 ms, eight hours: a log file modified nine hours ago
				// is deleted, and tracing stays off.
				if (System.currentTimeMillis() - lm < 8 * 3600000l)
					debugEnabled = true;
				else
					fi.delete();
			}
			// Output goes to jpos_<millis>.log in the working directory; if the file cannot be
			// opened, the exception is caught and System.err is left unchanged.
			if (debugEnabled)
				System.setErr(new PrintStream(new FileOutputStream("jpos_"
						+ System.currentTimeMillis() + ".log")));
		} catch (Exception e) {
			System.err.println(" ft --- cntr: " + e);
		}
		if (debugEnabled)
			System.err.println(" ft --- Factory cntr");
		if (debugEnabled)
			System.err.println(" ft --- ctmm=" + System.currentTimeMillis());
		if (debugEnabled) {
			System.err.println();
			System.getProperties().list(new PrintStream(System.err));
			System.err.println();
			System.err.println("Default Charset in Use=" + getDefaultCharSet());
			System.err.println();
		}
	}

	/**
	 * Returns the encoding name of a writer that uses the default charset, in its historical form,
	 * such as "Cp1252".
	 */
	private static String getDefaultCharSet() {
		OutputStreamWriter writer = new OutputStreamWriter(
				new ByteArrayOutputStream());

		return writer.getEncoding();
	}

	/**
	 * Create device control instance.
	 */
	public JposServiceInstance createInstance(String logicalName,
			JposEntry entry) throws JposException {
		createCount++;
		this.logicalName = logicalName;
		if (debugEnabled)
			System.err.println();
		if (debugEnabled)
			System.err.println(" ft --- createInstance: "
					+ this.getClass().getName());
		if (debugEnabled)
			System.err.println(" ft --- logicalName: " + this.logicalName
					+ ", ocnt: " + createCount);
		if (debugEnabled)
			System.err.println(" ft --- entry: " + entry.getClass().getName());
		if (debugEnabled)
			System.err.println(" ft --- this: " + this);

		// Verify that it knows how to create an instance of the specified class
		if (!entry.hasPropertyWithName("serviceClass")) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"The JposEntry does not contain the 'serviceClass' property");
		}
		JposServiceInstance jsi = null;
		try {
			// These lookups only feed the trace; afterwards propertyValue holds deviceCategory.
			propertyValue = (String) entry.getPropertyValue("deviceBus");
			if (debugEnabled)
				System.err.println(" ft --- db: " + propertyValue);
			propertyValue = (String) entry.getPropertyValue("portName");
			if (debugEnabled)
				System.err.println(" ft --- ptn: " + propertyValue);
			propertyValue = (String) entry.getPropertyValue("vendorName");
			if (debugEnabled)
				System.err.println(" ft --- vn: " + propertyValue);
			propertyValue = (String) entry.getPropertyValue("productName");
			if (debugEnabled)
				System.err.println(" ft --- pdn: " + propertyValue);
			propertyValue = (String) entry.getPropertyValue("deviceCategory");
			if (debugEnabled)
				System.err.println(" ft --- cat: " + propertyValue);
			String scn = (String) entry.getPropertyValue("serviceClass");
			if (debugEnabled)
				System.err.println(" ft --- scn: " + scn);
			Class sc = Class.forName(scn);
			if (debugEnabled)
				System.err.println(" ft --- sc: " + sc.getName());
			Constructor ctor = sc.getConstructor();
			if (debugEnabled)
				System.err
						.println(" ft --- sc.getConstructor: " + ctor.getName());
			jsi = (JposServiceInstance) ctor.newInstance();
			// The class must extend DeviceService. A ClassCastException, a missing class or a
			// missing constructor is caught below and rethrown as JPOS_E_NOSERVICE with the cause
			// attached.
			DeviceService dsi = (DeviceService) jsi;
			if (debugEnabled)
				System.err.println(" ft --- ds: "
						+ dsi.getClass().getName());
			// The entry and the back-reference are injected before the instance is returned, so
			// open can read properties.
			dsi.setJposEntry(entry);
			dsi.setft(this);
		} catch (Exception e) {
			System.err.println(" ft --- ci: " + e);
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"Could not create the service instance!", e);
		}
		if (debugEnabled)
			System.err.println(" ft --- si= " + jsi);
		return jsi;
	}

	String propertyValue;
}
