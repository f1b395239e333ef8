/*
 * Acts as the EventCallbacks that a test hands to a service's open. Each status update is stored
 * in arrival order in a copy-on-write list, so a service thread can append while the test thread
 * reads. Every other event kind is dropped. The event source is a dynamic BaseControl proxy whose
 * handler answers every call with the string "control".
 */
package com.rallelia;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/** The device control's part in the tests: records the status of each StatusUpdateEvent. */
class Events implements EventCallbacks {
	final List<Integer> statuses = new CopyOnWriteArrayList<>();
	final BaseControl source = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
			new Class<?>[] { BaseControl.class }, (proxy, method, args) -> "control");

	/** Waits up to 10 s for the count of events. */
	List<Integer> await(int count) throws InterruptedException {
		// Stops after the count is reached or after 100 sleeps of 100 ms. The live list is
		// returned even when it is short, so callers still have to check its size.
		for (int i = 0; i < 100 && statuses.size() < count; i++)
			Thread.sleep(100);
		return statuses;
	}

	public void fireStatusUpdateEvent(StatusUpdateEvent e) {
		statuses.add(e.getStatus());
	}

	public void fireDataEvent(DataEvent e) {
	}

	public void fireDirectIOEvent(DirectIOEvent e) {
	}

	public void fireErrorEvent(ErrorEvent e) {
	}

	public void fireOutputCompleteEvent(OutputCompleteEvent e) {
	}

	public BaseControl getEventSource() {
		return source;
	}
}
