package com.rallelia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The device's end of a PortObj in the tests: records what the service writes and answers
 * each drawer status request (10 04 01) with the status byte.
 */
class FakeDevice {
	/**
	 * CLOSED has bit 04 set and OPEN has it clear. Under openState High the service reads them the
	 * other way round.
	 */
	static final int CLOSED = 0x16, OPEN = 0x12; // bit 04: drawer sensor

	final ByteArrayOutputStream written = new ByteArrayOutputStream();
	final LinkedBlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
	volatile int status = CLOSED;

	final OutputStream out = new OutputStream() {
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			synchronized (written) {
				written.write(b, off, len);
			}
			// Only a single 3-byte write of exactly 10 04 01 is answered. A request split across
			// writes gets no answer.
			if (len == 3 && b[off] == 0x10 && b[off + 1] == 0x04 && b[off + 2] == 0x01)
				answers.add(status);
		}
	};

	final InputStream in = new InputStream() {
		public int available() {
			// One queued byte per answered request.
			return answers.size();
		}

		public int read() {
			Integer b = answers.poll();
			// An empty queue reads as end of stream (-1).
			return b == null ? -1 : b;
		}
	};

	/**
	 * Does what the service's claim does once the genuine-device check has passed: a PortObj
	 * for the service's port, opened on this device's streams, claimed.
	 */
	PortObj claim(DeviceService s) {
		PortObj po = new PortObj(s instanceof CrService ? (CrService) s : null, s.m_port, s.m_baud);
		po.setwto(1000);
		po.seths(false);
		// The per-port static arrays, indexed by pNum, take these streams instead of serial I/O.
		// m_open is set without opening any port.
		PortObj.outputStream[po.pNum] = out;
		PortObj.inputStream[po.pNum] = in;
		po.m_open = true;
		if (s instanceof LdService) {
			po.setecode(((LdService) s).m_encoding);
			((LdService) s).po = po;
		} else {
			((CrService) s).po = po;
		}
		s.m_Claimed = true;
		return po;
	}

	/** What was written since the last call. */
	byte[] take() {
		// Same lock as out's write, so nothing written concurrently is lost between copy and
		// reset.
		synchronized (written) {
			byte[] b = written.toByteArray();
			written.reset();
			return b;
		}
	}
}
