/*
 * Base class for JavaPOS device services. It holds the common properties (health text, claimed,
 * enabled, freeze, state, descriptions, port and baud) and implements the shared open, claim,
 * setDeviceEnabled and close calls on that state. Factory creates a subclass, then calls
 * setJposEntry and setft, so open and readPortSettings can read portName, baudRate and other
 * properties from that entry. Verbose tracing to System.err is gated by d_f, which the constructor
 * sets from whether jpos.log exists in the working directory.
 */
package com.rallelia;

import java.io.File;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Abstract, so only subclasses are created; Factory instantiates the configured serviceClass and
 * casts the result to this type.
 */
public abstract class DeviceService implements BaseService, JposServiceInstance {

	/**
	 * Back-reference to the factory that created this service, injected by Factory.createInstance.
	 */
	void setft(Factory f) {
		ft = f;
	}

	Factory getft() {
		return ft;
	}

	/**
	 * Sleeps for ms milliseconds and never throws: an interrupted sleep or a negative ms
	 * (IllegalArgumentException) is caught and only logged, so the call can return early.
	 */
	static void waitx(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			System.err.println(" DeviceService --- waitx failed: " + e);
		}
	}

	/**
	 * True when jpos.log existed at construction; every trace in this class checks it first.
	 */
	boolean d_f;

	/**
	 * Prints str as hex bytes under the default charset, then under Cp437, ISO-8859-1, Cp1252,
	 * ISO-8859-6, Cp1256 and UTF-8, then each char's high and low byte, so different encodings of
	 * the same text can be compared; it does nothing unless d_f is set.
	 */
	void debugShow(String str) {
		if (!d_f)
			return;

		System.err.println(" DeviceService --- in debugShow default getBytes(): dt="
						+ new Date());
		byte[] ibuf = str.getBytes();
		for (int i = 0; i < ibuf.length; i++) {
			// Masking turns a signed byte into 0..255, so byte -23 prints as "e9" instead of
			// "ffffffe9".
			int iv2 = ibuf[i] & 0xFF;
			System.err.print(" " + Integer.toHexString(iv2));
			// The break falls after indexes 16, 32 and so on, but never after 0, so the first row
			// holds 17 values and later rows hold 16.
			if (i > 0 && i % 16 == 0)
				System.err.println();
		}
		System.err.println();
		
		System.err.println(" DeviceService --- in debugShow Cp437 encoding:");
		// If an encoding is unsupported, the stack trace is printed and ibuf keeps the previous
		// encoding's bytes, so that block is dumped again.
		try{
			ibuf=str.getBytes("Cp437");
		}catch (Exception e1){e1.printStackTrace();}
		for (int i = 0; i < ibuf.length; i++) {
			int iv2 = ibuf[i] & 0xFF;
			System.err.print(" " + Integer.toHexString(iv2));
			if (i > 0 && i % 16 == 0)
				System.err.println();
		}
		System.err.println();
		
		System.err.println(" DeviceService --- in debugShow 8859_1 encoding:");
		try{
			ibuf=str.getBytes("8859_1");
		}catch (Exception e1){e1.printStackTrace();}
		for (int i = 0; i < ibuf.length; i++) {
			int iv2 = ibuf[i] & 0xFF;
			System.err.print(" " + Integer.toHexString(iv2));
			if (i > 0 && i % 16 == 0)
				System.err.println();
		}
		System.err.println();
		
		System.err.println(" DeviceService --- in debugShow Cp1252 encoding:");
		try{
			ibuf=str.getBytes("Cp1252");
		}catch (Exception e1){e1.printStackTrace();}
		for (int i = 0; i < ibuf.length; i++) {
			int iv2 = ibuf[i] & 0xFF;
			System.err.print(" " + Integer.toHexString(iv2));
			if (i > 0 && i % 16 == 0)
				System.err.println();
		}
		System.err.println();
		
		System.err.println(" DeviceService --- in debugShow 8859_6 encoding:");
		try{
			ibuf=str.getBytes("8859_6");
		}catch (Exception e1){e1.printStackTrace();}
		for (int i = 0; i < ibuf.length; i++) {
			int iv2 = ibuf[i] & 0xFF;
			System.err.print(" " + Integer.toHexString(iv2));
			if (i > 0 && i % 16 == 0)
				System.err.println();
		}
		System.err.println();
		
		System.err.println(" DeviceService --- in debugShow Cp1256 encoding:");
		try{
			ibuf=str.getBytes("Cp1256");
		}catch (Exception e1){e1.printStackTrace();}
		for (int i = 0; i < ibuf.length; i++) {
			int iv2 = ibuf[i] & 0xFF;
			System.err.print(" " + Integer.toHexString(iv2));
			if (i > 0 && i % 16 == 0)
				System.err.println();
		}
		System.err.println();
		
		System.err.println(" DeviceService --- in debugShow utf8 encoding:");
		try{
			ibuf=str.getBytes("UTF-8");
		}catch (Exception e1){e1.printStackTrace();}
		for (int i = 0; i < ibuf.length; i++) {
			int iv2 = ibuf[i] & 0xFF;
			System.err.print(" " + Integer.toHexString(iv2));
			if (i > 0 && i % 16 == 0)
				System.err.println();
		}
		System.err.println();

		System.err.println(" DeviceService --- in debugShow default toChar:");
		for (int i = 0; i < str.length(); i++) {
			// Each char is a 16-bit value printed as high byte then low byte; 'é' (U+00E9) prints
			// as "0 e9". The break after i = 8, 16 and so on gives 9 chars on the first row.
			int c0 = str.charAt(i);
			int iv0 = (c0 >>> 8) & 0xFF;
			System.err.print(" " + Integer.toHexString(iv0));
			int iv1 = c0 & 0xFF;
			System.err.print(" " + Integer.toHexString(iv1));
			if (i > 0 && i % 8 == 0)
				System.err.println();
		}
		System.err.println();
	}

	/**
	 * Unlike Factory, this constructor checks only that jpos.log exists, not how old it is; an
	 * exception from the file check leaves tracing off.
	 */
	public DeviceService() {
		File fi = new java.io.File("jpos.log");
		try {
			d_f = false;
			if (fi.exists() && fi.isFile()) {
				d_f = true;
			}
		} catch (Exception e2) {
			d_f = false;
		}
		if (d_f)
			System.err.println(" DeviceService --- DeviceService cntr");
		if (d_f)
			System.err.println(" DeviceService --- d_f=" + d_f
					+ ", dt=" + new Date());
		if (d_f)
			System.err.println(" DeviceService --- ctmm="
					+ System.currentTimeMillis());
	}

	/**
	 * Return check health text.
	 */
	public String getCheckHealthText() throws JposException {
		if (d_f)
			System.err
					.println(" DeviceService --- in getCheckHealthText: " + new Date());
		return m_Health;
	}

	/**
	 * Return claimed state.
	 */
	public boolean getClaimed() throws JposException {
		if (d_f)
			System.err.println(" DeviceService --- in getClaimed: " + m_Claimed
					+ ", " + new Date());
		return m_Claimed;
	}

	/**
	 * Return device enabled state.
	 */
	public boolean getDeviceEnabled() throws JposException {
		if (d_f)
			System.err
					.println(" DeviceService --- in getDeviceEnabled: " + m_Enabled
							+ ", " + new Date());
		return m_Enabled;
	}

	
	/**
	 * Set device enabled state.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		if (d_f)
			System.err.println(" DeviceService --- set deviceEnabled: "
					+ deviceEnabled + ", this=" + this + ", m_enabled="
					+ m_Enabled + ", " + new Date());
		// The closed check comes before the claimed check, so a device that is both closed and
		// unclaimed reports JPOS_E_CLOSED. On success only the flag changes; no device I/O happens
		// here.
		if (!m_Opened) {
			if (d_f)
				System.err
						.println(" DeviceService --- set this.m_Opened: " + m_Opened + " " + JposConst.JPOS_E_CLOSED);
			throw new JposException(JposConst.JPOS_E_CLOSED);
		}
		if (!m_Claimed) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		}

		// set new state
		m_Enabled = deviceEnabled;
	}

	/**
	 * Return device service description.
	 */
	public String getDeviceServiceDescription() throws JposException {
		if (d_f)
			System.err
					.println(" DeviceService --- in getDevServDesc: " + new Date());
		// Return service description.
		return deviceServiceDescription;
	}

	/**
	 * Return device service version.
	 */
	public int getDeviceServiceVersion() throws JposException {
		if (d_f)
			System.err
					.println(" DeviceService --- in getDevServVer: " + new Date());

		return deviceServiceVersion;
	}

	/**
	 * Return freeze events state.
	 */
	public boolean getFreezeEvents() throws JposException {
		if (d_f)
			System.err
					.println(" DeviceService --- in getFreezeEvs: " + new Date());
		// Return current freeze events state.
		return m_Freezed;
	}

	/**
	 * Set freeze events state.
	 */
	public void setFreezeEvents(boolean freeze) throws JposException {
		// Stores the flag with no open or claim precondition, unlike setDeviceEnabled.
		if (d_f)
			System.err
					.println(" DeviceService --- in setFreezeEvs: " + new Date());
		// Set freeze events state.
		m_Freezed = freeze;
	}

	/**
	 * Return physical device description.
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		if (d_f)
			System.err
					.println(" DeviceService --- in getPhyDevDesc: " + new Date());
		// Return physical device description.
		return physicalDeviceDescription;
	}

	/**
	 * Return physical device name.
	 */
	public String getPhysicalDeviceName() throws JposException {
		if (d_f)
			System.err
					.println(" DeviceService --- in getPhyDevName: " + new Date());
		// Return physical device name.
		return physicalDeviceName;
	}

	/**
	 * Return state
	 */
	public int getState() throws JposException {
		if (d_f)
			System.err.println(" DeviceService --- in getState: " + new Date());
		// Return controll object state.
		return m_State;
	}

	/**
	 * Claim method
	 */
	public void claim(int timeout) throws JposException {
		// The timeout is ignored, and being open is the only precondition; an earlier claim does
		// not block a new one.
		if (!m_Opened) {
			throw new JposException(JposConst.JPOS_E_CLOSED);
		}

		m_Claimed = true;
		if (d_f)
			System.err.println(" DeviceService --- in claim");
	}

	/**
	 * Close the control.
	 */
	public void close() throws JposException {
		// Close control, cleanup.
		m_Health = "Closed";
		// Resets the properties that open initialises to their closed values: health becomes
		// "Closed" and state becomes JPOS_S_CLOSED.
		m_Claimed = false;
		m_Enabled = false;
	    deviceServiceDescription = ""; // cleared
	    deviceServiceVersion = 1014001;
	    m_Freezed = false;
	    physicalDeviceDescription = "";
	    physicalDeviceName = "";
	    m_State = JposConst.JPOS_S_CLOSED;
	}


	/**
	 * CheckHealth method.
	 */
	public void checkHealth(int level) throws JposException {
		// Don't check anything at this moment.
	}

	/**
	 * DirectIO method.
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException {
	}

	/**
	 * Reads port name and baud rate from the entry, with defaults.
	 */
	void readPortSettings() {
		// Port fallback when portName is missing or empty: m_portid 2 gives LPT1, 1 gives COM1,
		// and any other value, including the default 0, gives USB. A non-String value throws
		// ClassCastException, which is caught, so the fallback is used.
		String port=null;
		try{
			port=(String)jposEntry.getPropertyValue("portName");
		}
		catch (Exception e1){
			System.err.println(" DeviceService --- get(portName) error!");
		}
		if (port==null || port.length() <= 0) {
			if (m_portid == 2)
				m_port = "LPT1";
			else if (m_portid == 1)
				m_port = "COM1";
			else
			    m_port = "USB";
		} else {
			m_port = port;
		}
		if (d_f)
			System.err.println(" DeviceService --- portid: " + m_portid
					+ ", " + m_port);

		String baud0 = null;
		try {
			baud0 = (String) jposEntry.getPropertyValue("baudRate");
		} catch (Exception e) {
			System.err.println(" DeviceService --- get(baudRate) error!");
		}
		if (d_f) {
			System.err.println(" DeviceService --- baud: " + baud0);
		}
		// A value shorter than four characters is replaced: "9600" is kept, "300" becomes "19200".
		// open uses 9600 as its fallback instead.
		if (baud0 == null || baud0.length() < 4) {
			m_baud = "19200";
		} else {
			m_baud = baud0;
		}
		if (d_f) {
			System.err.println(" DeviceService --- baud: " + m_baud);
		}
	}

	/**
	 * Open method.
	 */
	public void open(String logicalDeviceName, EventCallbacks cb)
			throws JposException {
		String str = "";

		ThreadGroup tgp = Thread.currentThread().getThreadGroup();
		if (d_f)
			System.err.println(" DeviceService --- tgroup: " + tgp.getName());

		// A second open while m_Opened is set is rejected with JPOS_E_ILLEGAL before any property
		// changes.
		if (m_Opened) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		if (d_f)
			System.err.println(" DeviceService --- in open: "+this);

		// Initialize properties.
		m_Health = "Good!";
		m_Claimed = false;
		m_Enabled = false;
	    deviceServiceDescription = DEVICE_SERVICE_DESCRIPTION;
	    deviceServiceVersion = 1014001;
	    m_Freezed = false;
	    physicalDeviceDescription = "";
	    physicalDeviceName = "";
	    m_State = JposConst.JPOS_S_IDLE;

		// str is reused across lookups: if one lookup throws, str keeps the previous value. If
		// setJposEntry was never called, every lookup throws NullPointerException, which is
		// caught, so str stays "" and the deviceBus check fails with JPOS_E_FAILURE.
		try {
			str = (String) jposEntry.getPropertyValue("physicalDeviceName"); 
						
		} catch (Exception e) {
			System.err
					.println(" DeviceService --- get(physicalDeviceName) error!");
		}
		if (d_f) {
			System.err.println(" DeviceService --- physicalDeviceName: " + str);			
		}
		physicalDeviceName = str;

		try {
			str = (String) jposEntry.getPropertyValue("physicalDeviceDescription"); 
						
		} catch (Exception e) {
			System.err
					.println(" DeviceService --- get(physicalDeviceDescription) error!");
		}
		if (d_f) {
			System.err.println(" DeviceService --- physicalDeviceDescription: " + str);			
		}
		physicalDeviceDescription = str;
		
		try {
			str = (String) jposEntry.getPropertyValue("deviceBus");
		} catch (Exception e) {
			System.err.println(" DeviceService --- get(deviceBus) error!");
		}
		if (d_f) {
			System.err.println(" DeviceService --- dbus: " + str);
		}
		// deviceBus must be non-null, non-empty and not "Unknown", or open fails with
		// JPOS_E_FAILURE.
		if (str == null || str.length() < 1 || str.equals("Unknown")) {
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}

		try {
			str = (String) jposEntry.getPropertyValue("portName");
		} catch (Exception e) {
			System.err.println(" DeviceService --- get(portName) error!");
		}
		if (d_f) {
			System.err.println(" DeviceService --- portName: " + str);
		}
		// Unlike readPortSettings, open has no default port: a missing portName fails with
		// JPOS_E_FAILURE.
		if (str == null || str.length() < 1)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		m_port = str;


		String baud0 = null;
		try {
			baud0 = (String) jposEntry.getPropertyValue("baudRate");
		} catch (Exception e) {
			System.err.println(" DeviceService --- get(baudRate) error!");
		}
		if (d_f) {
			System.err.println(" DeviceService --- baud: " + baud0);
		}
		// Same four-character rule as readPortSettings, but the fallback is "9600"; "1200" is kept
		// and "" becomes "9600".
		if (baud0 == null || baud0.length() < 4) {
			m_baud = "9600";
		} else {
			m_baud = baud0;
		}
		if (d_f) {
			System.err.println(" DeviceService --- baud: " + m_baud);
		}

		if (d_f) System.err.println(" DeviceService --- user.dir: " + System.getProperty("user.dir")
				+ " : " + this.toString());
	}

	/**
	 * Release method.
	 */
	public void release() throws JposException {
		// Only traces; m_Claimed and m_Enabled are left as they were.
		if (d_f)
			System.err.println(" DeviceService --- in release");
	}
	
	public void deleteInstance() throws JposException {
	}

	/**
	 * Attach service entry at creation time.
	 */
	void setJposEntry(JposEntry entry) {
		jposEntry = entry;
	}

	/**
	 * Return service entry.
	 */
	JposEntry getJposEntry() {
		if (d_f)
			System.err.println(" DeviceService --- in getJposEntry: "
							+ new Date());
		return jposEntry;
	}

	/**
	 * Health text reported by getCheckHealthText: "Good!" after open, "Closed" after close.
	 */
	protected String m_Health = "Closed";

	protected boolean m_Claimed;

	protected boolean m_Enabled;

	protected boolean m_Freezed;
	protected String deviceServiceDescription = "";

	/**
	 * Starts at 1014000; open and close both set it to 1014001.
	 */
	protected int deviceServiceVersion = 1014000;

	protected String physicalDeviceDescription = "";

	protected String physicalDeviceName = "";

	protected int m_State = JposConst.JPOS_S_CLOSED;

	protected boolean m_Opened;

	protected EventCallbacks ecb;

	protected JposEntry jposEntry;

	/**
	 * Chooses the fallback port in readPortSettings when the entry has no portName.
	 */
	int m_portid;

	String m_port;

	/**
	 * Baud rate kept as the configured string, not parsed as a number.
	 */
	String m_baud;
	
	Factory ft;
	
	/** <b>DeviceService</b> Service Description */
	final public static String DEVICE_SERVICE_DESCRIPTION = MsgString.DEVICE_SERVICE_DESCRIPTION;
}
