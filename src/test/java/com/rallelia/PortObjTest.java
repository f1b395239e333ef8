/*
 * Tests three parts of PortObj: its static serial-port listing and library version string, its
 * UTF-8 encoder, and its key-event handling. In that last part, a key release arriving while mr_f
 * is set with two keys buffered clears both of them and sets otm.
 */
package com.rallelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.KeyEvent;

import org.junit.Test;

public class PortObjTest {

	@Test
	public void findPortListsSerialPortsAndTheLibraryNamesItsVersion() {
		for (String port : PortObj.findPort())
			assertTrue(port, port.startsWith("/dev/"));
		assertFalse(new PortObj().getLibVersion().isEmpty());
	}

	@Test
	public void utf8EncodesNonAsciiCharacters() {
		// 'a' stays one byte, é (U+00E9) becomes C3 A9, and € (U+20AC) becomes E2 82 AC.
		assertArrayEquals(LdServiceTest.b('a', 0xC3, 0xA9, 0xE2, 0x82, 0xAC), PortObj.utf8("a\u00e9\u20ac"));
	}

	@Test
	public void slowKeyDuringACardReadResetsTheReadWithOrWithoutTheLog() {
		// The same reset is checked once with dd_f off and once with it on.
		for (boolean log : new boolean[] { false, true }) {
			PortObj po = new PortObj();
			po.dd_f = log;
			po.mr_f = true;
			po.kbuf.append("12");
			po.eventDispatched(new KeyEvent(new Container(), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_3, '3'));
			assertFalse(po.mr_f);
			assertEquals(0, po.kbuf.length());
			assertTrue(po.otm > 0);
		}
	}
}
