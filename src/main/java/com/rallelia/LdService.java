/*
 * Drives a serial text display as a JavaPOS line display service, turning LineDisplay calls into
 * short control byte sequences written through a PortObj. open reads the "sleep" and "Country"
 * entries, sets the Japan and Russia flags and calls initvar, which picks the country byte and the
 * character set. claim opens the port, polls until the display answers, then sends the init,
 * overwrite-mode, language and cursor-off sequences. displayText resends the language, blink and
 * cursor-position sequences before the text, then moves the tracked cursor. cmd_lang and cmd_blink
 * are shared arrays rewritten in place by several methods, and the text calls need open, claim and
 * setDeviceEnabled(true) first.
 */
package com.rallelia;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService114;

import com.JposEntryConstLineDisplay;

//
// LD service class
public class LdService extends DeviceService implements LineDisplayService114, JposConst {
   boolean[] run_f = new boolean[32];
   /**
    * Port created by claim and closed by release or a failed claim; until the first claim it is
    * null, so each path that calls send checks m_Claimed first.
    */
   PortObj po; 

   /**
    * Rows, columns and character set are reset by initvar; brightness changes only in
    * setDeviceBrightness, where a stored 0 also makes displayText skip the blink command.
    */
   int m_Rows = 2,m_DeviceBrightness = 100,m_CharacterSet = 437,m_Columns = 20;
   /**
    * Country entry from the JposEntry, rewritten in open to the spelling in getCountryProps when
    * the two match ignoring case; null when the entry is absent.
    */
   String m_country;
   /**
    * Charset name chosen by setCharacterSet; claim hands it to the port, and displayText uses it
    * to encode text when neither the Japan nor the Russia path applies.
    */
   String m_encoding;
   byte[] cmd_init = {0x1b,0x40 };
   byte[] cmd_mode_overwrite = {0x1f,0x01 };
   byte[] cmd_mode_verticalScroll = {0x1f,0x02 };
   byte[] cmd_mode_horizontalScroll = {0x1f,0x03 };
   /**
    * Two three-byte commands. Byte 2 is the code page selector written by setCharacterSet, and
    * byte 5 is the country selector written by initvar. The array is changed in place, so each
    * later send uses the values set last.
    */
   byte[] cmd_lang = {0x1b,0x74,0x00,0x1b,0x52,0x00 };
   byte[] cmd_curoff = {0x1f,0x43,0x00 };
   byte[] cmd_brightness_1 = {0x1f,0x43,0x01 };
   byte[] cmd_brightness_2 = {0x1f,0x43,0x02 };
   byte[] cmd_brightness_3 = {0x1f,0x43,0x03 };
   byte[] cmd_brightness_4 = {0x1f,0x43,0x04 };
   byte[] cmd_cleartext = {0x0c};
   /**
    * The third byte is replaced on every displayText call, with the blink rate or with zero.
    */
   byte[] cmd_blink  = {0x1F,0x45,0x32 };
   /**
    * Delay handed to the port's byte write. It comes from the "sleep" entry and defaults to 800.
    */
   int m_sleep;

   /**
    * jp_f is set only in open. rus_f is set in open for Russia, but setCharacterSet clears it and
    * turns it back on only for 866. initvar gives Russia 866, so the flag survives open.
    */
   boolean jp_f,rus_f;
   /**
    * Country byte picked by initvar; setCharacterSet copies it back into cmd_lang[5] before the
    * 866 and 932 branches override it.
    */
   byte m_countryLang;
   /**
    * Charset names taken from MsgString, one for each code page that setCharacterSet accepts.
    */
   public static final String CP_437_STRING = MsgString.CP_437_STRING;
   public static final String CP_737_STRING = MsgString.CP_737_STRING;
   public static final String CP_775_STRING = MsgString.CP_775_STRING;
   public static final String CP_850_STRING = MsgString.CP_850_STRING;
   public static final String CP_852_STRING = MsgString.CP_852_STRING;
   public static final String CP_855_STRING = MsgString.CP_855_STRING;
   public static final String CP_857_STRING = MsgString.CP_857_STRING;
   public static final String CP_858_STRING = MsgString.CP_858_STRING;
   public static final String CP_860_STRING = MsgString.CP_860_STRING;
   public static final String CP_862_STRING = MsgString.CP_862_STRING;
   public static final String CP_863_STRING = MsgString.CP_863_STRING;
   public static final String CP_864_STRING = MsgString.CP_864_STRING;
   public static final String CP_865_STRING = MsgString.CP_865_STRING;
   public static final String CP_866_STRING = MsgString.CP_866_STRING;
   public static final String CP_874_STRING = MsgString.CP_874_STRING;
   public static final String CP_932_STRING = MsgString.CP_932_STRING;
   public static final String CP_936_STRING = MsgString.CP_936_STRING;
   public static final String CP_949_STRING = MsgString.CP_949_STRING;
   public static final String CP_950_STRING = MsgString.CP_950_STRING;
   public static final String CP_1250_STRING = MsgString.CP_1250_STRING;
   public static final String CP_1251_STRING = MsgString.CP_1251_STRING;
   public static final String CP_1252_STRING = MsgString.CP_1252_STRING;
   public static final String CP_1253_STRING = MsgString.CP_1253_STRING;
   public static final String CP_1254_STRING = MsgString.CP_1254_STRING;
   public static final String CP_1255_STRING = MsgString.CP_1255_STRING;
   public static final String CP_1256_STRING = MsgString.CP_1256_STRING;
   public static final String CP_1257_STRING = MsgString.CP_1257_STRING;
   public static final String CP_1258_STRING = MsgString.CP_1258_STRING;
   public static final String CP_28597_STRING = MsgString.CP_28597_STRING; 
   public static final String CP_28598_STRING = MsgString.CP_28598_STRING; 
   public static final String CP_65001_STRING = MsgString.CP_65001_STRING; 

/**
 * Error properties, cleared by initvar on each open and release.
 */
int m_ErrorLevel,m_ErrorStation,m_ResultCode,m_ResultCodeExtended;
String m_ErrorString;
/**
 * Zero-based cursor kept by the service. displayText sends these values plus one, and clearText
 * resets them.
 */
int m_CursorRow,m_CursorColumn,m_InterCharacterWait,m_BlinkRate;
/**
 * When false, displayText writes the text but leaves m_CursorRow and m_CursorColumn unchanged.
 */
boolean m_CursorUpdate;

   public LdService(){
      if (d_f) System.err.println(" LdService --- LdService cntr: "+new java.util.Date()); 
   }

   //
   // output to display

   int send(String s){
      if (d_f) System.err.println(" LdService --- in send string, dt="+new java.util.Date()); 
      int r = po.wComm(s,2);
      if (d_f) System.err.println(" LdService --- out send="+r+", dt="+new java.util.Date()); 
      if (d_f&&r!=0) System.err.println(" LdService --- write failed! "); 
      return r;
   }

   /**
    * Same as the string form, but writes raw bytes and passes m_sleep along to the port.
    */
   int send(byte[] ba){
      if (d_f) System.err.println(" LdService --- in send bytes, dt="+new java.util.Date()); 
      int r = po.wComm(ba,m_sleep,2);
      if (d_f) System.err.println(" LdService --- out send="+r+", dt="+new java.util.Date()); 
      if (d_f&&r!=0) System.err.println(" LdService --- write failed! "); 
      return r;
   }
 
   /**
    * Resets to the unclaimed, disabled state and rebuilds cmd_lang from m_country. For "Japan":
    * cmd_lang[5]=0x08, then setCharacterSet(932) sets byte 2 to 0x01. For "France": byte 5 is
    * 0x01, and 437 falls to the fallback branch of setCharacterSet, which gives byte 2 the value 0
    * and the 437 encoding.
    */
   void initvar(){
      m_Claimed = false; m_Enabled = false; m_Freezed = false;
      m_Health = "Good!"; m_ResultCode = JPOS_E_NOTCLAIMED; m_ResultCodeExtended = 0;
      m_State = JPOS_S_IDLE;
      m_ErrorLevel = 0; m_ErrorStation = 0; m_ErrorString = "";

      m_Columns = 20; m_Rows = 2;
      m_CursorUpdate = true;
      m_BlinkRate = 40;
      m_CharacterSet = 437;
      // Both selector bytes are cleared first, so no value from an earlier country or character
      // set carries over.
      cmd_lang[2] = 0x00;
      cmd_lang[5] = 0x00;

      // no Country property falls through to the default table
      switch(m_country == null ? "" : m_country){
          case "U.S.A":
              cmd_lang[5] = 0x00;
              break;
          case "France":
              cmd_lang[5] = 0x01;
              break;
          case "Germany":
              cmd_lang[5] = 0x02;
              break;
          case "U.K.":
              cmd_lang[5] = 0x03;
              break;
          case "Denmark I":
              cmd_lang[5] = 0x04;
              break;
          case "Sweden":
              cmd_lang[5] = 0x05;
              break;
          case "Italy":
              cmd_lang[5] = 0x06;
              break;
          case "Spain":
              cmd_lang[5] = 0x07;
              break;
          // Japan and Russia are the only countries that also change the code page; the others
          // change only the country byte.
          case "Japan":
              m_CharacterSet = 932;
              cmd_lang[2] = 0x01;
              cmd_lang[5] = 0x08;
              break;
          case "Norway":
              cmd_lang[5] = 0x09;
              break;
          case "Denmark II":
              cmd_lang[5] = 0x0a;
              break;
          case "Slavonic":
              cmd_lang[5] = 0x0b;
              break;
          case "Russia":
              m_CharacterSet = 866;
              cmd_lang[2] = 0x0f;
              cmd_lang[5] = 0x0c;
              break;
          default:
              cmd_lang[5] = 0x00;
              break;
      }      
      // Saved so that setCharacterSet can put the country byte back after a character set that
      // overrides it.
      m_countryLang = cmd_lang[5];
      // Derives m_encoding and cmd_lang[2] from m_CharacterSet; an exception here is only printed,
      // so open and release go on.
      try {
          setCharacterSet(m_CharacterSet);
      }
      catch (JposException e){
          e.printStackTrace();
      }
   }

   public String getDeviceServiceDescription()throws JposException{ 
      return (deviceServiceDescription);
   }

   public int getDeviceServiceVersion()throws JposException{ 
      return (deviceServiceVersion);
   }

   public String getPhysicalDeviceDescription()throws JposException{ 
      return (physicalDeviceDescription);
   }

   public String getPhysicalDeviceName()throws JposException{
      return (physicalDeviceName);
   }

   /**
    * Needs open and claimed. Enabling sends only the cursor-off sequence; disabling sends nothing
    * and only clears the flag that the text methods check.
    */
   public void setDeviceEnabled(boolean enabled) throws JposException{
      if (d_f) System.err.println(" LdService --- set deviceEnabled, dt="+new java.util.Date()); 
      if(!m_Opened) throw new JposException(JPOS_E_CLOSED);
      if(!m_Claimed) throw new JposException(JPOS_E_NOTCLAIMED);
      m_Enabled = enabled;
      if(enabled){
          send(cmd_curoff);
      }
   }

   public boolean getFreezeEvents()throws JposException{
      if (d_f) System.err.println(" LdService --- in getFreezeEvents: "+new java.util.Date()); 
      return m_Freezed;
   }

   /**
    * Only stores the flag; nothing in this class reads it except getFreezeEvents.
    */
   public void setFreezeEvents(boolean freeze)throws JposException{
      if (d_f) System.err.println(" LdService --- in setFreezeEvents : "+new java.util.Date()); 
      m_Freezed = freeze;
   }

   /**
    * A second claim while claimed returns at once. Otherwise it opens the port, probes the
    * display, marks it claimed and sends the start-up sequences, throwing if any step fails.
    */
   public void claim(int timeout) throws JposException{
      int r = 1;
      if (d_f) System.err.println(" LdService --- in claim: "+new java.util.Date());
      if(!m_Opened) throw new JposException(JPOS_E_CLOSED);
      if(m_Claimed) return;

      // The port gets the encoding picked at open time. A later setCharacterSet changes m_encoding
      // for displayText, but that value reaches the port only on the next claim.
      po = new PortObj(null,m_port,m_baud);
      po.setwto(1000);
      po.seths(false); 
      po.setecode(m_encoding);
      po.open();
      r = po.getError();
      // If the port fails to open, it is closed again and the port's own error code becomes the
      // exception code.
      if (r != JPOS_SUCCESS){
          po.close(1);
          throw new JposException(r);
      }
      // A short read timeout keeps each probe in the polling loop brief.
      po.setrto(100);
      r = 1;
      // poll the display until it answers or the timeout is used up
      for(int i = 0; r != JPOS_SUCCESS && (timeout == JPOS_FOREVER || i <= timeout); i += 300){
          r = po.checkPavo()?JPOS_SUCCESS:1;  
          if (d_f) System.err.println(" LdService --- in claim . checkpavo"+i+", dt="+new java.util.Date());
          if (r != JPOS_SUCCESS) waitx(50);
      }
      // Set before the failure check because release throws JPOS_E_ILLEGAL when unclaimed; this
      // way release can close the port and run initvar before UNKNOWN_DEVICE is thrown.
      m_Claimed = true;
      if(r != JPOS_SUCCESS){
          if (d_f) System.err.println(" LdService --- claim failed: "+r);
          release();
          throw new JposException(ErrorCodeExtended.UPOS_EX_UNKNOWN_DEVICE);
      }
      //0x1b,0x40
      r = send(cmd_init);
      //0x1f,0x01
      r |= send(cmd_mode_overwrite);
      //0x1b,0x74,n,0x1b,0x52,n
      r |= send(cmd_lang);
      //0x1f,0x43,0x00
      r |= send(cmd_curoff);
      // Any failed write in the sequence fails the claim. The port is closed directly here and
      // initvar is not run, unlike the probe-failure path.
      if (r != JPOS_SUCCESS) {
          m_Claimed = false;
          po.close(3);
          throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);
      }
      m_Claimed = true;
   }

   /**
    * Releases first when claimed, so the port is closed before the service is marked closed.
    */
   public void close() throws JposException{
      if (d_f) System.err.println(" LdService --- in close: "+new java.util.Date());
      if(m_Claimed) release();
      m_Opened = false;
      if (d_f) System.err.println(" LdService --- closed: "+new java.util.Date());
   }

   /**
    * The health text is set to "Not Complete" before the state checks, so a failed or thrown check
    * leaves that text in m_Health.
    */
   public void checkHealth(int level) throws JposException{
      if (d_f) System.err.println(" LdService --- in checkHealth: "+new java.util.Date());
      m_Health = "Execute HCheck: Not Complete";
      if(!m_Opened) throw new JposException(JPOS_E_CLOSED);
      if(!m_Claimed) throw new JposException(JPOS_E_NOTCLAIMED);
      if(!m_Enabled) throw new JposException(JPOS_E_DISABLED);
       
      //0x1b,0x40
      int r = send(cmd_init);
      //0x1f,0x02
      r |= send(cmd_mode_verticalScroll);
      //0x1b,0x74,n,0x1b,0x52,n
      r |= send(cmd_lang);
      //0x1f,0x01
      r |= send(cmd_mode_overwrite);
      if (r != JPOS_SUCCESS) throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);
      // displayTextAt moves the tracked cursor, so after the health check the cursor sits after
      // the logical name on row 1, unless it wrapped.
      displayTextAt(0,0,"Execute HCheck!!",LineDisplayConst.DISP_DT_BLINK);
      displayTextAt(1,0,"LName="+ft.logicalName ,LineDisplayConst.DISP_DT_BLINK);
      m_Health = "Execute HCheck: Complete";
   }

   /**
    * Accepts any command and only logs; data and object are left untouched.
    */
   public void directIO(int command,int[] data,Object object) throws JposException{
      if (d_f) System.err.println(" LdService --- in directIO: "+new java.util.Date());
      
   }

   /**
    * A second open while open returns at once. super.open runs first, then the jposEntry
    * properties are read before initvar.
    */
   public void open(String logicalName,EventCallbacks cb) throws JposException{
       String s_tmp = "";
       if (d_f) System.err.println(" LdService --- in open: "+new java.util.Date());
       if (m_Opened) return;
       super.open(logicalName,cb);
       
       // A missing entry or a failed lookup leaves s_tmp null or empty, and the delay falls back
       // to 800.
       try{ s_tmp = (String)jposEntry.getPropertyValue("sleep"); } 
       catch(Exception ee){ System.err.println(" DeviceService --- get(sleep) error!"); }
       if (d_f) System.err.println(" DeviceService --- sleep: "+s_tmp);
       if(s_tmp!=null&&s_tmp.length() >=1 ){
           // Integer.decode accepts hex and octal, so "0x320" gives 800 and "010" gives 8. A
           // non-numeric value throws NumberFormatException out of open.
           m_sleep = Integer.decode(s_tmp);
       }
       else{
           m_sleep = 800;
       }
       jp_f = false;
       rus_f = false;
       try{ m_country = (String)jposEntry.getPropertyValue("Country"); } 
       catch(Exception ee){ System.err.println(" DeviceService --- get(country) error!"); }
       if (d_f) System.err.println(" DeviceService --- country: "+m_country);
       // Case normalisation lets initvar's case-sensitive switch match, so "japan" becomes "Japan"
       // when the list holds that spelling. A null country matches nothing, because
       // equalsIgnoreCase(null) is false.
       for(String c : JposEntryConstLineDisplay.getCountryProps()){
           if(c.equalsIgnoreCase(m_country)) m_country = c;
       }
       if(m_country!=null&&m_country.length() > 0 ){
           if (m_country.equalsIgnoreCase("Japan")) {
               jp_f = true;
           }else if(m_country.equalsIgnoreCase("Russia")){
               rus_f = true;
           }
       }
       if (d_f) System.err.println(" DeviceService --- jp_f: "+jp_f);
       if (d_f) System.err.println(" DeviceService --- rus_f: "+rus_f);

       // initvar runs after the flags are set and before m_Opened becomes true; it reads m_country
       // and can reset rus_f through setCharacterSet.
       initvar();
       ecb = cb;
       m_Opened = true;
   }

   /**
    * Throws JPOS_E_ILLEGAL when not claimed. It disables, closes the port and runs initvar, which
    * resets the character set to the country default, so a setCharacterSet made while claimed is
    * lost.
    */
   public void release() throws JposException{
      if (d_f) System.err.println(" LdService --- in release: "+new java.util.Date());
      if(!m_Claimed) throw new JposException(JPOS_E_ILLEGAL);
      setDeviceEnabled(false);
      m_Claimed = false;
      po.close(1);
      initvar();
      if (d_f) System.err.println(" LdService --- released! ");
   }

   public int getCapBlink() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCapBlink: "+new java.util.Date()); 
      return LineDisplayConst.DISP_CB_BLINKALL;
   }	

   public boolean getCapBrightness() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCapBrightness: "+new java.util.Date()); 
      return true;
   }	

   /**
    * Kana is reported only when the Country entry was Japan, whatever the current character set.
    */
   public int getCapCharacterSet() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCapCharSet: "+new java.util.Date()); 
      if(jp_f){
          return LineDisplayConst.DISP_CCS_KANA;
      }else{
          return LineDisplayConst.DISP_CCS_ASCII;
      }         
   }	

   public boolean getCapDescriptors() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCapDescriptors: "+new java.util.Date()); 
      return false;
   }	

   public boolean getCapHMarquee() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCapHMarquee: "+new java.util.Date()); 
      return false;
   }	

   public boolean getCapICharWait() throws JposException{
      if (d_f) System.err.println(" ld --- in getCapICharWait: "+new java.util.Date()); 
      return false;
   }	

   public boolean getCapVMarquee() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapVMarquee: "+new java.util.Date()); 
      return false;
   }	

   public int getCharacterSet() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCharSet: "+new java.util.Date()); 
       return(m_CharacterSet);
   }	

   /**
    * Needs no open or claim and sends nothing. The new cmd_lang bytes reach the display on the
    * next displayText or checkHealth. jp_f is not touched, so a Japan device keeps the s2ba path
    * under any code page.
    */
   public void setCharacterSet(int characterSet) throws JposException{
      if (d_f) System.err.println(" LdService --- in setCharSet: "+characterSet+", "+new java.util.Date()); 
      m_CharacterSet = characterSet;
      // The country byte is restored first; only the 866 and 932 branches then replace it.
      cmd_lang[5] = m_countryLang;
      rus_f = false;
      if(characterSet==737){
          cmd_lang[2] = 0x15;
          m_encoding = CP_737_STRING;
      }else if(characterSet==775){
          cmd_lang[2] = 0x39;
          m_encoding = CP_775_STRING;
      }else if(characterSet==850){
          cmd_lang[2] = 0x02;
          m_encoding = CP_850_STRING;
      }else if(characterSet==852){
          cmd_lang[2] = 0x12;
          m_encoding = CP_852_STRING;
      }else if(characterSet==855){
          cmd_lang[2] = 0x20;
          m_encoding = CP_855_STRING;
      }else if(characterSet==857){
          cmd_lang[2] = 0x09;
          m_encoding = CP_857_STRING;
      }else if(characterSet==858){
          cmd_lang[2] = 0x13;
          m_encoding = CP_858_STRING;
      }else if(characterSet==860){
          cmd_lang[2] = 0x03;
          m_encoding = CP_860_STRING;
      }else if(characterSet==862){
          cmd_lang[2] = 0x1b;
          m_encoding = CP_862_STRING;
      }else if(characterSet==863){
          cmd_lang[2] = 0x04;
          m_encoding = CP_863_STRING;
      }else if(characterSet==864){
          cmd_lang[2] = 0x16;
          m_encoding = CP_864_STRING;
      }else if(characterSet==865){
          cmd_lang[2] = 0x05;
          m_encoding = CP_865_STRING;
      }else if(characterSet==866){
          cmd_lang[2] = 0x0f;
          // Code page 866 also forces country byte 0x0c and turns on the Russian byte mapping in
          // displayText, the same as Country Russia.
          cmd_lang[5] = 0x0c;
          m_encoding = CP_866_STRING;
          rus_f = true;
      }else if(characterSet==874){
          cmd_lang[2] = 0x37;
          m_encoding = CP_874_STRING;
      }else if(characterSet==932){
          cmd_lang[2] = 0x01;
          // Code page 932 forces country byte 0x08, the value initvar uses for Japan.
          cmd_lang[5] = 0x08;
          m_encoding = CP_932_STRING;
      }else if(characterSet==936){
          cmd_lang[2] = 0x19;
          m_encoding = CP_936_STRING;
      }else if(characterSet==949){
          // Java bytes are signed, so -0x7f is stored as 0x81 (256 - 127 = 129), and -0x6e below
          // as 0x92 (256 - 110 = 146).
          cmd_lang[2] = -0x7f;
          m_encoding = CP_949_STRING;
      }else if(characterSet==950){
          cmd_lang[2] = -0x6e;
          m_encoding = CP_950_STRING;
      }else if(characterSet==1250){
          cmd_lang[2] = 0x0b;
          m_encoding = CP_1250_STRING;
      }else if(characterSet==1251){
          cmd_lang[2] = 0x0e;
          m_encoding = CP_1251_STRING;
      }else if(characterSet==1252){
          cmd_lang[2] = 0x10;
          m_encoding = CP_1252_STRING;
      }else if(characterSet==1253){
          cmd_lang[2] = 0x2f;
          m_encoding = CP_1253_STRING;
      }else if(characterSet==1254){
          cmd_lang[2] = 0x32;
          m_encoding = CP_1254_STRING;
      }else if(characterSet==1255){
          cmd_lang[2] = 0x31;
          m_encoding = CP_1255_STRING;
      }else if(characterSet==1256){
          cmd_lang[2] = 0x18;
          m_encoding = CP_1256_STRING;
      }else if(characterSet==1257){
          cmd_lang[2] = 0x33;
          m_encoding = CP_1257_STRING;
      }else if(characterSet==1258){
          cmd_lang[2] = 0x34;
          m_encoding = CP_1258_STRING;
      }else if(characterSet==28597){
          cmd_lang[2] = 0x36;
          m_encoding = CP_28597_STRING;
      }else if(characterSet==28598){
          cmd_lang[2] = 0x38;
          m_encoding = CP_28598_STRING;
      }else if(characterSet==65001){
          cmd_lang[2] = 0x66;
          m_encoding = CP_65001_STRING;
      }
      else{
          // Any unlisted value, 437 included, ends here. setCharacterSet(1234) leaves
          // m_CharacterSet at 437 and byte 2 at 0, and throws nothing.
          cmd_lang[2] = 0x00;
          m_CharacterSet = 437;
          m_encoding = CP_437_STRING;
      }
   }	

   /**
    * Each of the 31 values has a branch in setCharacterSet; 437 is handled by the fallback.
    */
   public String getCharacterSetList() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCharSetList: "+new java.util.Date()); 
      return "437,737,775,850,852,855,857,858,860,862,863,864,865,866,874,932,936,949,950,1250,1251,1252,1253,1254,1255,1256,1257,1258,28597,28598,65001";
   }

   public int getColumns() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getColumns: "+new java.util.Date()); 
      return m_Columns;
   }	

   /**
    * One window only: it is always 0, and setCurrentWindow ignores its argument.
    */
   public int getCurrentWindow() throws JposException {
      if (d_f) System.err.println(" LdService --- in getCurrentWindow: "+new java.util.Date()); 
      return 0;
   }

   public void setCurrentWindow(int window) throws JposException{
      if (d_f) System.err.println(" LdService --- in setCurrentWindow: "+new java.util.Date()); 
      
   }

   public int getCursorColumn() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCursorColumn: "+new java.util.Date()); 
      return m_CursorColumn;
   }

   /**
    * Stored without a range check; displayText sends column+1 as a single character, so
    * out-of-range values go to the display as they are.
    */
   public void setCursorColumn(int column) throws JposException{ 
      if (d_f) System.err.println(" LdService --- in setCursorColumn: "+new java.util.Date()); 
      m_CursorColumn = column;
   }

   public int getCursorRow() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCursorRow: "+new java.util.Date());
      return m_CursorRow;
   }
   
   public void setCursorRow(int row) throws JposException{ 
      if (d_f) System.err.println(" LdService --- in setCursorRow: "+new java.util.Date());
      m_CursorRow = row; 
   }
   public boolean getCursorUpdate() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getCursorUpdate: "+new java.util.Date()); 
      return m_CursorUpdate;
   }

   public void setCursorUpdate(boolean update) throws JposException{
      if (d_f) System.err.println(" LdService --- in setCursorUpdate: "+new java.util.Date()); 
      m_CursorUpdate = update;
   }	

   public int getDeviceBrightness() throws JposException{
      if (d_f) System.err.println(" LdService --- in getDeviceBrightness: "+new java.util.Date()); 
      return m_DeviceBrightness;
   }

   /**
    * Maps the value to four levels. 1 or 5-25 gives level 1, 2 or 26-50 level 2, 3 or 51-75 level
    * 3, and every other nonzero value (4, 76 and up, negatives) level 4. For example 30 gives
    * level 2. Zero sends an empty string.
    */
   public void setDeviceBrightness(int brightness)throws JposException{
      if (d_f) System.err.println(" LdService --- in setDeviceBrightness: "+new java.util.Date()); 
      if(!m_Opened) throw new JposException(JPOS_E_CLOSED);
      if(!m_Claimed) throw new JposException(JPOS_E_NOTCLAIMED);
      m_DeviceBrightness = brightness;
      if(brightness==0){
          send("");
      }
      else if(brightness==1||(brightness>4&&brightness<=25)){
          send(cmd_brightness_1);
      }
      else if(brightness==2||(brightness>25&&brightness<=50)){
          send(cmd_brightness_2);
      }
      else if(brightness==3||(brightness>50&&brightness<=75)){
          send(cmd_brightness_3);
      }
      else{
          send(cmd_brightness_4);
      }
   }

   /**
    * The physical size is reported from the same fields as Columns and Rows, since one window
    * covers the whole display.
    */
   public int getDeviceColumns() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getDeviceColumns: "+new java.util.Date());
      return m_Columns;
   }

   public int getDeviceDescriptors() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getDeviceDescriptors: "+new java.util.Date());
      return 0;
   }
   
   public int getDeviceRows() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getDeviceRows: "+new java.util.Date()); 
      return m_Rows;
   }
   
   public int getDeviceWindows() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getDeviceWindows: "+new java.util.Date()); 
      return 0;
   }

   public int getInterCharacterWait() throws JposException{
      if (d_f) System.err.println(" LdService --- in getInterCharWait: "+new java.util.Date()); 
      return m_InterCharacterWait;
   }

   public void setInterCharacterWait(int waitTime) throws JposException{
      if (d_f) System.err.println(" LdService --- in setInterCharWait: "+new java.util.Date()); 
      m_InterCharacterWait = waitTime;
   }

   public int getMarqueeFormat() throws JposException{
      if (d_f) System.err.println(" LdService --- in getMarqueeFormat: "+new java.util.Date()); 
      return 0;
   }

   public void setMarqueeFormat(int format) throws JposException{
      if (d_f) System.err.println(" LdService --- in setMarqueeFormat: "+format+", "+new java.util.Date()); 
      
   }	

   public int getMarqueeRepeatWait() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getMarqueeRepeatWait: "+new java.util.Date()); 
      return 0;
   }

   public void setMarqueeRepeatWait(int waitTime) throws JposException{ 
      if (d_f) System.err.println(" LdService --- in setMarqueeRepeatWait: "+waitTime+", "+new java.util.Date()); 
      
   }

   public int getMarqueeType() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getMarqueeTyep: "+new java.util.Date()); 
      return 0;
   }

   public void setMarqueeType(int type) throws JposException{ 
      if (d_f) System.err.println(" LdService --- in setMarqueeType: "+type+", "+new java.util.Date()); 
      
   }

   public int getMarqueeUnitWait() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getMarqueeUnitWait: "+new java.util.Date()); 
      return 0;
   }

   public void setMarqueeUnitWait(int waitTime) throws JposException{ 
      if (d_f) System.err.println(" LdService --- in setMarqueeUnitWait: "+waitTime+", "+new java.util.Date()); 
      
   }

   public int getRows() throws JposException{ 
      if (d_f) System.err.println(" LdService --- in getRows: "+new java.util.Date()); 
      return m_Rows;
   }
   
   public void clearDescriptors() throws JposException{
      if (d_f) System.err.println(" LdService --- in clearDescriptors: "+new java.util.Date()); 
      
   }

   /**
    * Sends form feed and resets the tracked cursor to the top-left, but only when the write
    * succeeds; a failed write leaves it unchanged.
    */
   public void clearText() throws JposException{
      if (d_f) System.err.println(" LdService --- in clearText: "+new java.util.Date()); 
      if(!m_Opened) throw new JposException(JPOS_E_CLOSED);
      if(!m_Claimed) throw new JposException(JPOS_E_NOTCLAIMED);
      if(!m_Enabled) throw new JposException(JPOS_E_DISABLED);       
      //0x0c
      int r = send(cmd_cleartext);
      if (r != JPOS_SUCCESS) throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);
      m_CursorColumn = 0;
      m_CursorRow = 0;
   }
   
   public void createWindow(int row,int column,int height,int width,int viewportRow,int viewportColumn) throws JposException{
      if (d_f) System.err.println(" LdService --- in createWindow: "+new java.util.Date()); 
      
   }

   public void destroyWindow() throws JposException{
      if (d_f) System.err.println(" LdService --- in destroyWindow: "+new java.util.Date()); 
      
   }

   /**
    * Order: language, blink, cursor off, cursor position, text, then cursor tracking. The language
    * sequence goes out before the empty-text check, so an empty string still sends it and leaves
    * the cursor unchanged. A null data throws NullPointerException after that send.
    */
   public void displayText(String data,int attribute) throws JposException{
      String out = null;
      if (d_f) System.err.println(" LdService --- in displayText: "+new java.util.Date()); 
      if(!m_Opened) throw new JposException(JPOS_E_CLOSED);
      if(!m_Claimed) throw new JposException(JPOS_E_NOTCLAIMED);
      if(!m_Enabled) throw new JposException(JPOS_E_DISABLED);       

      //0x1b,0x74,n,0x1b,0x52,n
      int r = send(cmd_lang);
      if (r != JPOS_SUCCESS) throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);

      if (d_f) System.err.println(" LdService --- attr="+attribute+", jp="+jp_f+", rus="+rus_f+", data="+data); 

      if (data.length()<1){ return; }

      // the blink setting is only sent while the display is lit
      if(m_DeviceBrightness != 0){
          //0x1F,0x45,rate
          if(attribute==LineDisplayConst.DISP_DT_BLINK){
              // The rate is cut to one byte, so a stored rate of 300 is sent as 44 (300 - 256).
              cmd_blink[2] = (byte)m_BlinkRate;
          }else{
              cmd_blink[2] = 0;
          }
          r = send(cmd_blink);
          if (r != JPOS_SUCCESS) throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);
      }

      //0x1f,0x43,0x00
      r = send(cmd_curoff);
      if (r != JPOS_SUCCESS) throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);

      //0x1f,"$",column,row
      out = String.valueOf((char)0x1f);
      out +=(char)0x24;
      out +=(char)(m_CursorColumn+1);
      out +=(char)(m_CursorRow+1);
      r = send(out);
      if (r != JPOS_SUCCESS) throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);

      byte[] data_Japan = null;
      byte[] data_rus = null;
      if (jp_f){
          // Japan model use specific code. need s2ba
          data_Japan = PortObj.s2ba(data);
          if (d_f){
              System.err.println(" LdService --- s2ba jp data.bytes, jp_f="+jp_f);
              for(int i=0;i<data_Japan.length;i++){
                      // Debug hex dump, two digits per byte, with a line break after index 22 and
                      // every 22 bytes after that.
                      System.err.print(" "+Integer.toString((data_Japan[i] & 0xff) + 0x100, 16).substring(1));
                      if(i>0&&i%22==0) System.err.println();
              }
              System.err.println();
          }
          r = send(data_Japan);
      }else if(rus_f){
          // map characters to code page 866 where a mapping exists
          try{
              // One byte per character: from cp866Map when the character is there, otherwise the
              // first byte of that character in the platform's default encoding.
              data_rus = new byte[data.length()];
              for(int i=0;i<data.length();i++){
                  String ss1 = String.valueOf(data.charAt(i));
                  if(CharsetMap.cp866Map.containsKey(ss1)){
                      data_rus[i] = CharsetMap.cp866Map.get(ss1);
                  }else{
                      data_rus[i] = String.valueOf(data.charAt(i)).getBytes()[0];
                  }
              }
          }catch(Exception ee){
              ee.printStackTrace();
          }
          r = send(data_rus);
      }else{
          try{
              // With no encoding the platform default is used. An unknown charset name throws,
              // which sets r nonzero and becomes UPOS_EX_TIMEOUT.
              if(m_encoding==null){
                  r = send(data.getBytes());
              }
              else{
                  r = send(data.getBytes(m_encoding));
              }
          }catch(Exception ee){
              r = JPOS_SUCCESS+1;
              ee.printStackTrace();
          }
      }
      if (r != JPOS_SUCCESS) throw new JposException(ErrorCodeExtended.UPOS_EX_TIMEOUT);
      // The cursor moves once per byte sent on the Japan and Russia paths and once per char
      // otherwise, so on the Japan path a character that s2ba turns into several bytes moves it
      // several columns.
      int loop = 0;
      if (jp_f) loop = data_Japan.length;
      else if (rus_f) loop = data_rus.length;
      else loop = data.length();
      // advance cursor column and row, wrapping at the display edges
      for(int i=0;i<loop;i++){
          if (!m_CursorUpdate) continue;
          m_CursorColumn +=1; 
          if(m_CursorColumn>=m_Columns){
              m_CursorColumn = 0;
              m_CursorRow +=1;
          }
          if(m_CursorRow>=m_Rows){
              m_CursorRow = 0;
          }  
      }
      if (d_f) System.err.println(" LdService --- out displayText: cc="+m_CursorColumn+", cr="+m_CursorRow+", dt="+new java.util.Date());
   }

   /**
    * The cursor is set before displayText runs its checks, so it stays at row and column even when
    * displayText throws.
    */
   public void displayTextAt(int row,int column,String data,int attribute) throws JposException{
      if (d_f) System.err.println(" LdService --- in displayTextAt: row="+row+", col="+column+", dt="+new java.util.Date()); 
      m_CursorColumn = column;
      m_CursorRow = row;
      displayText(data,attribute);
   }

   public void refreshWindow(int window) throws JposException{
      if (d_f) System.err.println(" LdService --- in refreshWindow: "+new java.util.Date()); 
      
   }

   /**
    * Direction and units are ignored, and the text on the display is not moved.
    */
   public void scrollText(int direction,int units) throws JposException{
      if (d_f) System.err.println(" LdService --- in scrollText: "+new java.util.Date()); 
      
   }

   public void setDescriptor(int descriptor,int attribute) throws JposException{
      if (d_f) System.err.println(" LdService --- in setDescriptor: "+new java.util.Date()); 
      
   }	

   public int getCapPowerReporting() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapPowerReporting: "+new java.util.Date()); 
      return JPOS_PR_NONE;
   }

   public int getPowerNotify() throws JposException{
      if (d_f) System.err.println(" LdService --- in getPowerNotify: "+new java.util.Date()); 
      return JPOS_PN_DISABLED;
   }

   public void setPowerNotify(int notify) throws JposException{
      if (d_f) System.err.println(" LdService --- in setPowerNotify: "+new java.util.Date()); 
      
   }

   public int getPowerState() throws JposException{
      if (d_f) System.err.println(" LdService --- in getPowerState: "+new java.util.Date()); 
      return JPOS_PS_UNKNOWN;
   }

   public boolean getCapBlinkRate() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapBlinkRate: "+new java.util.Date()); 
      return true;
   }

   public int getCapCursorType() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapCursorType: "+new java.util.Date()); 
      return 0;
   }

   public boolean getCapCustomGlyph() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapCustomGlyph: "+new java.util.Date()); 
      return false;
   }

   public int getCapReadBack() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapReadBack: "+new java.util.Date()); 
      return 0;
   }

   public int getCapReverse() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapReverse: "+new java.util.Date()); 
      return 0;
   }

   public int getBlinkRate() throws JposException{
      if (d_f) System.err.println(" LdService --- in getBlinkRate: "+new java.util.Date()); 
      return m_BlinkRate;
   }

   /**
    * Only negative rates are rejected. The byte written here is overwritten on the next
    * displayText call, with this rate or with zero.
    */
   public void setBlinkRate(int rate) throws JposException{
      if (d_f) System.err.println(" LdService --- in setBlinkRate: "+rate+", "+new java.util.Date()); 
      if(rate<0){
          throw new JposException(JPOS_E_ILLEGAL);
      }
      
      m_BlinkRate = rate;
      cmd_blink[2] = (byte)m_BlinkRate;
   }

   public int getCursorType() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCursorType: "+new java.util.Date()); 
      return 0;
   }

   public void setCursorType(int cursorType) throws JposException{
      if (d_f) System.err.println(" LdService --- in setCursorType: "+new java.util.Date()); 
      
   }

   public String getCustomGlyphList() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCustomGlyphList: "+new java.util.Date()); 
      return "";
   }

   public int getGlyphHeight() throws JposException{
      if (d_f) System.err.println(" LdService --- in getGlyphHeight: "+new java.util.Date()); 
      return 0;
   }

   public int getGlyphWidth() throws JposException{
      if (d_f) System.err.println(" LdService --- in getGlyphWidth: "+new java.util.Date()); 
      return 0;
   }

   public void defineGlyph(int glyphcode,byte[] glyphdata) throws JposException{
      if (d_f) System.err.println(" LdService --- in defineGlyph: "+new java.util.Date()); 
      
   }

   /**
    * Writes 0 into the first slot; an empty array throws ArrayIndexOutOfBoundsException and null
    * throws NullPointerException.
    */
   public void readCharacterAtCursor(int[] chardata) throws JposException{
      if (d_f) System.err.println(" LdService --- in readCharAtCursor: "+new java.util.Date());
      chardata[0] = 0;
   }

   public boolean getCapBitmap() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapBitmap: "+new java.util.Date()); 
      return false;
   }

   public boolean getCapScreenMode() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapScreenMode: "+new java.util.Date()); 
      return false;
   }

   public boolean getCapMapCharacterSet() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapMapCharSet: "+new java.util.Date()); 
      return false;
   }

   public boolean getMapCharacterSet() throws JposException{
      if (d_f) System.err.println(" LdService --- in getMapCharSet: "+new java.util.Date()); 
      return false;
   }

   public void setMapCharacterSet(boolean mapCharacterSet) throws JposException{
      if (d_f) System.err.println(" LdService --- in setMapCharSet: "+new java.util.Date());
      
   }

   public int getMaximumX() throws JposException{
      if (d_f) System.err.println(" LdService --- in getMaximumX: "+new java.util.Date());
      return 0;
   }

   public int getMaximumY() throws JposException{
      if (d_f) System.err.println(" LdService --- in getMaximumY: "+new java.util.Date());
      return 0;
   }

   public int getScreenMode() throws JposException{
      if (d_f) System.err.println(" LdService --- in getScreenMode: "+new java.util.Date());
      return 0;
   }

   public void setScreenMode(int screenMode) throws JposException{
      if (d_f) System.err.println(" LdService --- in setScreenMode: "+new java.util.Date());
      
   }

   public String getScreenModeList() throws JposException{
      if (d_f) System.err.println(" LdService --- in getScreenModeList: "+new java.util.Date());
      return "";
   }

   public void displayBitmap(String fileName,int width,int alignmentX,int alignmentY) throws JposException{
      if (d_f) System.err.println(" LdService --- in displayBitmap: "+new java.util.Date());
      
   }

   public void setBitmap(int bitmapNumber,String fileName,int width,int alignmentX,int alignmentY) throws JposException{
      if (d_f) System.err.println(" LdService --- in setBitmap: "+new java.util.Date());
      
   }

   public boolean getCapCompareFirmwareVersion() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapCompareFirmwareVersion: "+new java.util.Date()); 
      return false;
   }

   public boolean getCapUpdateFirmware() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapUpdateFirmware: "+new java.util.Date()); 
      return false;
   }

   /**
    * Firmware and statistics calls only log; output arrays such as result and statisticsBuffer are
    * left unchanged.
    */
   public void compareFirmwareVersion(String firmwareFileName,int[] result) throws JposException{
      if (d_f) System.err.println(" LdService --- in compareFirmwareVersion: "+new java.util.Date());
      
   }

   public void updateFirmware(String firmwareFileName) throws JposException{
      if (d_f) System.err.println(" LdService --- in updateFirmware: "+new java.util.Date());
      
   }

   public boolean getCapStatisticsReporting() throws JposException{
      if (d_f) System.err.println(" LdService --- in getCapStatisticsReporting: "+new java.util.Date()); 
      return false;
   }
   
   public boolean getCapUpdateStatistics() throws JposException{
      if (d_f) System.err.println(" ld --- in getCapUpdateStatistics: "+new java.util.Date()); 
      return false;
   }

   public void resetStatistics(String statisticsBuffer) throws JposException{
      if (d_f) System.err.println(" LdService --- in resetStatistics: "+new java.util.Date());
      
   }

   public void retrieveStatistics(String[] statisticsBuffer) throws JposException{
      if (d_f) System.err.println(" LdService --- in retrieveStatistics: "+new java.util.Date());
      
   }

   public void updateStatistics(String statisticsBuffer) throws JposException{
      if (d_f) System.err.println(" LdService --- in updateStatistics: "+new java.util.Date());
      
   }
}
