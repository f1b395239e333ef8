/*
 * Drives one serial port through the NRSerialPort library on behalf of CrService objects. The
 * port's connection, streams, reader and writer workers and run and stop flags live in static
 * arrays of 100 slots, indexed by the number getPnum derives from the port name, so every PortObj
 * with the same number shares them. The usual order is construction, open to connect and cache the
 * streams, startAll to create the CrRead and CrWrite workers, then rComm and wComm for traffic,
 * and finally stopAll and close. checkPavo runs a challenge-response exchange over the port using
 * the native Encrypt and Decrypt methods. As an AWTEventListener it also swallows keystrokes while
 * capture flags are set and gathers the typed characters into a buffer.
 */
package com.rallelia;

import gnu.io.CommPortIdentifier;
import gnu.io.NRSerialPort;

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

public class PortObj implements AWTEventListener
{
  /**
   * Calls LibManager.getInstance() once when the class is initialised, before any constructor or
   * native method of this class can run.
   */
  static
  {
    LibManager.getInstance();
  }

  /**
   * Named values for hold_f; setHold writes 2 for true rather than CHECK_PAVO_TRUE, so this
   * class's own writes leave hold_f at 0 or 2.
   */
  static final int CHECK_PAVO_TRUE = 1;
  static final int CHECK_PAVO_FALSE = 0;

  /**
   * Per-port connection and streams, one slot per number from getPnum, shared by every instance
   * that maps to the same number.
   */
  static NRSerialPort[] serialPort = new NRSerialPort[100];
  static InputStream[] inputStream = new InputStream[100];
  static OutputStream[] outputStream = new OutputStream[100];

  /**
   * Up to 64 CrService registrations per port, filled by addcr and cleared by delcr.
   */
  static CrService[][] crsos = new CrService[100][64];
  /**
   * Reader and writer workers per port, created by startAll and dropped by stopAll.
   */
  static CrRead[] tRD = new CrRead[100];
  static CrWrite[] tWT = new CrWrite[100];
     /**
      * Hold state per port, volatile so a write on one thread is seen by threads that poll it.
      */
     static volatile int[] hold_f = new int[100];

  /**
   * run_r and run_w are set and cleared through start and stop; stop_r and stop_w are raised by
   * stopAll, which then polls the run flags.
   */
  static boolean[] run_r = new boolean[100];
  static boolean[] stop_r = new boolean[100];
  static boolean[] run_w = new boolean[100];
  static boolean[] stop_w = new boolean[100];
  /**
   * Gives port names outside the built-in lists a slot; the case-insensitive order makes names
   * differing only in case share one slot.
   */
  static Map<String, Integer> otherPorts = new TreeMap<>( String.CASE_INSENSITIVE_ORDER);
  int     m_baudrate;
  boolean m_com;
  int m_error;
  boolean dd_f;
  boolean m_busy;
  boolean m_open;
  boolean m_start;
  CrService  crso;
 int  pNum;
 String  m_baud;
 String  m_port;
 /**
  * Characters typed while capture is on; emptied when capture ends by timeout or Enter.
  */
 StringBuffer kbuf = new StringBuffer(3072);
 char kchar;
 int kcode;
   /**
    * Pause in ms after each 128-byte chunk in the byte wComm, changed by setTata.
    */
   int m_tata;
 /**
  * Longest gap in ms allowed between key releases before a capture is abandoned.
  */
 int     m_ichto;
 int     m_spwto;
 
 boolean mr_f;
 boolean br_f;
 /**
  * Times in ms of the current and the previous key release.
  */
 long tm;
 long otm;
 
 /**
  * Static, so shared by every port: getCheck raises gsn_f for its exchange and waits until gsn_g
  * is true.
  */
 static boolean gsn_f;
 static boolean gsn_g;
 /**
  * Set when Enter ends a capture, so that the matching Enter release is swallowed as well.
  */
 boolean card_finished;
 
 
 boolean m_hwhs;
 /**
  * Charset name for the String wComm; null means the platform default encoding.
  */
 String m_ecode;
 
 
 public PortObj()
 {
   if (dd_f)   System.err.println(" PortObj --- empty constructor ");
 }

  public PortObj( CrService crs, String port, String baud)
 {
  // Tracing to stderr is on only when a jpos.log file exists in the working directory; any error
  // while checking leaves it off.
  File jf = new File( "jpos.log");
  try {
  
  dd_f = false;
  if( jf.exists() && jf.isFile()) dd_f = true;
  }
  catch( Exception e) { dd_f = false;}
  
  // crso is null on a new instance, so the given service is always taken here.
  if(crso==null) crso=crs;
  // The slot is fixed here; every static array access below uses it.
  pNum=getPnum(port);
 
  m_com = true;
   m_port = port;
   m_baud = baud;
   m_tata=10;
   // Resets the hold flag shared by every instance on this port number.
   hold_f[pNum]=CHECK_PAVO_FALSE;
  m_ichto = 150;
  m_spwto = 6000;
  // Static, so constructing any PortObj releases a getCheck that is waiting on gsn_g.
  gsn_g = true;
  gsn_f = false;
   m_hwhs = true;

   // An unrecognised rate string such as "4800" falls back to 9600; a null baud throws
   // NullPointerException here.
   if( m_baud.equals( "9600")) m_baudrate=9600;
   else if( m_baud.equals( "19200")) m_baudrate=19200;
   else if( m_baud.equals( "38400")) m_baudrate=38400;
   else if( m_baud.equals( "57600")) m_baudrate=57600;
   else if( m_baud.equals( "115200")) m_baudrate=115200;
   else m_baudrate=9600;
   
   if (dd_f)   System.err.println( " PortObj --- m_port = " + m_port);
   if (dd_f)   System.err.println( " PortObj --- m_baudrate = " + m_baudrate);
 }

  public String getLibVersion() 
  {
  if (dd_f) System.err.println( " PortObj --- getLibVersion = " + hold_f[pNum]);
  return GetVersion();
  }

  int getHold() 
  {
  if (dd_f)   System.err.println( " PortObj --- getHold = " + hold_f[pNum]);
  return hold_f[pNum];
  }
  
  void setHold(boolean hold)
  {
  if (dd_f)   System.err.println( " PortObj --- setHold = " + hold);
  
  hold_f[pNum] = hold ? 2 : 0;
  }
  
 /**
  * Stores the service in the first empty slot of this port's 64; when all are taken it is not
  * stored, and storing the same service twice takes two slots.
  */
 void addcr( CrService cs)
 {
  for( int i=0; i < 64; i++)
  {
   if( crsos[pNum][i]==null) { crsos[pNum][i]=cs; break;}
  }
 }
 
 /**
  * Clears only the first slot holding this exact reference, compared by identity rather than
  * equals.
  */
 void delcr( CrService cs)
 {
  for( int i=0; i < 64; i++)
  {
   if( crsos[pNum][i]==cs) { crsos[pNum][i]=null; break;}
  }
 }
  

 void setecode( String txt)
 {
  m_ecode = txt;
 }
 
 void setrto( int to)
 {
  int sprto = 0;
 if (dd_f)
   System.err.println( " PortObj --- in setrto: " + to);
 if (dd_f)
   System.err.println( " PortObj --- sprto=" + sprto);
 }
 
 void seths( boolean hs)
 {
 if (dd_f)
   System.err.println( " PortObj --- in seths: " + hs);
  m_hwhs=hs;
 }
 
 void setwto( int wto)
 { 
  m_spwto=wto;
 }

 public void eventDispatched( AWTEvent e)
 {
    // A key press only records its code, and is consumed while capture is on so the focused
    // component never sees it.
    if( e.getID()==KeyEvent.KEY_PRESSED)
    {
      kcode = ( (KeyEvent) e).getKeyCode();
      if (dd_f)
        System.err.println( " po1 --- " + kcode);
      if( mr_f || br_f)
      {
       ( (InputEvent) e).consume();
      }
      
    }
   else if( e.getID()==KeyEvent.KEY_RELEASED)
   {
      kcode = ( (KeyEvent) e).getKeyCode();
      if (dd_f)
        System.err.println( " po2 --- " + kcode);
      if( mr_f || br_f)
      {
       // A release more than m_ichto ms after the previous one abandons the capture: with otm=1000
       // and tm=1200 the 200 ms gap exceeds 150, so buffer and flags are cleared. otm is updated
       // either way, so each gap is measured from the last release.
       tm=System.currentTimeMillis();
       if( ( tm-otm) > m_ichto)
       {
       if (dd_f)
          System.err.println( " po4 --- tm=" + tm + ", otm=" + otm +", tmo=" + m_ichto);
       otm=tm;
       // StringBuffer.delete clamps the end to the current length, so this empties any buffer of
       // up to 3071 characters.
       kbuf.delete( 0, 3071);
       mr_f=false; br_f=false;
       }
       else otm=tm;
       ( (InputEvent) e).consume();
      }
   else
   {
    // Outside capture, only the first Enter release after a finished capture is consumed; other
    // keys pass through.
    if( card_finished && kcode==KeyEvent.VK_ENTER)
    {
     card_finished=false;
     ( (InputEvent) e).consume();
    }
   }
  }
  else if( e.getID()==KeyEvent.KEY_TYPED)
  {   
        kchar = ( (KeyEvent) e).getKeyChar();
      if (dd_f)
        System.err.println( " po3 --- " + kchar);
      if( mr_f || br_f)
      {
       kbuf.append( kchar);
       ( (InputEvent) e).consume();
      }
      // Typed events carry VK_UNDEFINED as key code, so kcode still holds the code from the
      // preceding press; Enter ends capture after its own character was appended.
      if( kcode==KeyEvent.VK_ENTER && (mr_f || br_f))
      {
     if (dd_f)
       System.err.println( " PortObj --- mr_f=" + mr_f + ", br_f=" + br_f + ", kbuf=" + kbuf);
       kbuf.delete( 0, 3071);
       mr_f=false; br_f=false;
         card_finished=true;
      }
  }
 }
  
  
  
 int getError()
 {
  return m_error;
 }
 
 /**
  * Prints every charset the running JVM supports to stderr, whether or not tracing is on.
  */
 public void GetAllCharsetDemo()
 {
  SortedMap<String, Charset> all = Charset.availableCharsets();
  Iterator<Map.Entry<String, Charset>> iter = all.entrySet().iterator();
  while (iter.hasNext() ) 
  {
   Map.Entry<String, Charset> me = iter.next();
   System.err.println(me.getKey() + " --> " + me.getValue() );
  }
 }

 /**
  * Mode 1 marks the reader running for this port; any other value marks the writer.
  */
 void start( int mode)
 {
  if( mode==1) run_r[pNum] = true;
  else run_w[pNum] = true;
 }

 void stop( int mode)
 {
  if( mode==1) run_r[pNum] = false;
  else run_w[pNum] = false;
 }

 /**
  * Returns at once when already open. On failure m_open stays false and m_error holds
  * UPOS_EX_PORTOPENFAILED, so a later call tries again; success clears m_error.
  */
 void open()
 {
  if (dd_f)   System.err.println( " PortObj --- in open: port=" + m_port + " " + new Date());
  if( m_open) return;
  int ec=0;

  if( m_com) ec=openComm();
  if( ec!=0) {  m_error=ErrorCodeExtended.UPOS_EX_PORTOPENFAILED; return;}

  m_open = true;
  m_error=0;
 }

 
 /**
  * Static, so usable without an instance; returns the names of the port identifiers the library
  * enumerates, in enumeration order, and logs each one unconditionally.
  */
 public final static String[] findPort()
 {
     System.err.println( " PortObj --- in get: port ---------------------");
  Enumeration portList;
  portList = CommPortIdentifier.getPortIdentifiers();

  ArrayList<String> portNameList = new ArrayList<>();
  while (portList.hasMoreElements()) 
  {
   String portName = ((CommPortIdentifier) portList.nextElement()).getName();
      portNameList.add(portName);
    System.err.println( " PortObj --- get: port="+portName);
  }

    String[] arrString = portNameList.toArray(new String[portNameList.size()]);
    System.err.println( " PortObj --- end get: port ---------------------");
  return arrString;
 }

 /**
  * Marks the port closed before disconnecting; the cached streams stay in the static arrays until
  * openComm replaces them, and the disconnect affects every instance sharing the slot.
  */
 void close(int mode)
 {
  if( dd_f) System.err.println( " PortObj --- in close: port=" + m_port +", " + new Date());
  if( !m_open) return;
    
  m_open = false;

  if( m_com)
  {
   if (serialPort[pNum] != null)
   {
       serialPort[pNum].disconnect();
     }
    }
    if (dd_f)
   System.err.println( " PortObj --- out close: " + m_port);
  }

	/**
	 * Returns the connected port, or null when connect() reports failure.
	 */
	NRSerialPort openPort(String portName, int baudrate) 
        {
          if (dd_f)
     System.err.println( " PortObj --- in openPort: port=" + portName + ", baudrate=" +baudrate);
	  NRSerialPort serial = new NRSerialPort(portName, baudrate);
          if(serial.connect())
          {
    if (dd_f)
      System.err.println( " PortObj --- openPort = serial =  " + portName);
              return serial;
          }
    if (dd_f)
      System.err.println( " PortObj --- openPort = null");
          return null;
        }

 /**
  * Returns 0 on success and 1 when no port could be connected; an exception from openPort is
  * printed and treated as failure. The streams are cached per slot for rComm and wComm.
  */
 int openComm()
 {
   if (dd_f)
  System.err.println( " PortObj --- in openComm: port=" + m_port +", hwhs=" + m_hwhs);
  if (dd_f)
      System.err.println( " PortObj --- openID= " + pNum);
  
  if( m_com)
  {
       try {
           serialPort[pNum] = openPort(m_port, m_baudrate);
       } catch (Exception e) {
           e.printStackTrace();
       }
   if( serialPort[pNum]==null)
   {
    if (dd_f)
       System.err.println( " PortObj --- open Failed!");
    return 1;
   }
   else if (dd_f)
       System.err.println( " PortObj --- open Done!");
  }

  inputStream[pNum] = serialPort[pNum].getInputStream();
  outputStream[pNum] = serialPort[pNum].getOutputStream();
     return 0;
 }


 
 boolean isBusy()
 {
  if( m_com && serialPort[pNum] == null) return false;
  else if( !m_hwhs) return false;
  if( m_com)
  {
  }
  return false;
 }
 
 
 /**
  * Acts only when the port is open, the workers are not yet started and no error is set. Stop
  * flags are cleared before the workers are constructed, so new workers do not see a stop left by
  * the last stopAll.
  */
 void startAll()
 {
     if (dd_f) {
         System.err.println(" PortObj --- in startAll: pnum=" + pNum);
         System.err.println(" PortObj --- open=" + m_open + ", start=" + m_start + ", err=" + m_error);
         System.err.println(" PortObj --- tRD=" + tRD[pNum] + ", tWT=" + tWT[pNum] + ", crso=" + crso);
     }
  if( m_open && !m_start && m_error==0)
  {
   m_start = true;
   stop_r[pNum] = false;
      stop_w[pNum] = false;
      tRD[pNum] = new CrRead(this, crso);
      tWT[pNum] = new CrWrite(this, crso);
  }
 }
 
 /**
  * Mode 1 passes false and mode 2 passes true to clrsvo on both workers; other modes skip it. If
  * either worker is still in use the method returns with m_start still true, so a later call can
  * retry.
  */
 void stopAll( int mode)
 {
  if (dd_f)
   System.err.println( " PortObj --- in stopAll: " + pNum + ", " + mode);
  if( !m_start) return;

  if( mode==1) { tWT[pNum].clrsvo(false); tRD[pNum].clrsvo(false);}
  if( mode==2) { tWT[pNum].clrsvo(true); tRD[pNum].clrsvo(true);}

  if( tWT[pNum].isInUse()) return;
  if( tRD[pNum].isInUse()) return;
  m_start = false;

  // Stops the reader before the writer, polling each run flag up to 20 times at 100 ms, about 2
  // seconds each; the workers are dropped after the waits whether or not their run flags cleared.
  stop_r[pNum] = true;
  for( int c=0; c < 20; c++)
  {
      if (!run_r[pNum]) break;
   if (dd_f)
     System.err.println( " PortObj --- waiting run_r, " + pNum);
      DeviceService.waitx(100);
  }
  stop_w[pNum] = true;
   for( int c=0; c < 20; c++)
   {
      if (!run_w[pNum]) break;
    if (dd_f)
      System.err.println( " PortObj --- waiting run_w, " + pNum);
       DeviceService.waitx(100);
  }

  tRD[pNum] = null;
  tWT[pNum] = null;

  if (dd_f)
   System.err.println( " PortObj --- out stopAll: " + pNum);
 }
 

 /**
  * Returns true only when the 32-byte reply, decrypted with algorithm 2, reads back as the same
  * 16-character string that was encrypted with algorithm 1 and sent; a failed exchange returns
  * false.
  */
 boolean checkPavo(){
     //获取16位随机字符串
     String rdStr1 = RandomString.getRandomString(16);
     //转字节数组
     byte[] rdBytes1 = ByteUtils.stringToBytes(rdStr1);
     if (dd_f) System.err.println(" PortObj --- checkPavo rdStr1: " + rdStr1);
     if (dd_f) System.err.println(" PortObj --- checkPavo rdBytes1: " + ByteUtils.bytesToHexString(rdBytes1));
     //调用加密方法，返回加密后的数据
     byte[] sendBytes  = Encrypt(1, rdBytes1);
     if (dd_f) System.err.println(" PortObj --- checkPavo sendBytes: " + ByteUtils.bytesToHexString(sendBytes));

     byte [] readBytes = new byte[32];


     boolean b = getCheck(sendBytes,readBytes);
     if (dd_f) System.err.println(" PortObj --- checkPavo readBytes: " + ByteUtils.bytesToHexString(readBytes));

     if(b){
        byte[] rdBytes2 = Decrypt(2, readBytes);
        String rdStr2 = ByteUtils.bytesToAscii(rdBytes2);
         if (dd_f) System.err.println(" PortObj --- checkPavo rdStr2: " + rdStr2);
       if (dd_f) System.err.println(" PortObj --- checkPavo rdBytes2: " + ByteUtils.bytesToHexString(rdBytes2));
       if(rdStr2.equals(rdStr1)){
           return true;
       }else{
           return false;
       }
     }else{
         if (dd_f) System.err.println(" PortObj --- checkPavo: false");
         return false;
     }
 }


 /**
  * Fills readBytes with the 32 data bytes of the reply and returns true, or returns false when
  * nothing arrived.
  */
 boolean getCheck(byte[] sendBytes, byte[] readBytes){
     if (dd_f) System.err.println(" PortObj --- in getCheck ");
     // Waits with no time limit until gsn_g is true; the constructor sets it true.
     gsn_f = true;
     while(true)
     {
         if( gsn_g) break;
         DeviceService.waitx( 100);
     }
     byte[] clearSerialByte = new byte[1024];
     for(int i=0;i<1024;i++){
         clearSerialByte[i]= 0x0;
     }
     // One read drains up to 1024 pending bytes, so input left from earlier traffic is not taken
     // as the reply.
     int len = rComm( clearSerialByte);
    byte[] jnbs = new byte[3];
    jnbs[0] = 2;
    jnbs[1] = 7;
    jnbs[2] = 18;
    // Three fixed bytes go before the encrypted challenge; mode 0 adds no escape prefix.
    byte[] sendOfByte = ByteUtils.byteMerger(jnbs,sendBytes);
     wComm(sendOfByte,0,0);
     if (dd_f) System.err.println( " PortObj --- out wComm at " + new Date());
     // The device gets 200 ms to answer, then a single read takes whatever has arrived; a reply
     // split across reads is not joined.
     DeviceService.waitx(200);
     //应答前三个字节为头部，其后32字节为数据
     byte[] readBytesCheck = new byte[35];
     for(int i=0;i<35;i++){
         readBytesCheck[i]= 0x0;
     }
     if (dd_f) System.err.println( " PortObj --- into rComm ");
     len = rComm(readBytesCheck);
     if (dd_f) System.err.println( " PortObj --- rComm end");
     gsn_f = false;
     if (dd_f)
       System.err.println( " PortObj --- in getCheck: " + len + ": ");
     if (dd_f)
        System.err.println(ByteUtils.bytesToHexString(readBytesCheck));
     if (dd_f)
        System.err.println();
     // Any positive length counts as success, and positions the read did not fill stay zero: with
     // len 20, readBytes[17] to readBytes[31] are 0. readBytes must hold at least 32 bytes.
     if(len<1)
     {
       return false;
     }
     for(int i=0;i<32;i++){
         readBytes[i]=readBytesCheck[i+3];
     }
    return true;
 }


 /**
  * Returns 0 when closed or in error. It reads only when available() reports pending bytes, so it
  * does not wait for data and returns 0 when none has arrived; otherwise one read of up to
  * ss.length bytes.
  */
 int rComm( byte[] ss)
 {
     if (dd_f)
      System.err.println( " PortObj --- in rComm 1");
 if( !m_open || m_error!=0) return 0;
     if (dd_f)
      System.err.println( " PortObj --- in rComm  2");
  int len=0;
  if( m_com)
  {
   try
   {
   // Locks the slot's stream so that instances sharing the port do not interleave reads.
   synchronized(inputStream[pNum])
   {
    try
    {
        if( inputStream[pNum].available() > 0) len = inputStream[pNum].read(ss);
    }
    catch( IOException e) { e.printStackTrace();}
   }
   }
   catch( Exception e)
   {
   if (dd_f)
      System.err.println( " PortObj --- rcomm error! \n" + e);
   }
  }

  if (dd_f && len>0)
   System.err.println( " PortObj --- rComm: " + len + ": ");
  if (dd_f && len>0)
      System.err.println(ByteUtils.bytesToHexString(ss));
  if (dd_f && len>0)
      System.err.println();
  return len;
 }

  
 /**
  * Returns 1 for null or empty data, a set error or a closed port; 2 when still busy after the
  * wait; 4 on any exception; 0 on success.
  */
 int wComm( byte[] ss, int sleep, int mode)
 {
  if (dd_f)
   { System.err.println( " PortObj --- in wComm byte: port=" + m_port + ", sleep=" +sleep+ ", mode=" +mode+ ", tata=" + m_tata +", err=" + m_error + ", dt=" + (new java.util.Date()) );
        for(int i=0;i<ss.length;i++)
       { int bt=ss[i];System.err.print( " "+Integer.toHexString( bt&0xff));if(i>0&&i%15==0) System.err.println(); }
        System.err.println(ByteUtils.bytesToHexString(ss));
        System.err.println();}
  if( ss==null || ss.length < 1 || m_error != 0 || !m_open) return 1;

   byte[] buff;
   int bufflen=128;
   if( ss.length < bufflen) buff = new byte[ss.length];
   else buff = new byte[bufflen];

  try
  {
   // Waits up to 20 times 100 ms while isBusy reports true.
   for( int c=0; c<20 && isBusy(); c++) Thread.sleep( 100);
   if( isBusy())
   {
    if (dd_f)
     System.err.println( " PortObj --- write byte not ready error1. ");
    return 2;
   }

   m_busy = true;
   m_error=0;
  if (dd_f)
   System.err.println( " PortObj --- ss.length " + ss.length);

   if( m_com)
   {
    synchronized( outputStream[pNum])
    {
         // Modes 1 and 2 first send ESC, '=' and the mode number as a prefix; other modes send the
         // data alone.
         if( mode==1) outputStream[pNum].write( (((char)27)+"="+(char)1).getBytes());
         else if( mode==2) outputStream[pNum].write( (((char)27)+"="+(char)2).getBytes());
         int sendlen=0;
   // Sends 128-byte chunks, the last one shorter: for 300 bytes, d=0 copies 0..127 and ends at
   // 128, the next pass copies 128..255, then bufflen shrinks to 44 and copies 256..299, leaving
   // d=300 and ending the loop.
   for( int d=0; d < ss.length; d++)
   {
       if (ss.length - sendlen < bufflen) {
         bufflen = ss.length - sendlen;
         buff = new byte[bufflen];
      }
      for( int e=0; e<bufflen; e++)
      {
       buff[e]=ss[d+e];
      }
      d+=bufflen-1;
      sendlen += bufflen;

          outputStream[pNum].write( buff);
          // The pause follows every chunk, the last included.
          Thread.sleep( m_tata);
   }
    }
   }

   for( int c=0; c<20 && isBusy(); c++) Thread.sleep( 100);
   if( isBusy()) if (dd_f){System.err.println( " PortObj --- write byte not ready error2. ");}
  }
  catch( Exception e)
  {
   m_busy = false;
    if (dd_f)
   System.err.println( " PortObj --- wComm byte failed! port=" + m_port + " \n " + e);
   return 4;
  }

  m_busy = false;

  if (dd_f)
   System.err.println( " PortObj --- wComm byte Done, port=" + m_port);

  return 0;
 }
 

 /**
  * Same return codes as the byte variant, and an unknown charset name gives 4. The prefix is
  * joined to the string before encoding, so it is encoded with m_ecode too, and everything goes
  * out in one write with no chunks or m_tata pauses.
  */
 int wComm( String s, int mode)
 {
     if (dd_f) {
         System.err.println(" PortObj --- in wComm String: port=" + m_port + ", mode=" + mode + ", err=" + m_error + ", dt=" + (new java.util.Date()));
         System.err.println(" PortObj --- ss=" + s + "|");
         byte[] bs = null;
         if (m_ecode == null)
             bs = s.getBytes();
         else {
             try {
                 bs = s.getBytes(m_ecode);
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }
         }
         System.err.println(ByteUtils.bytesToHexString(bs));
         System.err.println();
     }
    if( s==null || s.length() < 1 || m_error != 0 || !m_open) return 1;


  try
  {
   for( int c=0; c<20 && isBusy(); c++) Thread.sleep( 100);
   if( isBusy())
   {
    if (dd_f)
     System.err.println( " PortObj --- write string not ready error1. ");
    return 2;
   }

   m_busy = true;
   m_error=0;
      if (dd_f)
       System.err.println( " PortObj --- ss.length(): " + s.length());

   if( m_com)
   {
    synchronized(outputStream[pNum])
    {
         if( mode==1) s = ((char)27)+"="+(char)1+s;
         else if( mode==2) s = ((char)27)+"="+(char)2+s;


          if( m_ecode==null) outputStream[pNum].write( s.getBytes());
          else outputStream[pNum].write( s.getBytes( m_ecode));
    }
   }

   for( int c=0; c<20 && isBusy(); c++) Thread.sleep( 100);
   if( isBusy()) if (dd_f){System.err.println(" PortObj --- write string not ready error2. ");}
  }
  catch( Exception e)
  {
   m_busy = false;
      if (dd_f)
          System.err.println(" PortObj --- wComm String failed! port=" + m_port + " \n " + e);
   return 4;
  }

  m_busy = false;
  if (dd_f)
   System.err.println( " PortObj --- wComm String Done, port=" + m_port);

    return 0;
 }


 /**
  * Characters above 0xff become two bytes, high then low, others one byte: "AĀ" (U+0041, U+0100)
  * gives 0x41, 0x01, 0x00. Values 0x80 to 0xff come out as negative Java bytes.
  */
 static byte[] s2ba( String s)
 {
  StringBuffer sb = new StringBuffer(256);

  for( int i=0; i<s.length(); i++)
   {
     char cz = s.charAt( i);

     if( cz > 0xff)
     {
     sb.append( (char)( ( cz >>> 8) & 0xff));
     sb.append( (char)( cz & 0xff));
     }
     else sb.append( cz);
   }
   String s2 = sb.toString();
  byte[] b = new byte[ s2.length()];
  for( int j=0; j<s2.length(); j++) b[j] = (byte)s2.charAt( j);

  return b;
 }


 static byte[] utf8( String s)
 {
  return s.getBytes( StandardCharsets.UTF_8);
 }


 void setTata( int tt)
 {
  m_tata=tt;
 }

 
 /**
  * Ignoring case, COMn and /dev/ttyS(n-1) share slot n for n from 1 to 20, /dev/ttyACMk gets 21+k
  * and /dev/ttyUSBk gets 41+k for k up to 19, so /dev/ttyUSB3 gives 44. Slots 61 to 70 are never
  * returned.
  */
 int getPnum( String pn)
 {
  int i=0;
  if( pn.equalsIgnoreCase("COM1") || pn.equalsIgnoreCase( "/dev/ttyS0") ) i=1;
  else if( pn.equalsIgnoreCase("COM2") || pn.equalsIgnoreCase( "/dev/ttyS1")) i=2;
  else if( pn.equalsIgnoreCase("COM3") || pn.equalsIgnoreCase( "/dev/ttyS2")) i=3;
  else if( pn.equalsIgnoreCase("COM4") || pn.equalsIgnoreCase( "/dev/ttyS3")) i=4;
  else if( pn.equalsIgnoreCase("COM5") || pn.equalsIgnoreCase( "/dev/ttyS4")) i=5;
  else if( pn.equalsIgnoreCase("COM6") || pn.equalsIgnoreCase( "/dev/ttyS5")) i=6;
  else if( pn.equalsIgnoreCase("COM7") || pn.equalsIgnoreCase( "/dev/ttyS6")) i=7;
  else if( pn.equalsIgnoreCase("COM8") || pn.equalsIgnoreCase( "/dev/ttyS7")) i=8;
  else if( pn.equalsIgnoreCase("COM9") || pn.equalsIgnoreCase( "/dev/ttyS8")) i=9;
  else if( pn.equalsIgnoreCase("COM10") || pn.equalsIgnoreCase( "/dev/ttyS9")) i=10;
  else if( pn.equalsIgnoreCase("COM11") || pn.equalsIgnoreCase( "/dev/ttyS10")) i=11;
  else if( pn.equalsIgnoreCase("COM12") || pn.equalsIgnoreCase( "/dev/ttyS11")) i=12;
  else if( pn.equalsIgnoreCase("COM13") || pn.equalsIgnoreCase( "/dev/ttyS12")) i=13;
  else if( pn.equalsIgnoreCase("COM14") || pn.equalsIgnoreCase( "/dev/ttyS13")) i=14;
  else if( pn.equalsIgnoreCase("COM15") || pn.equalsIgnoreCase( "/dev/ttyS14")) i=15;
  else if( pn.equalsIgnoreCase("COM16") || pn.equalsIgnoreCase( "/dev/ttyS15")) i=16;
  else if( pn.equalsIgnoreCase("COM17") || pn.equalsIgnoreCase( "/dev/ttyS16")) i=17;
  else if( pn.equalsIgnoreCase("COM18") || pn.equalsIgnoreCase( "/dev/ttyS17")) i=18;
  else if( pn.equalsIgnoreCase("COM19") || pn.equalsIgnoreCase( "/dev/ttyS18")) i=19;
  else if( pn.equalsIgnoreCase("COM20") || pn.equalsIgnoreCase( "/dev/ttyS19")) i=20;
  else if( pn.equalsIgnoreCase("/dev/ttyACM0")) i=21;
  else if( pn.equalsIgnoreCase("/dev/ttyACM1")) i=22;
  else if( pn.equalsIgnoreCase("/dev/ttyACM2")) i=23;
  else if( pn.equalsIgnoreCase("/dev/ttyACM3")) i=24;
  else if( pn.equalsIgnoreCase("/dev/ttyACM4")) i=25;
  else if( pn.equalsIgnoreCase("/dev/ttyACM5")) i=26;
  else if( pn.equalsIgnoreCase("/dev/ttyACM6")) i=27;
  else if( pn.equalsIgnoreCase("/dev/ttyACM7")) i=28;
  else if( pn.equalsIgnoreCase("/dev/ttyACM8")) i=29;
  else if( pn.equalsIgnoreCase("/dev/ttyACM9")) i=30;
  else if( pn.equalsIgnoreCase("/dev/ttyACM10")) i=31;
  else if( pn.equalsIgnoreCase("/dev/ttyACM11")) i=32;
  else if( pn.equalsIgnoreCase("/dev/ttyACM12")) i=33;
  else if( pn.equalsIgnoreCase("/dev/ttyACM13")) i=34;
  else if( pn.equalsIgnoreCase("/dev/ttyACM14")) i=35;
  else if( pn.equalsIgnoreCase("/dev/ttyACM15")) i=36;
  else if( pn.equalsIgnoreCase("/dev/ttyACM16")) i=37;
  else if( pn.equalsIgnoreCase("/dev/ttyACM17")) i=38;
  else if( pn.equalsIgnoreCase("/dev/ttyACM18")) i=39;
  else if( pn.equalsIgnoreCase("/dev/ttyACM19")) i=40;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB0")) i=41;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB1")) i=42;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB2")) i=43;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB3")) i=44;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB4")) i=45;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB5")) i=46;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB6")) i=47;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB7")) i=48;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB8")) i=49;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB9")) i=50;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB10")) i=51;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB11")) i=52;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB12")) i=53;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB13")) i=54;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB14")) i=55;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB15")) i=56;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB16")) i=57;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB17")) i=58;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB18")) i=59;
  else if( pn.equalsIgnoreCase("/dev/ttyUSB19")) i=60;
  else synchronized( otherPorts)
  { // a slot for each other name, 71 to 99
   // A name already present keeps its slot; the first new name gets 71 + 0 = 71 and the second 72.
   otherPorts.putIfAbsent( pn, 71 + otherPorts.size() % 29);
   i=otherPorts.get( pn);
  }

  return i;
 }

  /**
   * Native methods implemented outside Java; algoID selects the algorithm, and checkPavo uses 1
   * for Encrypt and 2 for Decrypt.
   */
  public native byte[] Encrypt(int algoID, byte[] data);
  public native byte[] Decrypt(int algoID, byte[] data);
  public native String GetVersion();
}
