/*
 * Does the host's part for a service of this project: finds the logical name through the
 * JavaPOS config loader (jpos/res/jpos.properties beside this file points it at jpos.xml),
 * takes the events as the device control would, and drives the service as a POS application.
 *
 * usage: java PosExample.java LineDisplay [text for row 1] [text for row 2]
 *        java PosExample.java CashDrawer
 * example/run.sh starts it against the stand-ins.
 */
import java.lang.reflect.Proxy;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.CashDrawerService114;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService114;

/**
 * Acts as both the POS application and the event receiver for one JavaPOS service. main resolves
 * the logical name through the loader, connects, and opens the service with a new instance of this
 * class as its callbacks. It then claims, enables, runs the device-specific calls, and releases,
 * in that order. A JposException from any of those steps is printed and the rest are skipped, but
 * close and disconnect still run. Each event callback prints one field of the event it receives.
 */
public class PosExample implements EventCallbacks {
    /**
     * A dynamic proxy stands in for the control: toString returns the logical name, and every
     * other method returns null.
     */
    final BaseControl control;

    PosExample(String name) {
        control = (BaseControl) Proxy.newProxyInstance(BaseControl.class.getClassLoader(),
                new Class<?>[] {BaseControl.class},
                (proxy, method, args) -> method.getName().equals("toString") ? name : null);
    }

    public static void main(String[] args) throws Exception {
        // The logical name is required; running with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        String name = args[0];
        JposServiceConnection connection = JposServiceLoader.findService(name);
        connection.connect();
        BaseService service = (BaseService) connection.getService();
        System.out.println(name + ": " + service.getClass().getName());
        try {
            step("open");
            // open must come first, and it also registers this new instance as the service's event
            // callbacks.
            service.open(name, new PosExample(name));
            System.out.println("  " + service.getDeviceServiceDescription());
            step("claim(1000)");
            service.claim(1000);
            step("setDeviceEnabled(true)");
            service.setDeviceEnabled(true);
            if (service instanceof LineDisplayService114) {
                LineDisplayService114 display = (LineDisplayService114) service;
                step("clearText");
                display.clearText();
                // Argument n goes to display row n-1 at column 0. For example, "LineDisplay Hi
                // There" writes Hi to row 0 and There to row 1.
                for (int row = 1; row < args.length; row++) {
                    step("displayTextAt(" + (row - 1) + ", 0, \"" + args[row] + "\")");
                    display.displayTextAt(row - 1, 0, args[row], 0);
                }
            } else if (service instanceof CashDrawerService114) {
                CashDrawerService114 drawer = (CashDrawerService114) service;
                step("openDrawer");
                drawer.openDrawer();
                step("getDrawerOpened: " + drawer.getDrawerOpened());
                step("waitForDrawerClose");
                // Blocks until the service reports the drawer closed; the four numbers are the
                // beep arguments this call takes.
                drawer.waitForDrawerClose(10000, 800, 200, 500);
                step("getDrawerOpened: " + drawer.getDrawerOpened());
            }
            step("release");
            service.release();
        } catch (JposException e) {
            System.out.println("  JposException " + e.getErrorCode() + " (extended "
                    + e.getErrorCodeExtended() + "): " + e.getMessage());
        }
        step("close");
        service.close();
        connection.disconnect();
        // Ends the JVM even if other threads are still running.
        System.exit(0);
    }

    static void step(String what) {
        System.out.println("- " + what);
    }

    public void fireStatusUpdateEvent(StatusUpdateEvent e) {
        System.out.println("  StatusUpdateEvent: " + e.getStatus());
    }

    public void fireDataEvent(DataEvent e) {
        System.out.println("  DataEvent: " + e.getStatus());
    }

    public void fireDirectIOEvent(DirectIOEvent e) {
        System.out.println("  DirectIOEvent: " + e.getEventNumber());
    }

    public void fireErrorEvent(ErrorEvent e) {
        System.out.println("  ErrorEvent: " + e.getErrorCode());
    }

    public void fireOutputCompleteEvent(OutputCompleteEvent e) {
        System.out.println("  OutputCompleteEvent: " + e.getOutputID());
    }

    /**
     * Returns the proxy, so printing the event source shows the logical name.
     */
    public BaseControl getEventSource() {
        return control;
    }
}
