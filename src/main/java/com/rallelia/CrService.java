/*
 * Implements a JavaPOS cash drawer service that drives a drawer through a serial port object. open
 * reads the pin, sensor level and pulse times from the configuration into the drawer-open command.
 * claim opens the port and polls until the device answers, and enabling registers the service with
 * the port and starts its workers. openDrawer writes the prepared command, while getDrawerOpened
 * and waitForDrawerClose read the drawer sensor through isCrOpen. Calls must come in the order
 * open, claim, enable, and the drawer operations throw when the service is closed or unclaimed.
 */
package com.rallelia;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateListener;
import jpos.services.CashDrawerService114;
import jpos.services.EventCallbacks;

public class CrService extends DeviceService implements CashDrawerService114 {

	/**
	 * Last drawer state computed by isCrOpen; volatile so a reading made on one thread is seen by
	 * others.
	 */
	volatile boolean m_crOpen;
	int m_ErrorLevel;
	int m_ErrorStation;
	int m_ResultCode;
	int m_ResultCodeExtended;
	String m_ErrorString;
	boolean m_ppcr;

	boolean[] m_run;

	/**
	 * Port created by claim and null before it, so enabling, disabling and the drawer operations
	 * depend on claim having run.
	 */
	PortObj po;
	Frame msgfrm = new Frame();
	Dialog msgbox = new Dialog(msgfrm, false);

	// following values are set in open() from the jpos.xml config
	// PIN 2 or PIN 5
	byte[] cmd_openDrawer = {0x1B, 0x70, 0x00, 0x64, 0x64};
	// drawerOpenPin parameter - 0 is PIN2, 1 is PIN5
	int drawerOpenPin = 0;
	// drawerOpenState - 0 is Low, 1 is High
	int drawerOpenState = 0;
	/**
	 * Pulse timings that open writes into indices 3 and 4 of cmd_openDrawer; pulseOffTime times
	 * ten is also the write timeout in openDrawer.
	 */
	int pulseOnTime = 100;
	int pulseOffTime = 100;

	public CrService() {
		m_run = new boolean[32];
		if (d_f)
			System.err.println(" CrService --- CrService cntr: "
					+ deviceServiceVersion + ", " + this.toString() + new Date());
	}

	/**
	 * Resets claim, enable, freeze and error state to an unclaimed idle device. open calls it
	 * after reading the configuration, so the drawer counts as closed until the first sensor
	 * query.
	 */
	void initvar() {
		m_Claimed = false;
		m_Enabled = false;
		m_Freezed = false;
		m_Health = "Good!";
		m_ResultCode = JposConst.JPOS_E_NOTCLAIMED;
		m_ResultCodeExtended = 0;
		m_State = JposConst.JPOS_S_IDLE;

		m_ErrorLevel = 0;
		m_ErrorStation = 0;
		m_ErrorString = "";
		m_crOpen = false;

	}

	@Override
	public String getDeviceServiceDescription() throws JposException {
		return deviceServiceDescription;
	}

	@Override
	public int getDeviceServiceVersion() throws JposException {
		return deviceServiceVersion;
	}

	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		return physicalDeviceDescription;
	}

	@Override
	public String getPhysicalDeviceName() throws JposException {
		return physicalDeviceName;
	}

	public boolean getFreezeEvents() throws JposException {
		if (d_f)
			System.err.println(" CrService --- in getFreezeEvents: "
					+ new Date());
		return m_Freezed;
	}

	/**
	 * Stores the flag and, once a port exists, passes it to the port as its hold state, so
	 * freezing before claim only records the value.
	 */
	public void setFreezeEvents(boolean freeze) throws JposException {
		if (d_f)
			System.err.println(" CrService --- in setFreezeEvents: "
					+ new Date());
		m_Freezed = freeze;
		if (po != null)
			po.setHold(freeze);
	}

	/**
	 * Requires open and claimed. Enabling twice returns without touching the port, while disabling
	 * always tears the port down through setDisable before the base class records the new state. A
	 * nonzero result from setEnable becomes the exception code.
	 */
	public void setDeviceEnabled(boolean on) throws JposException {
		if (d_f)
			System.err.println(" CrService --- set deviceEnabled: " + on);
		if (!m_Opened) {
			throw new JposException(JposConst.JPOS_E_CLOSED);
		}

		if (!m_Claimed) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		}

		if (on) {
			if (m_Enabled) {
				return;
			}
			int rc = setEnable();
			if (rc != 0) {
				throw new JposException(rc);
			}
		}
		else {
			setDisable();
		}

		super.setDeviceEnabled(on);
		return;
	}

	/**
	 * A second open returns at once and keeps the first configuration. Each property is read
	 * separately, so a missing or non-numeric value only prints an error and keeps its default,
	 * and an unrecognised pin or level string leaves the default unchanged.
	 */
	public void open(String name, EventCallbacks c) throws JposException {
	    String dop = "";
		// name -- logical name, c -- event callback
		if (d_f)
			System.err.println(" CrService --- in open: " + new Date());

		if (m_Opened) {
			return;
		}

		super.open(name, c);

		try {
			dop = (String)jposEntry.getPropertyValue("drawerOpenPin");
			switch(dop) {
				case "PIN2":
		            drawerOpenPin = 0;
		            break;
		        case "PIN5":
		            drawerOpenPin = 1;
		            break;
			}
		} catch (Exception e) {
			System.err.println(" CrService --- get(drawerOpenPin) error! \n "
					+ e);
		}
		
		try {
			dop = (String)jposEntry.getPropertyValue("drawerOpenState");
			switch(dop) {
				case "Low":
		            drawerOpenState = 0;
		            break;
		        case "High":
		            drawerOpenState = 1;
		            break;
			}
		} catch (Exception e) {
			System.err.println(" CrService --- get(drawerOpenState) error! \n "
					+ e);
		}
		
		try {
			dop = (String)jposEntry.getPropertyValue("pulseOnTime");
			pulseOnTime = Integer.valueOf(dop);
		} catch (Exception e) {
			System.err.println(" CrService --- get(pulseOnTime) error! \n "
					+ e);
		}

		try {
			dop = (String)jposEntry.getPropertyValue("pulseOffTime");
			pulseOffTime = Integer.valueOf(dop);
		} catch (Exception e) {
			System.err.println(" CrService --- get(pulseOffTime) error! \n "
					+ e);
		}
		
		// Only the low 8 bits of each int survive the cast, so pulseOnTime 100 gives byte 0x64
		// while 300 would give 44 (300 - 256).
		cmd_openDrawer[2] = (byte)drawerOpenPin;
		cmd_openDrawer[3] = (byte)pulseOnTime;
		cmd_openDrawer[4] = (byte)pulseOffTime;
		
		if (d_f)
			System.err.println(" CrService --- cmd_openDrawer= " + 
					ByteUtils.bytesToHexString(cmd_openDrawer));
		
		m_ppcr = false;

		initvar();

		if (d_f)
			System.err.println(" CrService --- cb= " + c.getEventSource());
		ecb = c;
		m_Opened = true;

	}

	/**
	 * Registers this service with the port and starts its workers; it always reports success.
	 */
	int setEnable() {
		po.addcr(this);
		po.startAll();
		return 0;
	}

	/**
	 * Creates and opens the port with a 1000 ms write timeout and no handshake; if opening fails,
	 * the port is closed and its error code is thrown.
	 */
	public void claim(int time) throws JposException {

		int rc = 1;
		if (d_f)
			System.err.println(" LdService --- in claim: "
								+ new Date());
		if (!m_Opened) {
			throw new JposException(JposConst.JPOS_E_CLOSED);
		}

		if (m_Claimed) {
			return;
		}

		po = new PortObj(this,m_port,m_baud);
		po.setwto(1000);
		po.seths(false);
		po.open();
		rc = po.getError();
		if (rc != 0) {
			po.close(1);
			throw new JposException(rc);
		}
		po.setrto(100);
		long tm0 = System.currentTimeMillis();
		int tw = 0;
		rc = 1;
		// Retries the device check every 50 ms until it answers or the elapsed time passes the
		// limit. With time 120, checks run near 0, 50 and 100 ms, and the loop ends when the
		// measured wait reaches about 150. JPOS_FOREVER retries without limit.
		while (rc != 0 && (time == JposConst.JPOS_FOREVER || tw <= time)) {
			rc = po.checkPavo() ? 0 : 1;
			if (d_f)
				System.err.println(" LdService --- in claim . checkpavo" + tw
						+ ", dt=" + new Date());
			if (rc != 0) {
				waitx(50);
				tw = (int) (System.currentTimeMillis() - tm0);
			}
		}

		// Set before the failure check because release throws on an unclaimed service. On failure,
		// release disables and tears down the port before the unknown-device error is thrown.
		m_Claimed = true;
		if (rc != 0) {
			if (d_f)
				System.err.println(" LdService --- claim failed: " + rc);
			release();
			throw new JposException(ErrorCodeExtended.UPOS_EX_UNKNOWN_DEVICE);
		}
	}

	public void close() throws JposException {

		if (d_f)
			System.err.println(" CrService --- in close : " + new Date());

		// Releases only when claimed, so closing an unclaimed service does not raise release's
		// illegal-state error.
		if (m_Claimed) {
			release();
		}
		m_Opened = false;

		if (d_f)
			System.err.println(" CrService --- closed : " + new Date());
	}

	public void checkHealth(int lvl) throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in checkHealth, " + lvl
					+ ", dt=" + new Date());
		}
		if (!m_Opened) {
			if (d_f) {
				System.err
						.println(" DeviceService --- set this.m_Opened: "
								+ m_Opened + " " + JposConst.JPOS_E_CLOSED);
			}
			throw new JposException(JposConst.JPOS_E_CLOSED);
		}

		if (!m_Claimed) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		}

		if (!m_Enabled) {
			throw new JposException(JposConst.JPOS_E_DISABLED);
		}
	}

	/**
	 * Counterpart of setEnable: unregisters the service, stops the workers and closes the port.
	 */
	void setDisable() {
		po.delcr(this);
		po.stopAll(2);
		po.close(2);

	}

	/**
	 * Disables first, which closes the port, and then clears the claim; calling it while unclaimed
	 * throws ILLEGAL.
	 */
	public void release() throws JposException {
		if (d_f)
			System.err.println(" CrService --- in release : " + new Date());

		if (!m_Claimed) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}
		setDeviceEnabled(false);
		m_Claimed = false;
		if (d_f)
			System.err.println(" CrService --- released! ");
	}

	public void directIO(int command, int[] data, Object object)
			throws JposException {
		if (d_f)
			System.err.println(" CrService --- in directIO : " + command + ", " + this);
	}

	/**
	 * Writes a fixed three-byte request, waits 100 ms and reads one reply byte. If the port was
	 * not already held, it is held for the exchange and let go afterward, so a hold the caller set
	 * stays as it was.
	 */
	boolean isCrOpen() {
		byte[] b = { 0x10, 0x4, 0x01 };
		// The buffer starts as zero, so a reply byte that is never written counts as bit clear.
		byte[] bs = new byte[1];
		int hold = 0;
		if (d_f)
			System.err.println(" CrService --- in isCrOpen, dt=" + new Date());

		if (d_f)
			System.err.println(" CrService --- crOpen1=" + m_crOpen);

		hold = po.getHold();
		if (hold == 0)
			po.setHold(true);

		po.wComm(b, 100, 0);
		waitx(100);
		po.rComm(bs);

		// bit 0x4 of the status reply is the drawer sensor level
		if ((bs[0]&0x4) == 0x4)
			if(drawerOpenState == 0)
				m_crOpen = false;
			else
				m_crOpen = true;

		// Exactly one of the two tests matches, so m_crOpen is always assigned. With
		// drawerOpenState 0 (Low), bit set means closed and bit clear means open; with 1 (High)
		// the meanings swap.
		if ((bs[0]&0x4) != 0x4)
			if(drawerOpenState == 1)
				m_crOpen = false;
			else
				m_crOpen = true;
		
		if (hold == 0)
			po.setHold(false);

		if (d_f)
			System.err.println(" CrService --- crOpen2=" + m_crOpen);

		return m_crOpen;

	}

	public boolean getCapStatus() throws JposException {
		if (d_f)
			System.err.println(" CrService --- in getCapStatus: " + new Date());
		return true;
	}

	public boolean getDrawerOpened() throws JposException {
		if (d_f)
			System.err.println(" CrService --- in getDrawerOpened, "
					+ new Date());
		if (!m_Opened)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (!m_Claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);

		// Queries the device on every call rather than returning the cached m_crOpen, and does not
		// require the device to be enabled.
		return isCrOpen();
	}

	public void openDrawer() throws JposException {
		int rc = 0;

		if (d_f)
			System.err.println(" CrService --- in openDrawer: opcode="+
					ByteUtils.bytesToHexString(cmd_openDrawer) + 
					", dt=" + new Date());
		if (!m_Opened)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (!m_Claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);

		// The write timeout scales with the off time, so pulseOffTime 100 gives 1000. Any nonzero
		// result is reported as a timeout.
		rc = po.wComm(cmd_openDrawer, pulseOffTime*10, 0);

		if (d_f)
			System.err.println(" CrService --- wComm=" + rc + ", dt="
					+ new Date());
		if (rc != 0) {
			throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);
		}

	}

	/**
	 * Polls the sensor until the drawer reads closed. Each pass takes at least the 100 ms inside
	 * isCrOpen plus beepDelay, and once more than beepTimeout ms have passed, every pass sounds
	 * the system beep. There is no overall time limit.
	 */
	public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay)
			throws JposException {

		long tm1 = 0, tm2 = 0;
		if (d_f)
			System.err.println(" CrService --- in wfdc, tmo=" + beepTimeout + ", dt="
					+ new Date());
		if (!m_Opened)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (!m_Claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);

		tm1 = System.currentTimeMillis();
		while (isCrOpen()) {
			tm2 = System.currentTimeMillis();
			if (tm2 - tm1 > beepTimeout)
				Toolkit.getDefaultToolkit().beep();
			waitx(beepDelay);
		}

		if (d_f)
			System.err.println(" CrService --- out wfdc, tm1=" + tm1
					+ ", tm2=" + tm2);

	}
	/* CR methods for JPOS 1.14 */
	public void addStatusUpdateListener(StatusUpdateListener listener) {
		if (d_f) {
			System.err.println(" CrService --- in addStatusUpdateListener at "
					+ new Date());
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener listener) {
		if (d_f) {
			System.err
					.println(" CrService --- in rmvStatusUpdateListener at "
							+ new Date());
		}

	}

	/**
	 * This and the following members report the power, statistics and firmware features as
	 * unsupported, returning zero or false, and otherwise only log.
	 */
	public int getCapPowerReporting() throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in getCapPowerReporting, dt="
					+ new Date());
		}
		return 0;
	}

	public int getPowerNotify() throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in getPowerNotify: "
					+ new Date());
		}
		return 0;
	}

	public void setPowerNotify(int notify) throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in setPowerNotify, dt="
					+ new Date());
		}
	}

	public int getPowerState() throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in getPowerState: "
					+ new Date());
		}
		return 0;
	}

	public boolean getCapStatusMultiDrawerDetect() throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in getCapMultiDrawer: "
					+ new Date());
		}
		return false;
	}

	public boolean getCapStatisticsReporting() throws JposException {
		if (d_f) {
			System.err
					.println(" CrService --- in getCapStatisticsReporting: "
							+ new Date());
		}
		return false;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in getCapUpdateStatistics: "
					+ new Date());
		}
		return false;
	}

	public void resetStatistics(String statisticsBuffer)
			throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in resetStatistics: "
					+ new Date());
		}
	}

	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in retrieveStatistics: "
					+ new Date());
		}
	}

	public void updateStatistics(String statisticsBuffer)
			throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in updateStatistics: "
					+ new Date());
		}
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		if (d_f) {
			System.err
					.println(" CrService --- in getCapCompareFirmwareVersion: "
							+ new Date());
		}
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in getCapUpdateFirmware: "
					+ new Date());
		}
		return false;
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in compareFirmwareVersion: "
					+ new Date());
		}
	}

	public void updateFirmware(String firmwareFileName) throws JposException {
		if (d_f) {
			System.err.println(" CrService --- in updateFirmware: "
					+ new Date());
		}
	}

}
