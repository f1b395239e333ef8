/*
 * Checks Factory.createInstance. It builds the class named by the entry's serviceClass property,
 * and the built service keeps that very entry and factory. The factory keeps the logical name of
 * its latest call. An entry without serviceClass, or one naming a class that is not a
 * DeviceService, ends in error code 104.
 */
package com.rallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jpos.JposException;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

public class FactoryTest {

	/**
	 * Every entry gets deviceBus RS232; a null serviceClass leaves that property out, which is how
	 * the first 104 case is built.
	 */
	static SimpleEntry entry(String serviceClass) {
		SimpleEntry e = new SimpleEntry();
		if (serviceClass != null)
			e.addProperty("serviceClass", serviceClass);
		e.addProperty("deviceBus", "RS232");
		return e;
	}

	@Test
	public void createsTheServiceClassOfTheEntryAndHandsItTheEntry() throws Exception {
		Factory f = new Factory();
		SimpleEntry ld = entry("com.rallelia.LdService");
		SimpleEntry cr = entry("com.rallelia.CrService");

		Object lds = f.createInstance("LineDisplay", ld);
		assertTrue(lds instanceof LdService);
		assertSame(ld, ((DeviceService) lds).getJposEntry());
		assertSame(f, ((DeviceService) lds).getft());

		Object crs = f.createInstance("CashDrawer", cr);
		assertTrue(crs instanceof CrService);
		assertSame(cr, ((DeviceService) crs).getJposEntry());
		// The factory was last called for the drawer, so it now holds "CashDrawer" and no longer
		// "LineDisplay".
		assertEquals("CashDrawer", f.logicalName);
	}

	@Test
	public void entryWithoutServiceClassEndsIn104() {
		try {
			new Factory().createInstance("LineDisplay", entry(null));
			fail();
		} catch (JposException e) {
			assertEquals(104, e.getErrorCode());
		}
	}

	@Test
	public void serviceClassThatIsNoDeviceServiceEndsIn104() {
		try {
			new Factory().createInstance("LineDisplay", entry("java.lang.String"));
			fail();
		} catch (JposException e) {
			assertEquals(104, e.getErrorCode());
		}
	}
}
