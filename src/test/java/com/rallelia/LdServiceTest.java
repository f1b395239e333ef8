package com.rallelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import jpos.JposException;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

import com.JposEntryConstLineDisplay;

/** LdService behind the genuine-device check: the bytes it writes, each send prefixed by ESC = 2. */
public class LdServiceTest {

	final FakeDevice device = new FakeDevice();

	static SimpleEntry entry(String country) {
		SimpleEntry e = FactoryTest.entry("com.rallelia.LdService");
		e.addProperty("portName", "COM3");
		if (country != null)
			e.addProperty("Country", country);
		return e;
	}

	LdService opened(String name, SimpleEntry entry) throws JposException {
		LdService s = (LdService) new Factory().createInstance(name, entry);
		s.open(name, new Events());
		return s;
	}

	/** Opened, claimed past the check, enabled; what was written so far is dropped. */
	LdService enabled(String country) throws JposException {
		LdService s = opened("LineDisplay", entry(country));
		device.claim(s);
		s.setDeviceEnabled(true);
		device.take();
		return s;
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	static byte[] sends(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.writeBytes(b(0x1B, 0x3D, 0x02));
			o.writeBytes(p);
		}
		return o.toByteArray();
	}

	/** What displayText writes: language, blink, cursor off, position, text. */
	static byte[] text(int table, int country, int blink, int col, int row, byte[] data) {
		return sends(b(0x1B, 0x74, table, 0x1B, 0x52, country), b(0x1F, 0x45, blink), b(0x1F, 0x43, 0x00),
				b(0x1F, 0x24, col, row), data);
	}

	static void endsIn(int code, Op op) throws Exception {
		try {
			op.run();
			fail();
		} catch (JposException e) {
			assertEquals(code, e.getErrorCode());
		}
	}

	interface Op {
		void run() throws Exception;
	}

	@Test
	public void displayTextWritesPositionAndTextAndAdvancesTheCursorWithWrap() throws Exception {
		LdService s = enabled(null);
		s.displayTextAt(1, 18, "Hello", 0);
		assertArrayEquals(text(0x00, 0x00, 0x00, 19, 2, b('H', 'e', 'l', 'l', 'o')), device.take());
		assertEquals(0, s.getCursorRow());
		assertEquals(3, s.getCursorColumn());

		s.displayText("ab", 0);
		assertArrayEquals(text(0x00, 0x00, 0x00, 4, 1, b('a', 'b')), device.take());
		assertEquals(5, s.getCursorColumn());

		s.displayText("", 0);
		assertArrayEquals(sends(b(0x1B, 0x74, 0x00, 0x1B, 0x52, 0x00)), device.take());

		s.setDeviceEnabled(false);
		endsIn(105, () -> s.displayText("x", 0));
	}

	@Test
	public void clearTextClearsAndHomesTheCursor() throws Exception {
		LdService s = enabled(null);
		s.displayTextAt(1, 5, "x", 0);
		device.take();
		s.clearText();
		assertArrayEquals(sends(b(0x0C)), device.take());
		assertEquals(0, s.getCursorRow());
		assertEquals(0, s.getCursorColumn());
	}

	@Test
	public void characterSetSelectsCodeTableAndEncoding() throws Exception {
		LdService s = enabled(null);
		s.setCharacterSet(1252);
		assertEquals(1252, s.getCharacterSet());
		s.displayText("é", 0);
		assertArrayEquals(text(0x10, 0x00, 0x00, 1, 1, b(0xE9)), device.take());

		s.setCharacterSet(866);
		s.setCharacterSet(1252);
		s.displayTextAt(0, 0, "é", 0);
		assertArrayEquals(text(0x10, 0x00, 0x00, 1, 1, b(0xE9)), device.take());

		s.setCharacterSet(1234);
		assertEquals(437, s.getCharacterSet());
		s.displayTextAt(0, 0, "é", 0);
		assertArrayEquals(text(0x00, 0x00, 0x00, 1, 1, b(0x82)), device.take());
	}

	@Test
	public void russiaSelectsPc866AndCharsetMapBytes() throws Exception {
		LdService s = enabled("Russia");
		assertEquals(866, s.getCharacterSet());
		s.displayText("Привет", 0);
		assertArrayEquals(text(0x0F, 0x0C, 0x00, 1, 1, b(0x8F, 0xE0, 0xA8, 0xA2, 0xA5, 0xE2)), device.take());
	}

	@Test
	public void japanSendsTheTwoBytesOfEachWideCharacter() throws Exception {
		LdService s = enabled("Japan");
		assertEquals(932, s.getCharacterSet());
		s.displayText("ア1", 0);
		assertArrayEquals(text(0x01, 0x08, 0x00, 1, 1, b(0x30, 0xA2, '1')), device.take());
		assertEquals(3, s.getCursorColumn());
	}

	@Test
	public void brightnessLevelsAndBlink() throws Exception {
		LdService s = enabled(null);
		int[][] levels = { { 1, 1 }, { 30, 2 }, { 60, 3 }, { 100, 4 } };
		for (int[] l : levels) {
			s.setDeviceBrightness(l[0]);
			assertArrayEquals(sends(b(0x1F, 0x43, l[1])), device.take());
		}

		s.setBlinkRate(10);
		s.displayTextAt(0, 0, "x", 1);
		assertArrayEquals(text(0x00, 0x00, 0x0A, 1, 1, b('x')), device.take());

		s.setDeviceBrightness(0);
		s.displayTextAt(0, 0, "x", 1);
		assertArrayEquals(sends(b(0x1B, 0x74, 0x00, 0x1B, 0x52, 0x00), b(0x1F, 0x43, 0x00), b(0x1F, 0x24, 1, 1),
				b('x')), device.take());

		endsIn(106, () -> s.setBlinkRate(-1));
		assertEquals(10, s.getBlinkRate());
	}

	@Test
	public void checkHealthWritesTheHealthTextAndLogicalName() throws Exception {
		LdService s = opened("Front", entry(null));
		device.claim(s);
		endsIn(105, () -> s.checkHealth(1));
		s.setDeviceEnabled(true);
		device.take();
		s.checkHealth(1);
		String written = new String(device.take(), StandardCharsets.ISO_8859_1);
		assertTrue(written.contains("\u001f$\u0001\u0001\u001b=\u0002Execute HCheck!!"));
		assertTrue(written.contains("\u001f$\u0001\u0002\u001b=\u0002LName=Front"));
		assertEquals("Execute HCheck: Complete", s.getCheckHealthText());
	}

	@Test
	public void openReadsTheEntryAndNeedsDeviceBusAndPortName() throws Exception {
		SimpleEntry e = entry(null);
		e.addProperty("baudRate", "19200");
		LdService s = opened("LineDisplay", e);
		assertEquals("COM3", s.m_port);
		assertEquals("19200", s.m_baud);
		assertEquals(ResourceBundle.getBundle("com.rallelia.pos.PosRes").getString("DEVICE_SERVICE_DESCRIPTION_KEY"),
				s.getDeviceServiceDescription());

		SimpleEntry noBus = entry(null);
		noBus.removeProperty("deviceBus");
		endsIn(111, () -> opened("LineDisplay", noBus));

		SimpleEntry noPort = entry(null);
		noPort.removeProperty("portName");
		endsIn(111, () -> opened("LineDisplay", noPort));
	}

	@Test
	public void releaseThenClose() throws Exception {
		LdService s = enabled(null);
		PortObj po = s.po;
		s.release();
		assertFalse(po.m_open);
		assertFalse(s.getClaimed());
		assertFalse(s.getDeviceEnabled());
		endsIn(106, () -> s.release());
		s.close();
		endsIn(101, () -> s.claim(1000));
	}

	@Test
	public void entryFromTheConstantsDefaultsOpensAndIsRead() throws Exception {
		SimpleEntry e = FactoryTest.entry(JposEntryConstLineDisplay.getServiceClassDefaultPropValue());
		e.addProperty("portName", "COM3");
		e.addProperty(JposEntryConstLineDisplay.getCountryPropName(),
				JposEntryConstLineDisplay.getCountryDefaultPropValue());
		e.addProperty(JposEntryConstLineDisplay.getSleepPropName(),
				JposEntryConstLineDisplay.getSleepDefaultPropValue());
		e.addProperty(JposEntryConstLineDisplay.getPhysicaldevicenamePropName(),
				JposEntryConstLineDisplay.getPhysicaldevicenameDefaultPropValue());
		e.addProperty(JposEntryConstLineDisplay.getPhysicaldevicedescPropName(),
				JposEntryConstLineDisplay.getPhysicaldevicedescriptionDefaultPropValue());
		LdService s = opened(JposEntryConstLineDisplay.getLogicalNameDefaultPropValue(), e);
		assertEquals("U.S.A", s.m_country);
		assertEquals(437, s.getCharacterSet());
		assertEquals(800, s.m_sleep);
		assertEquals("LineDisplay", s.getPhysicalDeviceName());
		assertEquals("JavaPOS LineDisplay", s.getPhysicalDeviceDescription());
	}
}
