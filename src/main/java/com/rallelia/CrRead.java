/*
 * Runs a background thread that polls one serial port for single status bytes and turns changes in
 * the cash drawer's open state into JavaPOS status update events on the attached service. The
 * constructor starts the thread at once. run calls po.start(1), loops about every 100 ms until
 * PortObj.stop_r for this port is set, then calls po.stop(1). Static PortObj arrays indexed by
 * pNum share stop, hold and stream state with other code. Debug output to standard error appears
 * only when a file named jpos.log exists in the working directory.
 */
package com.rallelia;

import java.io.File;
import java.util.Date;

import jpos.CashDrawerConst;
import jpos.events.StatusUpdateEvent;

public class CrRead implements Runnable {
  volatile boolean cr_f;
  volatile CrService crso;
  /**
   * Last open state reported, so fireSUE fires an event only when the state changes.
   */
  boolean opnFired_f;
  PortObj po;
  Thread rThread;
  boolean d_f;
  int pNum;

  public CrRead() {
    File dlog = new File("jpos.log");
    if (dlog.exists() && dlog.isFile())
      d_f = true; 
    if (d_f)
      System.err.println(" CrRead --- cntr (don't use this one) "); 
  }

  public CrRead(PortObj pObj, CrService crsv) {
    this.d_f = false;
    File dlog = new File("jpos.log");
    if (dlog.exists() && dlog.isFile())
      this.d_f = true; 
    this.po = pObj;
    this.crso = crsv;
    if (crsv != null)
      this.cr_f = true; 
    // Seeds the last-reported state from the service, so the first status byte fires nothing if it
    // agrees.
    this.opnFired_f = crsv != null && crsv.m_crOpen;
    this.pNum = this.po.pNum;
    ThreadGroup tg = Thread.currentThread().getThreadGroup();
    if (this.d_f)
      System.err.println(" CrRead --- in CrRead, group: " + tg.getName()); 
    if (this.d_f)
      System.err.println(" CrRead --- in CrRead, pnum=" + this.pNum); 
    // Every field must be set before this point, because run may start using them immediately.
    this.rThread = new Thread(this);
    this.rThread.start();
  }

  boolean isInUse() {
    if (this.cr_f)
      return true; 
    return false;
  }

  void setsvo(CrService crsv) {
    if (crsv != null) {
      this.crso = crsv;
      this.cr_f = true;
    } 
  }

  /**
   * With gsn_f true, cr_f stays true only if any of this port's 64 crsos slots still holds a
   * service. In every case the call then waits 200 ms.
   */
  void clrsvo(boolean gsn_f) {
    if (gsn_f) {
      this.cr_f = false;
      for (int i = 0; i < 64; i++) {
        if (PortObj.crsos[this.pNum][i] != null) {
          this.cr_f = true;
          break;
        } 
      } 
    } 
    DeviceService.waitx(200);
  }

  /**
   * Fires open or closed on every call, whether or not the state changed. It does not touch
   * opnFired_f, so the next fireSUE still compares against the older value.
   */
  void fireBRO(boolean opn_f) {
    if (this.d_f)
      System.err.println(" ---> in fireBRO: " + opn_f + ", " + this.cr_f + ", " + this.crso); 
    if (this.cr_f && this.crso != null) {
      if (opn_f) {
        this.crso.m_crOpen = true;
        this.crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(this.crso.ecb
              .getEventSource(), CashDrawerConst.CASH_SUE_DRAWEROPEN));
      } else {
        this.crso.m_crOpen = false;
        this.crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(this.crso.ecb
              .getEventSource(), CashDrawerConst.CASH_SUE_DRAWERCLOSED));
      } 
    } else {
      return;
    } 
  }

  void fireSUE(byte[] buf) {
    if (this.d_f)
      System.err.println(" CrRead ---> in fireSUEx: " + this.cr_f + ", " + this.crso); 
    boolean opnOld_f = this.opnFired_f;
    // Bit 0x4 of the status byte is read through drawerOpenState, which sets the polarity. For
    // example, byte 0x04 with drawerOpenState 1 means open, and byte 0x00 with drawerOpenState 1
    // means closed.
    if (this.cr_f && this.crso != null && (buf[0] & 0x4) == 4) {
      if (this.crso.drawerOpenState == 0) {
        this.crso.m_crOpen = false;
      } else {
        this.crso.m_crOpen = true;
      } 
    } else if (this.cr_f && this.crso != null && (buf[0] & 0x4) != 4) {
      if (this.crso.drawerOpenState == 1) {
        this.crso.m_crOpen = false;
      } else {
        this.crso.m_crOpen = true;
      } 
    } 
    this.opnFired_f = this.crso.m_crOpen;
    if (this.opnFired_f != opnOld_f)
      this.crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(this.crso.ecb
            .getEventSource(), this.opnFired_f ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED)); 
  }

  @Override
  public void run() {
    byte[] buf = new byte[1];
    if (this.d_f) {
      System.err.println(" CrRead --- in run, pnum=" + this.pNum + ", stop_r=" + PortObj.stop_r[this.pNum] + ", dt=" + new Date());
      if (this.crso != null)
        System.err.println(" cr opcodelen=" + this.crso.cmd_openDrawer.length); 
      System.err.println(" CrRead --- cr_f=" + this.cr_f);
      System.err.println(" CrRead --- crso=" + this.crso);
      System.err.println(" CrRead --- gsn_f=" + PortObj.gsn_f + ", gsn_g=" + PortObj.gsn_g);
    } 
    this.po.start(1);
    while (!PortObj.stop_r[this.pNum]) {
      if (this.d_f)
        System.err.println(" CrRead --- hold_f=" + PortObj.hold_f[this.pNum] + ", gsn_g=" + PortObj.gsn_g); 
      // While a hold is requested, setting 2 tells the holder the reader is idle, and no bytes are
      // read.
      if (PortObj.hold_f[this.pNum] != 0) {
        PortObj.hold_f[this.pNum] = 2;
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {}
        continue;
      } 
      int stsnum = 0;
      try {
        Thread.sleep(100L);
        // gsn_g stays true only during the extra 100 ms pause granted while gsn_f is set.
        PortObj.gsn_g = false;
        if (this.d_f)
          System.err.println(" CrRead --- stop_r=" + PortObj.stop_r[this.pNum] + ", gsn_f=" + PortObj.gsn_f); 
        if (!PortObj.stop_r[this.pNum] && PortObj.gsn_f) {
          PortObj.gsn_g = true;
          Thread.sleep(100L);
        } 
        // Reads only when bytes are available, so read never blocks the loop. The lock is on the
        // stream shared for this port.
        if (this.cr_f && PortObj.inputStream[this.pNum].available() > 0)
          synchronized (PortObj.inputStream[this.pNum]) {
            stsnum = PortObj.inputStream[this.pNum].read(buf);
          }  
        if (this.d_f)
          System.err.println(" CrRead --- buf=" + ByteUtils.bytesToHexString(buf) + ", dt=" + new Date()); 
        if (stsnum >= 1) {
          if (this.d_f)
            System.err.println(" CrRead --- buf=" + ByteUtils.bytesToHexString(buf) + ", dt=" + new Date()); 
          if (this.cr_f) {
            // While the service is frozen, the byte is held and its event delayed rather than
            // dropped. A stop request still ends the wait.
            while (this.cr_f && this.crso != null && this.crso.m_Freezed && !PortObj.stop_r[this.pNum])
              Thread.sleep(100L);
            fireSUE(buf);
          } 
        } 
      } catch (Exception ex) {
        StackTraceElement[] estr = ex.getStackTrace();
        // Logs the first two stack frames, and the loop continues afterwards.
        System.err.println(" CrRead --- CrRead run error! " + this.pNum + ": " + ex + "\n " + estr[0] + " " + estr[1]);
      } 
    } 
    if (this.d_f)
      System.err.println(" CrRead --- CrRead closing... " + this.pNum); 
    this.po.stop(1);
    if (this.d_f)
      System.err.println(" CrRead --- CrRead closed! " + this.pNum + ", dt=" + new Date()); 
  }
}
