package com.melrarix.eprServer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;

public class eprUtils
{
  private final static boolean SYSTEM_DEBUG = false;

  private static long          lastTimeStamp = 0;
  public  static int           debugFlag     = 0;
  public static boolean DEMOLAB = false;

  private static boolean       mLoggerInitialized = false;

  private static final Logger logger = Logger.getLogger(eprUtils.class.getName());
  private static FileHandler logFileHandler = null;
  
 
  
  /**
   * debugFlag 0 or below gives INFO, 1 gives FINE, and 2 or more gives ALL. This sets the root
   * logger, so it affects every logger in the process.
   */
  private static void setLogLevel() {
    Logger rootLogger = Logger.getLogger("");
    if(debugFlag<=0) {
      rootLogger.setLevel(Level.INFO);
    }
    else if(debugFlag==1) {
      rootLogger.setLevel(Level.FINE);
    }
    else {
      rootLogger.setLevel(Level.ALL);
    }
  }
  
  /**
   * The flag is set only after the handler is attached, so a failed FileHandler creation is
   * retried on the next abort(). The file .epr.log in the working directory is overwritten, not
   * appended.
   */
  private static void initLogger() {
    if(mLoggerInitialized) {
      return;
    }
    Logger rootLogger = null;
    try {
      logFileHandler = new FileHandler(".epr.log",false);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    rootLogger = Logger.getLogger("");
    logFileHandler.setFormatter(new SimpleFormatter());
    rootLogger.addHandler(logFileHandler);
    setLogLevel();
    mLoggerInitialized = true;
  }
  
  public static void setDebugFlag(int debugLevel) {
    debugFlag = debugLevel;
    setLogLevel();
    logger.log(Level.INFO,"[EPR] setting debug level to: "+debugLevel);
  }
  
  public static void abort(String msg) {
    initLogger();
    logger.log(Level.SEVERE, msg);
  }
  
  /**
   * Returns true when the check fails, so callers can write if(cAssert(ok,msg)) return.
   */
  public static boolean cAssert(boolean what, String msg) {
    if(!what) {
      abort(msg);
    }
    return what?false:true;
  }
  
  public static void log(String s) {
    logger.log(Level.INFO, s);
  }
 
  public static void debug(int lvl, String msg) {
    if(eprUtils.debugFlag>=lvl) {
      log(msg);
    }
  }
  
  public static byte msb(short s) {
    return (byte)((s>>8)&0xff);
  }
  
  public static byte lsb(short s) {
    return (byte)s;
  }
  
  /**
   * Masking stops a negative lsb from sign-extending over the high byte, e.g.
   * pack16(0x12,(byte)0xAB) is 0x12AB.
   */
  public static short pack16(byte msb,byte lsb) {
    return (short)((msb&0xff)<<8|(lsb&0xff));
  }
  
  public static short msb16(int i) {
    return (short)((i>>16)&0xffff);
  }

  public static short lsb16(int i) {
    return (short)i;
  }

  /**
   * Same masking on 16-bit halves, e.g. pack32(0x0001,(short)0xFFFF) is 0x0001FFFF rather than -1.
   */
  public static int pack32(short msb,short lsb) {
    return (msb&0xffff)<<16|(lsb&0xffff);
  }

  public static String dumpBytes(byte[] b)
  {
    int len = b.length;

    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < len; i++) {
      sb.append(String.format("%02x", b[i]));
    }
    return sb.toString();
  }

  /**
   * Starts a new line every 16 bytes; len must not exceed b.length.
   */
  public static void dumpBytes(byte[] b, int len) {
    String out = "";
    int i;
    
    for (i = 0; i < len; i++) {      
       if(i>0 && (i%16)==0) {
         out += "\n";
       }
       out += String.format("%02x ",b[i]);
    }
    log(out+"\n");
  }

  public static void dumpChars(byte[] b, int len) {
    String out = "";
    int i;
    
    for (i = 0; i < len; i++) {      
       char c = (char)b[i];
       if(i>0 && (i%64)==0) {
         out = out+"\n";
       }
       // dump as printable ascii characters or '.' if character is not printable
       if(!Character.isLetterOrDigit(c) && (c<32 || c>126)) {
         out = out+".";
       }
       else {
         out = out+String.format("%c",(char)b[i]);
       }
    }
    log(out+"\n");
  }

  public static boolean isHexDigit(char c) {
    return (((c>=0x30)&&(c<=0x39))||((c>=0x61)&&(c<=0x66))||((c>=0x41)&&(c<=0x46)))?true:false;
  }
  /**
   * Replaces a backslash followed by two hex digits with the char of that value, e.g. "a\41b"
   * becomes "aAb". A backslash not followed by two hex digits is kept as is.
   */
  public static String normEsc(String s) {
    int i=0,newi;
    
    int len = s.length();

    StringBuilder sb = new StringBuilder();

    while(i<len) {
      newi = s.indexOf('\\',i);

      if(newi>=0) {
                                  // found something so convert it
        if(newi<len-2 && isHexDigit(s.charAt(newi+1)) && isHexDigit(s.charAt(newi+2))) {
          int n = Integer.parseInt("0"+s.substring(newi+1,newi+3), 16);
        
          sb.append(s.substring(i, newi));
          sb.append(Character.toString ((char) n));

          i = newi+3;
        }
        else {
          //-- not a hex escape, keep the backslash as it is
          sb.append(s.substring(i, newi+1));
          i = newi+1;
        }
      }
      else {
        //-- nothing found so add rest of string to sb and we're done
        sb.append(s.substring(i, len));
        i = len;
      }
    }

    return sb.toString();
  }
  
  /**
   * Keeps only the low byte of each UTF-16 unit, so chars above 0xFF lose their high byte.
   * Together with normEsc, this lets a string carry any raw byte, e.g. "\ff" gives (byte)0xFF.
   */
  public static byte[] toByteArr(String s) {
    s = normEsc(s);
    byte[] b = s.getBytes(Charset.forName("UTF-16BE"));
    
    byte[] out = new byte[b.length/2];
    
    for(int i=0;i<out.length;++i) {
      out[i] = b[i*2+1];
    }  
    return out;
  }
  
  /**
   * Maps each byte to the char 0 to 255 with the same unsigned value, so the result round-trips
   * through toByteArr.
   */
  public static String toString(byte[] b) {
    int l = b.length;
    byte[] utf16 = new byte[l*2];
    for(int i=0;i<l;i++) {
      utf16[2*i] = (byte)0;
      utf16[2*i+1] = b[i];
    }
    try {
      return new String(utf16,"UTF-16BE");
    } catch (UnsupportedEncodingException e) {
      log("Raw action aborted. Unsupported encoding....");
      return "";
    }
  }  

  /**
   * Unsigned view of a byte, e.g. -1 gives 255.
   */
  public static int byteToUint(byte b) {
    return (b>=0)?b:256+b;
  }

  /**
   * Float widens to Double and Long narrows to int, dropping its high bits. Byte and Character
   * become ints from 0 to 255; any other type is returned unchanged.
   */
  public static Object baseType(Object o) {

    if(o instanceof java.lang.Float) {
      return ((Float)o).doubleValue();
    }
    else if(o instanceof java.lang.Long) {
      return ((Long)o).intValue();
    }
    else if(o instanceof java.lang.Byte) {
      return ((int)(Byte)o)&0xff;
    }
    else if(o instanceof java.lang.Character) {
      return ((int)((Character)o))&0xff;
    }
    return o;
  }

  /**
   * Returns null, not an empty array, when there are no keys; the order follows keys().
   */
  public static String[] getNames(JSONObject jo) {
    int length = jo.length();
    if (length == 0) {
        return null;
    }
    Iterator<String> i = jo.keys();

    String[] names = new String[length];
    int k = 0;

    while (i.hasNext()) {
        names[k++] = i.next();
    }
    return names;
  }

  /**
   * Only public fields, including inherited ones, are listed; null for a null object or no public
   * fields.
   */
  public static String[] getNames(Object o) {
    if (o == null) {
        return null;
    }
    Class<?> klass = o.getClass();
    Field[] fields = klass.getFields();
    int length = fields.length;

    if (length == 0) {
        return null;
    }

    String[] names = new String[length];

    for (int i = 0; i < length; i++) {
        names[i] = fields[i].getName();
    }
    return names;
  }    
}
