/*
 * Drives one serial port through the RXTX gnu.io API on behalf of a device service. The
 * constructor maps the port name to a slot number pNum. open() opens the port at 8N1 with the
 * chosen baud rate and, in mode 1, runs a challenge-response check against the device. startAll()
 * and stopAll() then create and retire the CrRead and CrWrite workers. Per-port state lives in
 * static arrays indexed by pNum, so every instance built on the same port name shares it; this
 * covers the port, streams, workers, run/stop flags, hold flag and attached services. wComm writes
 * bytes or text in paced chunks and rComm reads whatever bytes are already waiting, while the AWT
 * listener swallows key events whenever mr_f or br_f is set.
 */
package com.rallelia;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * eventDispatched is the AWTEventListener callback, so the key handling below only runs once an
 * instance has been registered with the AWT toolkit.
 */
public class PortObj implements AWTEventListener {

    /**
     * Passed as the first argument of Encrypt in checkPavo; the matching Decrypt call there passes
     * the literal 2 instead.
     */
    static final int   CHECK_PAVO_TRUE = 1;
    static final int   CHECK_PAVO_FALSE = 0;
    /**
     * Native methods resolve against the library loaded in the static initialiser below, so none
     * of them can be called until that load has succeeded.
     */
    public native String   GetVersion();

    /**
     * checkPavo encrypts 16 random bytes with Encrypt and expects Decrypt of the device's 32-byte
     * reply to give the same text back.
     */
    public native byte[]   Encrypt(int old, byte[] data);
    public native byte[]   Decrypt(int old, byte[] data);

    /**
     * Debug switch, set by the three-argument constructor only when a regular file named jpos.log
     * exists in the working directory; when true, most steps print to System.err.
     */
    boolean dd_f;

    /** SerialPort类 提供对串行端口的访问 */
    static SerialPort	serialPort[] = new SerialPort[100];
    /** 从串口中读取数据的输入流。 */
    static InputStream	inputStream[] = new InputStream[100];
    /** 向串口中写入数据的输出流。 */
    static OutputStream	outputStream[] = new OutputStream[100];

    /**
     * Up to 64 attached services per port slot, filled by addcr and cleared by delcr; like the
     * arrays above, the first index is pNum, which getPnum keeps in 1..60 or 71..99 and so inside
     * the 100 slots.
     */
    static CrService    crsos[][] = new CrService[100][64];
    /**
     * Reader and writer workers for each port slot; startAll creates them and stopAll drops them
     * once neither reports being in use.
     */
    static CrRead       tRD[] = new CrRead[100];
    static CrWrite      tWT[] = new CrWrite[100];

    /**
     * volatile, so a worker thread sees a change made by setHold without locking; only 0
     * (released) and 2 (held) are stored by this class.
     */
    static volatile int[]  hold_f = new int[100];
    /**
     * run_r and run_w are raised by start and lowered by stop, with wr == 1 choosing the reader.
     * stop_r and stop_w are the requests stopAll raises before it polls run_r and run_w.
     */
    static boolean      run_r[] = new boolean[100];
    static boolean      stop_r[] = new boolean[100];
    static boolean      run_w[] = new boolean[100];
    static boolean      stop_w[] = new boolean[100];
    /**
     * Slots for port names getPnum does not list; the case-insensitive order makes "com21" and
     * "COM21" the same key and so the same slot.
     */
    static Map<String, Integer> otherPorts = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Runs once when the class initialises; if the library cannot be found, the class fails to
        // initialise and no PortObj can be built.
        System.loadLibrary("JposCHJNI");
    }

    /**
     * True only while a wComm call is writing; both wComm overloads clear it again on success and
     * on exception.
     */
    boolean       m_busy;
    /**
     * m_open guards open and close against repeats, and m_start guards startAll and stopAll. m_com
     * is set true by the three-argument constructor and enables every serial-port path.
     */
    boolean       m_open, m_start, m_com;
    /**
     * m_error 0 means usable. open stores a UPOS extended code or 1005 on failure, and rComm and
     * wComm refuse to work while it is non-zero.
     */
    int           m_error, pNum;
    String        m_port, m_baud;
    /**
     * Derived from m_baud in the constructor; only five exact strings are accepted, and anything
     * else, such as "4800", gives 9600.
     */
    int           m_baudrate;

    /**
     * The service handed to the constructor, which startAll passes on to both workers.
     */
    CrService   crso;

    /**
     * kcode is the last key code seen; m_tata is the pause in ms after each written chunk; m_ichto
     * is the largest gap in ms between key releases that keeps a capture going.
     */
    int           kcode, m_tata, m_ichto, m_spwto;
    char          kchar;
    /**
     * Collects typed characters while a capture flag is set.
     */
    StringBuffer  kbuf = new StringBuffer(3072);
    /**
     * While either flag is true, key events are consumed and typed characters are appended to
     * kbuf; eventDispatched clears both on Enter or after a long gap between releases.
     */
    boolean       mr_f, br_f;

    /**
     * Times in ms of the current and the previous key release during a capture; otm starts at 0.
     */
    long          tm, otm;

    /**
     * Static, so one flag pair serves every port: getCheck waits for gsn_g and holds gsn_f true
     * during its exchange, and each three-argument constructor call sets gsn_g true and gsn_f
     * false.
     */
    static boolean gsn_f, gsn_g;
    /**
     * Set when Enter ends a capture, so that the release of that Enter key is also consumed.
     */
    boolean card_finished;
    boolean m_hwhs; /* hardware handshake */

    /**
     * Charset name used to encode String writes; null means the platform default charset.
     */
    String        m_ecode;

    /**
     * 生成PortObj对象
     */
    public PortObj() {
        // Leaves every field at its default, so pNum is 0 and dd_f is false.
        super();

        if(dd_f) System.err.println(" PortObj --- empty constructor ");
    }

    public PortObj(CrService crso, String port, String baud) {
        super();

        File jsf;

        // Relative path, so the file is looked up in the process's working directory.
        jsf = new File("jpos.log");

        // exists and isFile can throw SecurityException; any exception simply leaves debugging
        // off.
        try {
            dd_f = false;
            if(jsf.exists()) {
                if(jsf.isFile()) dd_f = true;
            }
        } catch (Exception e) {
            dd_f = false;
        }

        // A new object's crso is always null here, so the argument is always stored.
        if(this.crso == null) this.crso = crso;
        // pNum must be set first, because every later array access, including hold_f on the next
        // lines, is indexed by it.
        pNum = getPnum(port);
        m_com = true;
        m_port = port;
        m_baud = baud;
        m_tata = 10;
        // The slot is shared, so this also releases a hold set by another instance on the same
        // port.
        hold_f[pNum] = 0;
        m_ichto = 150;
        m_spwto = 6000;
        // Resets the static getCheck flags for every port, not only this one.
        gsn_g = true;
        gsn_f = false;
        m_hwhs = true; // hardware handshake

        if(m_baud.equals("9600")) m_baudrate = 9600;
        else if(m_baud.equals("19200")) m_baudrate = 19200;
        else if(m_baud.equals("38400")) m_baudrate = 38400;
        else if(m_baud.equals("57600")) m_baudrate = 57600;
        else if(m_baud.equals("115200")) m_baudrate = 115200;
        else m_baudrate = 9600;

        if(m_com) {
            if(dd_f) System.err.println(" PortObj --- m_port = " + m_port);
            if(dd_f) System.err.println(" PortObj --- m_baudrate = " + m_baudrate);
        }
    }

    /**
     * 获取动态库的版本号。
     */
    public String getLibVersion() {

        if(dd_f) System.err.println(" PortObj --- getLibVersion = " + hold_f[pNum]);
        // Calls into the native library; the result text comes entirely from there.
        return GetVersion();
    }

    int getHold() {
        if(dd_f) System.err.println(" PortObj --- getHold = " + hold_f[pNum]);
        // Returns 0 or 2 as stored by setHold, or 0 after construction.
        return hold_f[pNum];
    }

    void setHold(boolean hold) {
        if(dd_f) System.err.println(" PortObj --- setHold = " + hold);
        hold_f[pNum] = hold ? 2 : 0;
    }

    /**
     * Stores cro in the first empty one of the 64 slots for this port. When all 64 are taken, cro
     * is not stored and nothing reports it; adding the same object twice uses two slots.
     */
    void addcr(CrService cro) {
        int ii;
        for(ii = 0; ii < 64; ii++) {
            if(crsos[pNum][ii] == null) {
                crsos[pNum][ii] = cro;
                break;
            }
        }
    }

    /**
     * Matches by reference (==), not equals, and clears only the first matching slot.
     */
    void delcr(CrService cro) {
        int ii;
        for(ii = 0; ii < 64; ii++) {
            if(crsos[pNum][ii] == cro) {
                crsos[pNum][ii] = null;
                break;
            }
        }
    }

    void setecode(String ecode) {
        m_ecode = ecode;
    }

    /**
     * Needs an opened port; if the slot is null or the driver refuses the timeout, the exception
     * is caught and the method returns normally.
     */
    void setrto(int rto) {
        int sp = 0;
        if(dd_f) System.err.println(" PortObj --- in setrto: " + rto);
        try {
            serialPort[pNum].enableReceiveTimeout(rto);
            sp = serialPort[pNum].getReceiveTimeout();
        } catch (Exception e) {
            sp = 1;
        }

        if(dd_f) System.err.println(" PortObj --- sprto=" + sp);
    }

    void seths(boolean hs) {
        if(dd_f) System.err.println(" PortObj --- in seths: " + hs);
        m_hwhs = hs;
    }

    /**
     * Only stores the value; the constructor's default is 6000.
     */
    void setwto(int wto) {
        m_spwto = wto;
    }

    // Hit Keys .....
    @Override
    public void eventDispatched(AWTEvent eve) {

        // A press records the key code and is swallowed only while a capture is running.
        if(eve.getID() == KeyEvent.KEY_PRESSED) {
            kcode = ((KeyEvent) eve).getKeyCode();

            if(dd_f) System.err.println(" po1 --- " + kcode);
            if(mr_f || br_f) ((InputEvent) eve).consume();

        } else if(eve.getID() == KeyEvent.KEY_RELEASED) {
            kcode = ((KeyEvent) eve).getKeyCode();

            if(dd_f) System.err.println(" po2 --- " + kcode);
            // A release during a capture checks the gap since the previous release. With m_ichto
            // 150, releases at t=1000 and t=1100 (gap 100) keep the buffer; a release at t=1300
            // (gap 200) clears kbuf and both flags. Because otm starts at 0, the first release
            // ever seen always takes the clearing branch.
            if(mr_f || br_f) {
                tm = System.currentTimeMillis();
                if((tm - otm) > m_ichto) {
                    if(dd_f) System.err.println(" po4 --- tm=" + tm + ", otm=" + otm + ", tmo=" + m_ichto);
                    otm = tm;
                    kbuf.delete(0,(3072-1));
                    mr_f = false;
                    br_f = false;
                } else {
                    otm = tm;
                }

                ((InputEvent) eve).consume();
            } else if(card_finished) {
                if(kcode == KeyEvent.VK_ENTER) {
                    card_finished = false;
                    ((InputEvent) eve).consume();
                }
            }

        } else if(eve.getID() == KeyEvent.KEY_TYPED) {
            // Typed characters are buffered and swallowed only during a capture, so the focused
            // component never receives them.
            kchar = ((KeyEvent) eve).getKeyChar();

            if(dd_f) System.err.println(" po3 --- " + kchar);
            if(mr_f || br_f) {
                kbuf.append(kchar);
                ((InputEvent) eve).consume();
            }

            // kcode comes from the preceding press of the same key, so an Enter key ends the
            // capture after its typed character has already been appended.
            if((kcode == KeyEvent.VK_ENTER) && (mr_f || br_f)) {

                if(dd_f) System.err.println(" PortObj --- mr_f=" + mr_f + ", br_f=" + br_f + ", kbuf=" + kbuf);

                kbuf.delete(0,(3072-1));
                mr_f = false;
                br_f = false;

                card_finished = true;
            }
        }
    }

    int getError() {
        return (m_error);
    }

    /**
     * Prints every charset name this JVM supports with its Charset object, which lists the names
     * setecode can accept.
     */
    public void GetAllCharsetDemo() {

        SortedMap<String, Charset> all = Charset.availableCharsets();

        Iterator<Map.Entry<String,Charset>> iter = all.entrySet().iterator();

        while(iter.hasNext()) {
            Map.Entry<String,Charset> me = iter.next();

            System.err.println(me.getKey() + " --> " + me.getValue());
        }
    }

    // ----------------------- Start -----------------------------
    void start(int wr) {
        // wr == 1 marks the reader as running; any other value marks the writer.
        if(wr == 1) run_r[pNum] = true;
        else        run_w[pNum] = true;
    }

    void stop(int wr) {
        if(wr == 1) run_r[pNum] = false;
        else        run_w[pNum] = false;
    }

    // ----------------------- Open -----------------------------
    void open(int mode) {

        int err = 0;

        if(dd_f) System.err.println(" PortObj --- in open: port=" + m_port + ", mode=" + mode + ", " + (new Date()));

        // m_open is set before the port is opened and stays true even when opening fails, so the
        // caller has to call close() before a retry can open again.
        if(m_open) return; // already opened

        m_open = true;
        m_error = 0;

        // openComm returns 0 on success, 1 if the port is in use, 2 if it is not found, 3 if
        // stream setup failed and 4 for other open failures.
        if(m_com) err = openComm();

        if(err == 1) {
            // port in use
            m_error = ErrorCodeExtended.UPOS_EX_PORTUSED;
            return;
        }
        if((err == 2) || (err == 3) || (err == 4)) {
            // port not found or open failed
            m_error = ErrorCodeExtended.UPOS_EX_PORTOPENFAILED;
            return;
        }

        // The device check runs only in mode 1 and only when the port opened cleanly; other modes
        // skip it.
        if(mode == 1) {
            if((m_error == 0) && (!checkPavo())) {
                m_error = 1005; // Pavo check failed
                return;
            }
        }
    }

    // ----------------------- get -----------------------------
    public static final String[] findPort() {
        // Returns the names of every port RXTX enumerates, of any port type, and prints them even
        // when dd_f is off.
        String st;

        System.err.println(" PortObj --- in get: port ---------------------");

        Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
        ArrayList<String> portNameList = new ArrayList<String>();

        while (portList.hasMoreElements()) {

            CommPortIdentifier portId = portList.nextElement();
            st = portId.getName();
            portNameList.add(st);
            System.err.println(" PortObj --- get: port=" + st);
        }
        String[] arrString = portNameList.toArray(new String[portNameList.size()]);

        System.err.println(" PortObj --- end get: port ---------------------");

        return arrString;
    }
    
    // ----------------------- Close -----------------------------
    void close(int mode) {
        if(dd_f) System.err.println(" PortObj --- in close: port=" + m_port + ", " + (new Date()));

        // close only releases the port; it leaves tRD, tWT and the stream slots as they are.
        if(!m_open) return; // not open

        m_open = false;

        if(m_com) {
            // The slot is null when openComm failed before or while opening the port.
            if (serialPort[pNum] != null) serialPort[pNum].close();
        }

        if(dd_f) System.err.println(" PortObj --- out close: " + m_port);
    }

    // ----------------------- openPort -----------------------------
    SerialPort openPort(String portName, int baudrate) throws PortInUseException, NoSuchPortException {
        if(dd_f) System.err.println(" PortObj --- in openPort: port=" + portName + ", baudrate=" + baudrate);

        CommPortIdentifier portId;

        portId = CommPortIdentifier.getPortIdentifier(portName);
        // The owner name given to RXTX is the port name itself; RXTX waits up to 1000 ms for
        // another owner to release the port before throwing PortInUseException.
        CommPort p = portId.open(portName, 1000);

        // A port that is not serial, such as a parallel port, is closed and null is returned,
        // which openComm reports as error 4.
        if(p instanceof SerialPort) {
            SerialPort sp = (SerialPort) p;

            try {
                if(dd_f) System.err.println(" PortObj --- setSerialPortParams -------");
                // The settings are fixed at 8 data bits, 1 stop bit and no parity; only the baud
                // rate varies. On refusal the port is closed so it is not left held.
                sp.setSerialPortParams(baudrate, SerialPort.DATABITS_8,
                                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (UnsupportedCommOperationException e) {
                e.printStackTrace();
                sp.close();
                return null;
            }

            if(dd_f) System.err.println(" PortObj --- openPort = sp =  " + sp.getName());
            return sp;

        } else if(dd_f) System.err.println(" PortObj --- openPort = null");

        p.close();
        return null;
    } 

    // ----------------------- openComm -----------------------------
    int openComm() {
        // Opens the port into this pNum slot, then attaches its streams; each failure path returns
        // a distinct code for open to translate.
        int err = 0;

        if(dd_f) System.err.println(" PortObj --- in openComm: port=" + m_port + ", hwhs=" + m_hwhs);

        // First we need to open the port
        try {
            if(dd_f) System.err.println(" PortObj --- openID= " + pNum);
            if(m_com) {
                serialPort[pNum] = openPort(m_port, m_baudrate);
                if(dd_f) System.err.println(" PortObj --- openID done ");
            }

        } catch (PortInUseException e1) {
            err = 1; // port busy
            if(dd_f) System.err.println(" PortObj --- port open Failed! err=" + err + "\n " + e1);
            return (err);
        } catch (NoSuchPortException e2) {
            err = 2; // port not found
            if(dd_f) System.err.println(" PortObj --- port open Failed! err=" + err + "\n " + e2);
            return (err);
        } catch (Exception e4) {
            err = 4; // port open failed
            if(dd_f) System.err.println(" PortObj --- port open Failed! err=" + err + "\n " + e4);
            return (err);
        }
        if(serialPort[pNum] == null) return (4); // not a serial port, or its settings refused

        // Now, set up data input and output - for bidirectional connections
        try {
            inputStream[pNum] = serialPort[pNum].getInputStream();
            outputStream[pNum] = serialPort[pNum].getOutputStream();
        } catch (IOException e3) {
            err = 3;  // stream setup failed
            if(dd_f) System.err.println(" PortObj --- port open Failed! err=" + err + "\n " + e3);
            // Closing and nulling the slot keeps close() and the write paths from using a port
            // without streams.
            serialPort[pNum].close();
            serialPort[pNum] = null;
            return (err);
        }
        return (err);
    }

    // -----------------------isBusy------------------------
    boolean isBusy() {
        // the port's line state is never polled, so this always reports not busy
        if((m_com && (serialPort[pNum] == null)) || (!m_hwhs)) {
            // nothing to check
        } else if(m_com) {
            // nothing is checked here either
        }
        return (false);
    }

    // -----------------------startAll------------------------
    void startAll() {
        if(dd_f) System.err.println(" PortObj --- in startAll: pnum=" + pNum);
        if(dd_f) System.err.println(" PortObj --- open=" + m_open + ", start=" + m_start + ", err=" + m_error);
        if(dd_f) System.err.println(" PortObj --- tRD=" + tRD[pNum] + ", tWT=" + tWT[pNum] + ", crso=" + crso);

        // Returns when the port is not open, the workers are already started, or open recorded an
        // error.
        if ((!m_open) || m_start || (m_error != 0)) return; // not opened OR started already OR already error

        m_start = true;

        // Stop requests left over from an earlier stopAll are cleared before new workers are
        // created, so they do not see an old stop.
        stop_r[pNum] = false;
        stop_w[pNum] = false;

        // Start Read and Write Threads
        tRD[pNum] = new CrRead(this, crso);
        tWT[pNum] = new CrWrite(this, crso);
    }

    // -----------------------stopAll------------------------
    void stopAll(int mode) {
        // Mode 1 calls clrsvo(false) and mode 2 calls clrsvo(true) on both workers; other modes
        // skip that call.
        int ii = 0;

        if(dd_f) System.err.println(" PortObj --- in stopAll: " + pNum + ", " + mode);

        if(!m_start) return; // not started

        if(mode == 1) {
            tWT[pNum].clrsvo(false);
            tRD[pNum].clrsvo(false);
        }
        if(mode == 2) {
            tWT[pNum].clrsvo(true);
            tRD[pNum].clrsvo(true);
        }

        // When either worker is still in use, m_start stays true and nothing is stopped, so
        // stopAll can be called again later.
        if(tWT[pNum].isInUse()) {
            return;
        }
        if(tRD[pNum].isInUse()) {
            return;
        }
        m_start = false;

        // Stop the thread - but wait until thread has stopped before closing.
        for(stop_r[pNum] = true; (ii < 20); ++ii) {
            if(run_r[pNum] == false) break;
            if(dd_f) System.err.println(" PortObj --- waiting run_r, " + pNum);
            DeviceService.waitx(100);
        }

        for(stop_w[pNum] = true, ii = 0; (ii < 20); ++ii) {
            if(run_w[pNum] == false) break;
            if(dd_f) System.err.println(" PortObj --- waiting run_w, " + pNum);
            DeviceService.waitx(100);
        }

        // The worker references are dropped whether or not the run flags went false during the
        // polling.
        tRD[pNum] = null;
        tWT[pNum] = null;

        if(dd_f) System.err.println(" PortObj --- out stopAll: " + pNum);
    }

    // -----------------------checkPavo------------------------
    boolean checkPavo() {

        // Challenge-response: 16 random characters become bytes, are encrypted with mode 1 and
        // sent. The 32-byte reply is decrypted with mode 2, and the check passes only when the
        // text equals the original string.
        String rdStr1 = RandomString.getRandomString(16);
        byte rdBytes1[] = ByteUtils.stringToBytes(rdStr1);

        if(dd_f) System.err.println(" PortObj --- checkPavo rdStr1: " + rdStr1);
        if(dd_f) System.err.println(" PortObj --- checkPavo rdBytes1: " + ByteUtils.bytesToHexString(rdBytes1));

        byte sendBytes[] = Encrypt(CHECK_PAVO_TRUE, rdBytes1);

        if(dd_f) System.err.println(" PortObj --- checkPavo sendBytes: " + ByteUtils.bytesToHexString(sendBytes));

        // Sized to the 32 payload bytes that getCheck copies out of the reply.
        byte readBytes[] = new byte[32];
        boolean b = getCheck(sendBytes, readBytes);

        if(dd_f) System.err.println(" PortObj --- checkPavo readBytes: " + ByteUtils.bytesToHexString(readBytes));

        if(!b) {
            if(dd_f) System.err.println(" PortObj --- checkPavo: false");
            return false;
        }

        byte rdBytes2[] = Decrypt(2, readBytes);
        String rdStr2 = ByteUtils.bytesToAscii(rdBytes2);

        if(dd_f) System.err.println(" PortObj --- checkPavo rdStr2: " + rdStr2);
        if(dd_f) System.err.println(" PortObj --- checkPavo rdBytes2: " + ByteUtils.bytesToHexString(rdBytes2));

        if(rdStr2.equals(rdStr1)) return true;
        else return false;
    }

    // get checking information
    boolean getCheck(byte[] sendBytes, byte[] readBytes) {

        // Sends the request behind a three-byte header, waits, reads once without blocking, and
        // copies the 32 bytes after the reply's first three into readBytes.
        byte[] bytesHead;
        byte[] rcvBytes;
        int ii;
        int retLength = 0;

        // 35 bytes hold the three-byte reply header plus the 32 payload bytes.
        rcvBytes = new byte[35];

        if(dd_f) System.err.println(" PortObj --- in getCheck ");
        // Waits with no time limit while gsn_g is false.
        gsn_f = true;
        while(!gsn_g) DeviceService.waitx(100);

        bytesHead = new byte[] { 0x02, 0x07, 0x12 };

        sendBytes = ByteUtils.byteMerger(bytesHead, sendBytes);
        // Mode 0 writes no prefix before the data.
        wComm(sendBytes, 0, 0);

        if(dd_f) System.err.println(" PortObj --- out wComm at " + (new Date()));


        /* Reset rcvBytes to 0 */
        for(ii = 0; ii < 35; ++ii) {
            rcvBytes[ii] = 0x00;
        }

        // rComm takes only bytes that have already arrived, so this pause gives the device time to
        // answer.
        DeviceService.waitx(400);

        if(dd_f) System.err.println(" PortObj --- into rComm ");
        retLength = rComm(rcvBytes);
        if(dd_f) System.err.println(" PortObj --- rComm end");

        gsn_f = false;

        if(dd_f) System.err.println(" PortObj --- in getCheck: " + retLength + ": " );
        if(dd_f) System.err.println(ByteUtils.bytesToHexString(rcvBytes));
        if(dd_f) System.err.println();

        // Any positive count passes. A short reply, for example 10 bytes, still copies
        // rcvBytes[3..34], and the bytes that were never received stay 0.
        if (retLength < 1) {
            return false;
        }

        for (ii = 0; ii < 32; ++ii) {
            readBytes[ii] = rcvBytes[ii + 3];
        }
        return true;
    }

    // ----------------------- rComm -------------------------
    int rComm(byte rx[]) {

        // Returns the number of bytes read, up to rx.length. It returns 0 when the port is not
        // open, when m_error is set, or when nothing is waiting, so it never blocks for data.
        int rlen;

        if(dd_f) System.err.println(" PortObj --- in rComm 1");
        if (!m_open || (m_error != 0)) return 0; // port not open OR error

        if(dd_f) System.err.println(" PortObj --- in rComm  2");
        rlen=0;

        if(m_com) {
            try {
                // Locks the stream object shared by every instance on this slot, so two reads on
                // the same port do not interleave.
                synchronized (inputStream[pNum]) {
                    try {
                    if(inputStream[pNum].available() > 0) {
                        rlen = inputStream[pNum].read(rx);
                    }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                // A null stream slot ends up here, and the method returns 0.
                if(dd_f) System.err.println(" PortObj --- rcomm error! \n" + ex);
            }
        }

        if(dd_f && rlen > 0) {
            if(dd_f) System.err.println(" PortObj --- rComm: " + rlen + ": " );
            if(dd_f) System.err.println(ByteUtils.bytesToHexString(rx));
            if(dd_f) System.err.println();
        }
        return rlen;
    }

    // ----------------------- wComm bytes -------------------------
    int wComm(byte ss[], int sleep, int mode) {
        // return 1 if no connection
        // return 2 if busy
        // return 4 if there was an exception writing the port
        // return 0 at success

        int ww, ii, rc, cc;
        // ba is the chunk buffer and cc its size: 128 bytes, or the whole message if it is
        // shorter.
        byte[] ba;

        if(dd_f) System.err.println(" PortObj --- in wComm byte: port=" + m_port + ", sleep=" + sleep + ", mode=" + mode + ", tata=" + m_tata + ", err=" + m_error + ", dt=" + (new Date()));
        if(dd_f) {
            for (int i = 0; i < ss.length; ++i) {
                int jj = ss[i];
                System.err.print(" " + Integer.toHexString(jj & 0xFF));
                if(i > 0 && i % 15 == 0) System.err.println();
            }
            System.err.println(ByteUtils.bytesToHexString(ss));
            System.err.println();
        }

        // We have to send it in chunks of 128
        if ((ss == null) || (ss.length < 1) || (m_error != 0) || (!m_open)) return 1; // port not open OR error

        // A 300-byte message goes out as chunks of 128, 128 and 44 bytes; a fresh 44-byte buffer
        // is made for the last one, and the writer pauses m_tata ms after each chunk.
        if(ss.length < 128) {
            cc = ss.length;
            ba = new byte[cc];
        } else {
            cc = 128;
            ba = new byte[128];
        }

        try {
            // wait if busy
            for (ii = 0; ((ii < 20) && isBusy()); ++ii) {
                Thread.sleep(100);
            }
            if (isBusy()) { // still busy
                if(dd_f) System.err.println(" PortObj --- write byte not ready error1. ");
                return (2); // timeout waiting
            }

            // m_error is reset before the write; any exception below returns 4 without setting it.
            m_busy = true;
            m_error = 0;

            if(dd_f) System.err.println(" PortObj --- ss.length " + ss.length);
            if(m_com) {
                synchronized (outputStream[pNum]) {
                    // Mode 1 or 2 writes a fixed three-byte prefix ahead of the data, inside the
                    // same lock; other modes write none.
                    if(mode == 1) outputStream[pNum].write("\033=\001".getBytes());
                    else if(mode == 2) outputStream[pNum].write("\033=\002".getBytes());

                    for (ii = 0; ii < ss.length; ) {
                        if ((ss.length - ii) < cc) {
                            cc = ss.length - ii;
                            ba = new byte[cc];
                        }
                        for (rc = 0; rc < cc; ++rc) {
                            ba[rc] = ss[ii];
                            ii++;
                        }
                        outputStream[pNum].write(ba);
                        // m_tata defaults to 10 ms and can be changed with setTata; 300 bytes cost
                        // three pauses.
                        Thread.sleep(m_tata);
                    }
                }
            }

            for (ii = 0; ((ii < 20) && isBusy()); ++ii) {
                Thread.sleep(100);
            }
            if(isBusy()) if(dd_f) System.err.println(" PortObj --- write byte not ready error2. ");

        } catch (Exception ex) {
            m_busy = false;
            if(dd_f) System.err.println(" PortObj --- wComm byte failed! port=" + m_port + " \n " + ex);
            return (4); // write failed OR port not there
        }
        m_busy = false;

        // The buffer size is only printed; the return value does not depend on it.
        ww = 0;
        try {
            if(m_com) ww = serialPort[pNum].getOutputBufferSize();
        } catch (Exception e5) {
            ww = -2;
        }

        if(dd_f) System.err.println(" PortObj --- out wcomm byte, txBufCount=" + ww + ", port=" + m_port);
        return (0); // successful write
    }

    // ----------------------- wComm String -------------------------
    int wComm(String ss, int mode) {
        // return 1 if no connection
        // return 2 if busy
        // return 4 if there was an exception writing the port
        // return 0 at success

        int ww, ii;

        if(dd_f) System.err.println(" PortObj --- in wComm String: port=" + m_port + ", mode=" + mode + ", err=" + m_error + ", dt=" + (new Date()));
        if(dd_f) System.err.println(" PortObj --- ss=" + ss + "|");

        if(dd_f) {
            byte[] aa = null;
            // Encodes the text the same way the real write does, only for the debug dump.
            if(m_ecode == null) aa = ss.getBytes();
            else {
                try {
                    aa = ss.getBytes(m_ecode);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            System.err.println(ByteUtils.bytesToHexString(aa));
            System.err.println();
        }

        // Returns 1 for null or empty text, an earlier error, or a port that is not open.
        if ((ss == null) || (ss.length() < 1) || (m_error != 0)|| (!m_open)) return 1; // port not open OR error

        try {
            // wait if busy
            for (ii = 0; ((ii < 20) && isBusy()); ++ii) {
                Thread.sleep(100);
            }
            if(isBusy()) {
                if(dd_f) System.err.println(" PortObj --- write string not ready error1. ");
                return (2); // timeout waiting
            }

            m_busy = true;
            m_error = 0;

            if(dd_f) System.err.println(" PortObj --- ss.length(): " + ss.length());
            if(m_com) {
                synchronized (outputStream[pNum]) {

                    // The prefix is joined to the text, so it is encoded by the same charset as
                    // the data.
                    if(mode == 1) ss = "\033=\001" + ss;
                    else if(mode == 2) ss = "\033=\002" + ss;

                    // An unknown m_ecode name throws UnsupportedEncodingException, which the outer
                    // catch turns into return code 4.
                    if (m_ecode == null) outputStream[pNum].write(ss.getBytes());
                    else                 outputStream[pNum].write(ss.getBytes(m_ecode));
                }
            }

            for (ii = 0; ((ii < 20) && isBusy()); ++ii) {
                Thread.sleep(100);
            }
            if(isBusy()) if(dd_f) System.err.println(" PortObj --- write string not ready error2. ");

        } catch (Exception ex) {
            m_busy = false;
            if(dd_f) System.err.println(" PortObj --- wComm String failed! port=" + m_port + " \n " + ex);
            return (4); // write failed OR port not there
        }
        m_busy = false;

        ww = 0;
        try {
            if(m_com) ww = serialPort[pNum].getOutputBufferSize();
        } catch (Exception e6) {
            ww = -1;
        }

        if(dd_f) System.err.println(" PortObj --- txBufCount=" + ww + ", port=" + m_port);
        return (0); // successful write
    }

    // ----------------------- s2ba --------------------------------
    static byte[] s2ba(String str) {

        // Writes each char above 255 as two bytes, high then low, and every other char as one
        // byte. For example, U+4E2D gives 0x4E 0x2D and 'A' gives 0x41, so the result has one byte
        // per char plus one per wide char.
        StringBuffer nstr = new StringBuffer(256);
        char ch;
        int ii;

        for(ii = 0; ii < str.length(); ii++) {
            ch = str.charAt(ii);

            if(ch > 255) {
                nstr.append((char) ((ch >>> 8) & 255));
                nstr.append((char) (ch & 255));
            } else {
                nstr.append(ch);
            }
        }

        str = (new String(nstr));

        byte[] ba = new byte[str.length()];
        for(ii = 0; ii < str.length(); ii++)  ba[ii] = (byte) str.charAt(ii);

        return (ba);
    }

    // ----------------------- utf8 --------------------------------
    static byte[] utf8(String str) {
        // Unlike s2ba, this uses standard UTF-8, so a char in 128..255 takes two bytes.
        return str.getBytes(StandardCharsets.UTF_8);
    }

    // ----------------------- setTata --------------------------------
    void setTata(int tn) {

        // Sets the pause in ms that wComm makes after each 128-byte chunk.
        m_tata = tn;
    }

    // ----------------------- getPnum --------------------------------
    int getPnum(String port) {

        // Known names map to fixed slots, compared without case: COMn or /dev/ttyS(n-1) give n for
        // n from 1 to 20, ttyACMk gives 21+k and ttyUSBk gives 41+k. For example, "/dev/ttyUSB3"
        // gives 44 and "com2" gives 2.
        if(port.equalsIgnoreCase("COM1") || port.equalsIgnoreCase("/dev/ttyS0")) return 1;
        else if(port.equalsIgnoreCase("COM2") || port.equalsIgnoreCase("/dev/ttyS1"))  return 2;
        else if(port.equalsIgnoreCase("COM3") || port.equalsIgnoreCase("/dev/ttyS2"))   return 3;
        else if(port.equalsIgnoreCase("COM4") || port.equalsIgnoreCase("/dev/ttyS3"))    return 4;
        else if(port.equalsIgnoreCase("COM5") || port.equalsIgnoreCase("/dev/ttyS4"))     return 5;
        else if(port.equalsIgnoreCase("COM6") || port.equalsIgnoreCase("/dev/ttyS5"))      return 6;
        else if(port.equalsIgnoreCase("COM7") || port.equalsIgnoreCase("/dev/ttyS6"))       return 7;
        else if(port.equalsIgnoreCase("COM8") || port.equalsIgnoreCase("/dev/ttyS7"))        return 8;
        else if(port.equalsIgnoreCase("COM9") || port.equalsIgnoreCase("/dev/ttyS8"))         return 9;
        else if(port.equalsIgnoreCase("COM10") || port.equalsIgnoreCase("/dev/ttyS9"))         return 10;
        else if(port.equalsIgnoreCase("COM11") || port.equalsIgnoreCase("/dev/ttyS10")) return 11;
        else if(port.equalsIgnoreCase("COM12") || port.equalsIgnoreCase("/dev/ttyS11")) return 12;
        else if(port.equalsIgnoreCase("COM13") || port.equalsIgnoreCase("/dev/ttyS12")) return 13;
        else if(port.equalsIgnoreCase("COM14") || port.equalsIgnoreCase("/dev/ttyS13")) return 14;
        else if(port.equalsIgnoreCase("COM15") || port.equalsIgnoreCase("/dev/ttyS14")) return 15;
        else if(port.equalsIgnoreCase("COM16") || port.equalsIgnoreCase("/dev/ttyS15")) return 16;
        else if(port.equalsIgnoreCase("COM17") || port.equalsIgnoreCase("/dev/ttyS16")) return 17;
        else if(port.equalsIgnoreCase("COM18") || port.equalsIgnoreCase("/dev/ttyS17")) return 18;
        else if(port.equalsIgnoreCase("COM19") || port.equalsIgnoreCase("/dev/ttyS18")) return 19;
        else if(port.equalsIgnoreCase("COM20") || port.equalsIgnoreCase("/dev/ttyS19")) return 20;
        
        else if(port.equalsIgnoreCase("/dev/ttyACM0")) return 21;
        else if(port.equalsIgnoreCase("/dev/ttyACM1")) return 22;
        else if(port.equalsIgnoreCase("/dev/ttyACM2")) return 23;
        else if(port.equalsIgnoreCase("/dev/ttyACM3")) return 24;
        else if(port.equalsIgnoreCase("/dev/ttyACM4")) return 25;
        else if(port.equalsIgnoreCase("/dev/ttyACM5")) return 26;
        else if(port.equalsIgnoreCase("/dev/ttyACM6")) return 27;
        else if(port.equalsIgnoreCase("/dev/ttyACM7")) return 28;
        else if(port.equalsIgnoreCase("/dev/ttyACM8")) return 29;
        else if(port.equalsIgnoreCase("/dev/ttyACM9")) return 30;
        else if(port.equalsIgnoreCase("/dev/ttyACM10")) return 31;
        else if(port.equalsIgnoreCase("/dev/ttyACM11")) return 32;
        else if(port.equalsIgnoreCase("/dev/ttyACM12")) return 33;
        else if(port.equalsIgnoreCase("/dev/ttyACM13")) return 34;
        else if(port.equalsIgnoreCase("/dev/ttyACM14")) return 35;
        else if(port.equalsIgnoreCase("/dev/ttyACM15")) return 36;
        else if(port.equalsIgnoreCase("/dev/ttyACM16")) return 37;
        else if(port.equalsIgnoreCase("/dev/ttyACM17")) return 38;
        else if(port.equalsIgnoreCase("/dev/ttyACM18")) return 39;
        else if(port.equalsIgnoreCase("/dev/ttyACM19")) return 40;
        
        else if(port.equalsIgnoreCase("/dev/ttyUSB0")) return 41;
        else if(port.equalsIgnoreCase("/dev/ttyUSB1")) return 42;
        else if(port.equalsIgnoreCase("/dev/ttyUSB2")) return 43;
        else if(port.equalsIgnoreCase("/dev/ttyUSB3")) return 44;
        else if(port.equalsIgnoreCase("/dev/ttyUSB4")) return 45;
        else if(port.equalsIgnoreCase("/dev/ttyUSB5")) return 46;
        else if(port.equalsIgnoreCase("/dev/ttyUSB6")) return 47;
        else if(port.equalsIgnoreCase("/dev/ttyUSB7")) return 48;
        else if(port.equalsIgnoreCase("/dev/ttyUSB8")) return 49;
        else if(port.equalsIgnoreCase("/dev/ttyUSB9")) return 50;
        else if(port.equalsIgnoreCase("/dev/ttyUSB10")) return 51;
        else if(port.equalsIgnoreCase("/dev/ttyUSB11")) return 52;
        else if(port.equalsIgnoreCase("/dev/ttyUSB12")) return 53;
        else if(port.equalsIgnoreCase("/dev/ttyUSB13")) return 54;
        else if(port.equalsIgnoreCase("/dev/ttyUSB14")) return 55;
        else if(port.equalsIgnoreCase("/dev/ttyUSB15")) return 56;
        else if(port.equalsIgnoreCase("/dev/ttyUSB16")) return 57;
        else if(port.equalsIgnoreCase("/dev/ttyUSB17")) return 58;
        else if(port.equalsIgnoreCase("/dev/ttyUSB18")) return 59;
        else if(port.equalsIgnoreCase("/dev/ttyUSB19")) return 60;
        else synchronized(otherPorts) { // a slot for each other name, 71 to 99
            // putIfAbsent keeps the slot of a name already seen, so repeats reuse it. A new name
            // gets 71 plus the current map size mod 29, so the first other name gets 71 and the
            // 29th gets 99. The lock is needed because the map is static and shared by all
            // instances.
            otherPorts.putIfAbsent(port, 71 + otherPorts.size() % 29);
            return otherPorts.get(port);
        }
    }
}
