package com.rallelia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PortObjTest {

	@Test
	public void findPortListsSerialPortsAndTheLibraryNamesItsVersion() {
		for (String port : PortObj.findPort())
			assertTrue(port, port.startsWith("/dev/"));
		assertFalse(new PortObj().getLibVersion().isEmpty());
	}
}
