package com.rallelia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import jpos.JposConst;
import jpos.config.simple.SimpleEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** claim on a socat pty whose far end never answers the genuine-device check. */
public class ClaimTest {

	static Process socat;
	static File port;

	@BeforeClass
	public static void linkPtyPair() throws Exception {
		File dir = Files.createTempDirectory("claim").toFile();
		port = new File(dir, "service");
		// Two raw ptys are linked: the service opens "service", and nothing ever reads or answers
		// on "device", so the genuine-device check cannot pass.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"pty,raw,echo=0,link=" + new File(dir, "device")).inheritIO().start();
		// Waits up to 5 s (50 × 100 ms) for socat to create the link; the tests go on even if it
		// never appears.
		for (int i = 0; i < 50 && !port.exists(); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void unlink() {
		socat.destroy();
	}

	static DeviceService opened(String serviceClass, String portName) throws Exception {
		SimpleEntry e = FactoryTest.entry(serviceClass);
		e.addProperty("portName", portName);
		DeviceService s = (DeviceService) new Factory().createInstance("claim", e);
		s.open("claim", new Events());
		return s;
	}

	static void claimEndsIn(int code, DeviceService s) throws Exception {
		// The claim must throw with exactly this code and leave the service unclaimed.
		LdServiceTest.endsIn(code, () -> s.claim(1000));
		assertFalse(s.getClaimed());
	}

	@Test
	public void refusedCheckEndsIn1005ForBothDevices() throws Exception {
		claimEndsIn(ErrorCodeExtended.UPOS_EX_UNKNOWN_DEVICE, opened("com.rallelia.LdService", port.getPath()));
		claimEndsIn(ErrorCodeExtended.UPOS_EX_UNKNOWN_DEVICE, opened("com.rallelia.CrService", port.getPath()));
	}

	@Test
	public void portThatDoesNotExistEndsIn1001() throws Exception {
		claimEndsIn(ErrorCodeExtended.UPOS_EX_PORTOPENFAILED, opened("com.rallelia.LdService", "/tmp/no-such-port"));
	}

	@Test
	public void waitingForeverKeepsPollingTheCheckForBothDevices() throws Exception {
		for (DeviceService s : new DeviceService[] { opened("com.rallelia.LdService", port.getPath()),
				opened("com.rallelia.CrService", port.getPath()) }) {
			Thread claim = new Thread(() -> {
				try {
					// The exception is ignored: only whether the thread ends matters.
					s.claim(JposConst.JPOS_FOREVER);
				} catch (Exception e) {
				}
			});
			claim.start();
			// After 1.5 s a claim with JPOS_FOREVER must still be polling.
			claim.join(1500);
			assertTrue(claim.isAlive());
			// the poll only ends on a passed check: take its PortObj away, then free the port
			PortObj po;
			if (s instanceof LdService) {
				po = ((LdService) s).po;
				((LdService) s).po = null;
			} else {
				po = ((CrService) s).po;
				((CrService) s).po = null;
			}
			claim.join(5000);
			assertFalse(claim.isAlive());
			// The taken PortObj is still open, so it is closed here.
			po.close(1);
			assertFalse(s.getClaimed());
		}
	}
}
