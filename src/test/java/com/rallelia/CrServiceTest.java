package com.rallelia;

import static com.rallelia.LdServiceTest.b;
import static com.rallelia.LdServiceTest.endsIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import jpos.CashDrawerConst;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

import com.JposEntryConstCashDrawer;

/** CrService behind the genuine-device check, with a FakeDevice answering the status request. */
public class CrServiceTest {

	final FakeDevice device = new FakeDevice();
	final Events events = new Events();

	static SimpleEntry entry(String pin, String state, String on, String off) {
		SimpleEntry e = FactoryTest.entry("com.rallelia.CrService");
		e.addProperty("portName", "COM4");
		e.addProperty(JposEntryConstCashDrawer.getOpenPinPropName(), pin);
		e.addProperty(JposEntryConstCashDrawer.getOpenStatePropName(), state);
		e.addProperty(JposEntryConstCashDrawer.getPulseOnTimePropName(), on);
		e.addProperty(JposEntryConstCashDrawer.getPulseOffTimePropName(), off);
		return e;
	}

	CrService opened(SimpleEntry e) throws Exception {
		CrService s = (CrService) new Factory().createInstance("CashDrawer", e);
		s.open("CashDrawer", events);
		return s;
	}

	CrService claimed(String state) throws Exception {
		CrService s = opened(entry("PIN5", state, "50", "80"));
		device.claim(s);
		return s;
	}

	static void stopped(PortObj po) {
		assertFalse(PortObj.run_r[po.pNum]);
		assertFalse(PortObj.run_w[po.pNum]);
		assertNull(PortObj.tRD[po.pNum]);
		assertFalse(po.m_open);
	}

	@Test
	public void openReadsPinStateAndPulsesIntoTheDrawerKick() throws Exception {
		CrService s = opened(entry("PIN5", "High", "50", "80"));
		assertArrayEquals(b(0x1B, 0x70, 0x01, 0x32, 0x50), s.cmd_openDrawer);
		assertEquals(1, s.drawerOpenState);

		s = opened(entry(JposEntryConstCashDrawer.getOpenPinDefaultPropValue(),
				JposEntryConstCashDrawer.getOpenStateDefaultPropValue(),
				JposEntryConstCashDrawer.getPulseOnTimeDefaultPropValue(),
				JposEntryConstCashDrawer.getPulseOffTimeDefaultPropValue()));
		assertArrayEquals(b(0x1B, 0x70, 0x00, 0x64, 0x64), s.cmd_openDrawer);
		assertEquals(0, s.drawerOpenState);
	}

	/** Enabled, the device reports closed, then open, then closed again. */
	List<Integer> eventsWhileEnabled(String state, int closed, int open) throws Exception {
		events.statuses.clear();
		device.status = closed;
		CrService s = claimed(state);
		s.setDeviceEnabled(true);
		String polls = "";
		for (int i = 0; i < 100 && polls.length() < 9; i++) {
			Thread.sleep(100);
			polls += new String(device.take(), StandardCharsets.ISO_8859_1);
		}
		assertTrue(polls.length() >= 9);
		assertEquals("\u0010\u0004\u0001".repeat(polls.length() / 3), polls);
		assertEquals(0, events.statuses.size());

		device.status = open;
		assertEquals(Arrays.asList(CashDrawerConst.CASH_SUE_DRAWEROPEN), events.await(1));
		Thread.sleep(1000);
		assertEquals(1, events.statuses.size());
		device.status = closed;
		events.await(2);

		s.setDeviceEnabled(false);
		stopped(s.po);
		return events.statuses;
	}

	@Test
	public void enabledPollsTheStatusAndFiresAnEventOnEachChange() throws Exception {
		List<Integer> openThenClosed = Arrays.asList(CashDrawerConst.CASH_SUE_DRAWEROPEN,
				CashDrawerConst.CASH_SUE_DRAWERCLOSED);
		assertEquals(openThenClosed, eventsWhileEnabled("Low", FakeDevice.CLOSED, FakeDevice.OPEN));
		assertEquals(openThenClosed, eventsWhileEnabled("High", FakeDevice.OPEN, FakeDevice.CLOSED));
	}

	@Test
	public void openDrawerWritesTheDrawerKick() throws Exception {
		CrService s = claimed("Low");
		device.take();
		s.openDrawer();
		assertArrayEquals(b(0x1B, 0x70, 0x01, 0x32, 0x50), device.take());
	}

	@Test
	public void getDrawerOpenedAsksTheStatusAndReadsItPerOpenState() throws Exception {
		CrService s = claimed("Low");
		device.status = FakeDevice.CLOSED;
		assertFalse(s.getDrawerOpened());
		assertArrayEquals(b(0x10, 0x04, 0x01), device.take());
		device.status = FakeDevice.OPEN;
		assertTrue(s.getDrawerOpened());

		s = claimed("High");
		device.status = FakeDevice.CLOSED;
		assertTrue(s.getDrawerOpened());
	}

	@Test
	public void waitForDrawerCloseReturnsOnceTheDrawerReportsClosed() throws Exception {
		CrService s = claimed("Low");
		device.status = FakeDevice.OPEN;
		boolean[] closed = new boolean[1];
		new Thread(() -> {
			DeviceService.waitx(1000);
			closed[0] = true;
			device.status = FakeDevice.CLOSED;
		}).start();
		s.waitForDrawerClose(10000, 800, 200, 100);
		assertTrue(closed[0]);
		assertFalse(s.m_crOpen);
	}

	@Test
	public void checkHealthNeedsOpenClaimedEnabled() throws Exception {
		CrService s = (CrService) new Factory().createInstance("CashDrawer", entry("PIN2", "Low", "100", "100"));
		endsIn(101, () -> s.checkHealth(1));
		s.open("CashDrawer", events);
		endsIn(103, () -> s.checkHealth(1));
		device.claim(s);
		endsIn(105, () -> s.checkHealth(1));
	}

	@Test
	public void releaseThenClose() throws Exception {
		CrService s = claimed("Low");
		s.setDeviceEnabled(true);
		assertTrue(s.getDeviceEnabled());
		s.release();
		stopped(s.po);
		assertFalse(s.getClaimed());
		assertFalse(s.getDeviceEnabled());
		endsIn(106, () -> s.release());
		s.close();
		endsIn(101, () -> s.setDeviceEnabled(true));
	}
}
