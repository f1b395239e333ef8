/*
 * Resolves logical names through the JavaPOS service loader, which reads the configuration it
 * finds on the classpath. It checks that each name yields the matching service class and that the
 * service holds an entry with the configured property values. It also checks that the factory that
 * built the service kept the logical name.
 */
package com.rallelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jpos.config.JposEntry;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;

import org.junit.Test;

public class JclTest {

	/**
	 * The cast assumes that the configured factory builds DeviceService instances; a service of
	 * any other type fails here with a ClassCastException.
	 */
	static DeviceService find(String logicalName) throws Exception {
		JposServiceConnection c = JposServiceLoader.findService(logicalName);
		c.connect();
		return (DeviceService) c.getService();
	}

	@Test
	public void shippedJposXmlYieldsBothServicesWithTheirEntries() throws Exception {
		DeviceService ld = find("LineDisplay");
		assertTrue(ld instanceof LdService);
		JposEntry e = ld.getJposEntry();
		assertEquals("com.rallelia.Factory", e.getPropertyValue("serviceInstanceFactoryClass"));
		assertEquals("/tmp/rallelia-LineDisplay", e.getPropertyValue("portName"));
		assertEquals("U.S.A", e.getPropertyValue("Country"));
		assertEquals("LineDisplay", ld.getft().logicalName);

		DeviceService cr = find("CashDrawer");
		assertTrue(cr instanceof CrService);
		e = cr.getJposEntry();
		assertEquals("RS232", e.getPropertyValue("deviceBus"));
		assertEquals("PIN2", e.getPropertyValue("drawerOpenPin"));
		assertEquals("100", e.getPropertyValue("pulseOffTime"));
	}
}
