/*
 * Runs a background thread for one port that writes the drawer status request about every 100 ms
 * while a cash drawer service is attached. The thread starts in the two-argument constructor and
 * runs until the port's stop flag for this port number is set. While the port's hold flag is
 * nonzero, it skips writes and acknowledges the hold. setsvo and clrsvo attach and detach the
 * service through the shared cr_f flag.
 */
package com.rallelia;

import java.io.File;
import java.util.Date;

public class CrWrite implements Runnable {

    /**
     * Set while a service is attached; volatile because setsvo and clrsvo change it from other
     * threads while run reads it.
     */
    volatile boolean cr_f;
    
    volatile CrService crso;
    PortObj po;
    Thread wThread;
    boolean d_f;
    String ss;
    int pNum;
    byte cmd_readState[] = new byte[] {0x10, 0x04, 0x01};

    boolean isInUse() {
        if (cr_f) return true;
        else return false;
    }

    void setsvo(CrService crs) {
        if (crs != null) {
            crso = crs;
            cr_f = true;
        }
    }

    /**
     * Clears the flag only when sync is true, then always waits 200 ms, longer than one 100 ms
     * pass of the loop.
     */
    void clrsvo(boolean sync) {

        if (sync)
            cr_f = false;

        DeviceService.waitx(200);
    }

    public CrWrite() {
        File jlog = new File("jpos.log");
        if (jlog.exists() && jlog.isFile()) d_f = true;
        if (d_f) {
            System.err.println(" CrWrite --- in CrWrite cntr (don't use this one) ");
        }

    }

    /**
     * Logging is on when a jpos.log file exists in the working directory. The thread starts last,
     * after every field has been assigned.
     */
    public CrWrite(PortObj po, CrService svo) {
        File jlog = new File("jpos.log");
        if (jlog.exists() && jlog.isFile()) d_f = true;
        this.po = po;
        crso = svo;

        if (svo != null) cr_f = true;
        pNum = po.pNum;

        ThreadGroup tg = Thread.currentThread().getThreadGroup();

        if (d_f) {
            System.err.println(" CrWrite --- in CrWrite, group " +
                               tg.getName());
        }

        if (d_f) {
            System.err.println(" CrWrite --- in CrWrite, pnum=" + pNum +
                               ", crso=" + svo);
        }
        wThread = new Thread(this);
        wThread.start();
    }


    public void run() {

        int rc = 0;

        if (d_f) {
            System.err.println(" CrWrite --- in run, crso=" + crso);
        }

        po.start(2);

        try {
            while (!po.stop_w[pNum]) {
                // Writing 2 signals to whoever set the hold that the loop has seen it and stopped
                // writing. The loop then idles in 100 ms steps until the flag returns to zero.
                if (po.hold_f[pNum] != 0) {
                    po.hold_f[pNum] = 2; // hold flag has been recognized
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    continue;
                }
                Thread.sleep(100);
                if (cr_f && crso != null) {
                    if (cr_f)
                        rc = po.wComm(cmd_readState, 100, 0);
                } else {
                    Thread.sleep(20);
                }
                if (d_f) {
                    System.err.println(" CrWrite --- next idx=" + ss +
                                       ", dt=" + new Date());
                }
            }
        } catch (Exception e) {
            System.err.println(" CrWrite --- CrWrite running error! " + e);
        }
        // Pairs with po.start(2); an exception inside the loop ends it but still reaches this
        // stop.
        po.stop(2);
        if (d_f) {
            System.err.println(" CrWrite --- CrWrite closed! ");
        }
    }
}
