package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * The Krb5Debug class prints debug messages for the enabled
 * debug levels to the console.
 *
 * It is the programmer's responsibility to take care of any security
 * considerations such as limiting the  use of this class to debug mode.
 *
 */
public class Krb5Debug {

  /**
   * Enables every debug level.
   *
   * @see #set
   */
  public static final int ALL = 1;

  /**
   * Clears every debug level when passed to set.
   *
   * @see #set
   */
  public static final int OFF = 2;

  /**
   * Debug level for the credentials cache.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.CCACHE).
   */
  public static final int CCACHE = 3;

  /**
   * Debug level for AS exchanges.
   * Call set method to update the debug level.  e.g.
   * Krb5Debug.set(Krb5Debug.AS).
   */
  public static final int AS = 4;

  /**
   * Debug level for the configuration.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.CONFIG).
   */
  public static final int CONFIG = 5;

  /**
   * Debug level for exceptions. Exceptions passed to
   * out(int, Exception) and exception(int, Exception) with this
   * level are always printed.
   *
   * Call set method to update the debug level.
   */
  public static final int EXCEPTION = 6;

  /**
   * Debug level for cryptography.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.CRYPTO).
   */
  public static final int CRYPTO = 7;

  /**
   * Debug level for key tables.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.KTAB).
   */
  public static final int KTAB = 8;

  /**
   * Debug level for KDC communication.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.KDC).
   */
  public static final int KDC = 9;

  /**
   * Debug level for the replay cache.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.RCACHE).
   */
  public static final int RCACHE = 10;

  /**
   * Debug level for TGS exchanges.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.TGS).
   */
  public static final int TGS = 11;

  /**
   * Debug level for tools.
   * Call set method to update the debug level.
   *
   * e.g. Krb5Debug.set(Krb5Debug.TOOL).
   */
  public static final int TOOL = 12;

  /**
   * Debug level for utilities.
   * Call set method to update the debug level. e.g.
   * Krb5Debug.set(Krb5Debug.UTIL).
   */
  public static final int UTIL = 13;

  /**
   * The highest valid debug level.
   */
  public static final int LAST = 13;

  private static final int FLAG_COUNT = 14;

  /*
   * The prefix is an optional string printed after the level prefix
   * of the output line. It's set by the constructors of Krb5Debug objects.
   */
  private String prefix;

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private static BitSet flags = new BitSet(FLAG_COUNT);

  private static String debugConfig;

  private static String helpMessage;
  private static String description;

  private static final String[] prefixes = {
    fromXorChars(toXorChars("")),   // 0
    fromXorChars(toXorChars("")),   // 1 - ALL
    fromXorChars(toXorChars("")),   // 2 - OFF
    fromXorChars(toXorChars("")),   // 3 - CCACHE
    fromXorChars(toXorChars("")),   // 4 - AS
    fromXorChars(toXorChars("")),   // 5 - CONFIG

    fromXorChars(toXorChars("")),   // 6 - EXCEPTION
    fromXorChars(toXorChars("")),   // 7 - CRYPTO
    fromXorChars(toXorChars("")),   // 8 - KTAB

    fromXorChars(toXorChars("")),   //  9 - KDC
    fromXorChars(toXorChars("")),   // 10 - RCACHE
    fromXorChars(toXorChars("")),   // 11 - TGS
    fromXorChars(toXorChars("")),   // 12 - TOOL
    fromXorChars(toXorChars(""))    // 13 - UTIL
  };

  // messages and configuration keywords
  private static final String messages[] = {
    fromXorChars(toXorChars("")),   // 0
    fromXorChars(toXorChars("")),   // 1
    fromXorChars(toXorChars("")),   // 2
    fromXorChars(toXorChars("")),   // 3
    fromXorChars(toXorChars("")),   // 4

    fromXorChars(toXorChars("")),   // 5
    fromXorChars(toXorChars("")),   // 6
    fromXorChars(toXorChars("")),   // 7
    fromXorChars(toXorChars("")),   // 8
    fromXorChars(toXorChars("")),   // 9

    fromXorChars(toXorChars("")),   // 10
    fromXorChars(toXorChars("")),   // 11
    fromXorChars(toXorChars("")),   // 12
    fromXorChars(toXorChars("")),   // 13
    fromXorChars(toXorChars("")),   // 14

    fromXorChars(toXorChars("")),   // 15
    fromXorChars(toXorChars("")),   // 16
    fromXorChars(toXorChars("")),   // 17
    fromXorChars(toXorChars("")),   // 18
    fromXorChars(toXorChars("")),   // 19

    fromXorChars(toXorChars("")),   // 20
    fromXorChars(toXorChars("")),   // 21
    fromXorChars(toXorChars("")),   // 22
    fromXorChars(toXorChars("")),   // 23
    fromXorChars(toXorChars("")),   // 24

    fromXorChars(toXorChars("")),   // 25
    fromXorChars(toXorChars("")),   // 26
    fromXorChars(toXorChars("")),   // 27
    fromXorChars(toXorChars("")),   // 28
    fromXorChars(toXorChars("")),   // 29

    fromXorChars(toXorChars("")),   // 30
    fromXorChars(toXorChars("")),   // 31
    fromXorChars(toXorChars("")),   // 32
    fromXorChars(toXorChars("")),   // 33
    fromXorChars(toXorChars("")),   // 34

    fromXorChars(toXorChars("")),   // 35
    fromXorChars(toXorChars("")),   // 36
    fromXorChars(toXorChars("")),   // 37
    fromXorChars(toXorChars(""))    // 38
  };

  /**
   * Construct a Krb5Debug instance.
   */
  public Krb5Debug() {
        this(null);
  }

  /**
   * Construct a Krb5Debug instance with a String object that
   * is printed after the level prefix in the output stream.
   *
   * @param pre text to be put after the level prefix.
   */
  public Krb5Debug(String pre) {
  
    if (pre != null) {
        prefix = pre;
    } else
        prefix = "";
  
  }

  /**
   * Prints the level prefix and the message out to the
   * screen.
   *
   * @param level Krb5Debug level.
   * @param mesg The message.
   * @see Krb5Debug
   */
  public void out(int level, String mesg) {

    String threadName = Thread.currentThread().getName();

    if (level == Krb5Debug.ALL || level == Krb5Debug.OFF) {
        return;
    }

    try {
        if (!on(level)) {
            return;
        }

        String outStr = null;
        if (prefix != null) {

            outStr = prefixes[level] + prefix +
                            " " + (prefix.indexOf(threadName) >= 0
                                    ? ""
                                    : threadName) + " " + mesg;
        } else
            outStr = prefixes[level] + " " +
                            (prefix.indexOf(threadName) > 0 ? "" : threadName) + " " + mesg;

        System.out.println(outStr);
        System.out.flush();

    } catch (Exception e) {
       System.out.println(messages[22] + e.toString());
       flags = new BitSet(FLAG_COUNT);
       updateDescription();
    }
 }


  /**
   * Prints the bytes as a hex dump out to the
   * console screen.
   *
   * @param level Krb5Debug level.
   * @param bytes a byte array.
   * @see Krb5Debug
   */
  public void out(int level, byte[] bytes) {

    String threadName = Thread.currentThread().getName();

    if (level == Krb5Debug.ALL || level == Krb5Debug.OFF) {
        return;
    }
      try {

        if (!on(level)) {
          return;
        }

        String outStr = null;
        String dumpBuffer = null;

        if (bytes != null) {
            dumpBuffer = hexEncoder.encodeBuffer(bytes);

            if (prefix != null) {

                outStr = prefixes[level] + prefix +
                            " " + (prefix.indexOf(threadName) >= 0
                                    ? ""
                                    : threadName) + " "
                                        + dumpBuffer;
            } else
                outStr = prefixes[level] + " " +
                           (prefix.indexOf(threadName) > 0 ? "" : threadName) + " "
                                + dumpBuffer;
        } else {
            if (prefix != null) {
                outStr = prefixes[level] + prefix + messages[21];
            } else
                outStr = prefixes[level] + messages[20];
        }

        System.out.println(outStr);
        System.out.flush();
      } catch (Throwable e) {
         System.out.println(messages[22] + e.toString());
         flags = new BitSet(FLAG_COUNT);
         updateDescription();
      }
  }

  void logBytes(int level, byte[] buf, String msg) {

      out(level, msg);
      out(level, buf);
  }

  /**
   * Returns true if and only if at least one level is
   * enabled for tracing.
   */
  public static boolean on() {
    return (flags.get(Krb5Debug.ALL) ||
            flags.get(Krb5Debug.KDC) || flags.get(Krb5Debug.CCACHE)
              || flags.get(Krb5Debug.CONFIG) || flags.get(Krb5Debug.EXCEPTION) ||
            flags.get(Krb5Debug.CRYPTO) || flags.get(Krb5Debug.AS) ||
            flags.get(Krb5Debug.TGS) || flags.get(Krb5Debug.KTAB) ||
            flags.get(Krb5Debug.RCACHE) || flags.get(Krb5Debug.UTIL)
              || flags.get(Krb5Debug.TOOL));
    }

  /**
   * To check if this level is enabled.
   *
   * @param level Symbolic Constants  Krb5Debug level.
   * @see Krb5Debug
   */
  public static boolean on(int level) {
    return (flags.get(level) ||
            flags.get(Krb5Debug.ALL));
    }

  /**
   * To set this debug level on.  Augments the current
   * set of levels already set.
   *
   * @param level Symbolic Constants  Krb5Debug level.
   * @see Krb5Debug
   */
  public void set(int level) {
    synchronized (Krb5Debug.class) {
      if (level == OFF)
          flags = new BitSet(FLAG_COUNT);
      else if (isValidLevel(level))
          flags.set(level);
    }
  }

  private boolean isValidLevel(int level) {
    // Assumes that ALL is first, LAST is last, and all
    // are contiguous.
    return (level >= Krb5Debug.ALL &&
                        level <= Krb5Debug.LAST);

  }

  /**
   * Turns debugging for <i>level</i> off. If the <i>level</i>
   * is <b><i>Krb5Debug.ALL</i></b> then every level is cleared;
   * <b><i>Krb5Debug.OFF</i></b> is ignored.
   *
   * @param level Symbolic Constants  Krb5Debug level.
   */
  public void unset(int level) {
    if (level == OFF)
        return;

    synchronized (Krb5Debug.class) {
      if (level == ALL)
          flags = new BitSet(FLAG_COUNT);
      else if (isValidLevel(level))
          flags.clear(level);
    }
  }

  /**
   * Returns a description of the enabled levels.
   *
   * @return the names of bitSet items enabled.
   */
  @Override
  public String toString() {
    return description;
  }

  private synchronized static void updateDescription()  {

    String heading = messages[27];

    if (flags.get(Krb5Debug.ALL)) {
      description = heading + messages[25];
      return;
    }

    if (!on()) {
       description = heading + messages[36];
       return;
    }

    StringBuffer results = new StringBuffer(heading);

    if (flags.get(Krb5Debug.KDC))                        //  9
      results.append(messages[37]);

    if (flags.get(Krb5Debug.CONFIG))                     //  5
      results.append(messages[26]);

    if (flags.get(Krb5Debug.EXCEPTION))                  //  6
      results.append(messages[32]);

    if (flags.get(Krb5Debug.CCACHE))                     //  3
      results.append(messages[29]);

    if (flags.get(Krb5Debug.AS))                      //  4
      results.append(messages[28]);

    if (flags.get(Krb5Debug.TGS))                      //  11
      results.append(messages[33]);

    if (flags.get(Krb5Debug.CRYPTO))                   //  7
      results.append(messages[30]);

    if (flags.get(Krb5Debug.KTAB))                     //  8
      results.append(messages[34]);

    if (flags.get(Krb5Debug.RCACHE))                   //  10
      results.append(messages[24]);

    if (flags.get(Krb5Debug.UTIL))                     //  13
      results.append(messages[31]);

    if (flags.get(Krb5Debug.TOOL))                     //  12
      results.append(messages[35]);

    // Cosmetic: adjust ending of line 
    int resultsLength = results.length() - 1;

    if (results.charAt(resultsLength) == ' ')
       results.setCharAt(resultsLength, ']');
    else
        results.append("");

     description = results.toString();

  }

  /**
   * Prints the exception out to the
   * console screen.
   *
   * @param level Krb5Debug level to be used.
   * @param exception an Exception.
   * @see Krb5Debug
   */
  public void out(int level, Exception exception) {

    String outStr;

    if (exception == null)
        return;

    try {
        if (level != Krb5Debug.EXCEPTION && !on(level)) {
            return;
        }

        outStr = exception.toString();
        System.out.println(outStr);
        System.out.flush();

    } catch (Exception e) {
       System.out.println(messages[38] + e.toString());
       flags = new BitSet(FLAG_COUNT);
       updateDescription();
    }

  }

  /**
  * A special output method that prints the level prefix
  * followed by the stack trace of the exception.
  *
  * @param exception any received exception.
  */
   public void exception(int level, Exception exception) {
    String outStr;

    if (exception == null)
        return;

    try {

        if (level != Krb5Debug.EXCEPTION && !on(level)) {
            return;
        }

        if (prefix != null) {
            outStr = prefixes[level] + prefix;
        } else
            outStr = prefixes[level];

        System.out.println(outStr);
        exception.printStackTrace();
        System.out.flush();
    } catch (Exception e) {
       System.out.println(messages[23] + e.toString());
        flags = new BitSet(FLAG_COUNT);
        updateDescription();
    }

  }

  // Get Debug Configurations

  private static void loadConfig() {

    if (debugConfig == null) {
        flags.set(Krb5Debug.OFF);
        return;
    }

    StringTokenizer st = new StringTokenizer(debugConfig, messages[16]);

    while (st.hasMoreTokens()) {

        String key = st.nextToken();

        if (key.equalsIgnoreCase(messages[1])) {             //  reset
          flags = new BitSet(FLAG_COUNT);
          break;
        }

        if (key.equalsIgnoreCase(messages[17])) {            //  ALL
          flags.set(Krb5Debug.ALL);
          break;
        }


        if (key.equalsIgnoreCase(messages[9])) {      // KDC  
          flags.set(Krb5Debug.KDC);
          continue;
        }

        if (key.equalsIgnoreCase(messages[3])) {    // CCACHE  
          flags.set(Krb5Debug.CCACHE);
          continue;
        }

        if (key.equalsIgnoreCase(messages[11])) {       // AS
          flags.set(Krb5Debug.AS);
          continue;
        }

        if (key.equalsIgnoreCase(messages[10])) {       // TGS
          flags.set(Krb5Debug.TGS);
          continue;
        }

        if (key.equalsIgnoreCase(messages[13])) {    // CRYPTO
          flags.set(Krb5Debug.CRYPTO);
          continue;
        }

        if (key.equalsIgnoreCase(messages[14]) ||  // CONFIG
             (key.equalsIgnoreCase(messages[18]))) {
          flags.set(Krb5Debug.CONFIG);
          continue;
        }

        if (key.equalsIgnoreCase(messages[7])) {        // KTAB
          flags.set(Krb5Debug.KTAB);
          continue;
        }

        if (key.equalsIgnoreCase(messages[19]) ||        // EXCEPTION     
            key.equalsIgnoreCase(messages[6])) {
          flags.set(Krb5Debug.EXCEPTION);
          continue;
        }

        if (key.equalsIgnoreCase(messages[4])) {      // RCACHE
           flags.set(Krb5Debug.RCACHE);
           continue;
        }
      
        if (key.equalsIgnoreCase(messages[8])) {       // UTIL
           flags.set(Krb5Debug.UTIL);
           continue;
        }

        if (key.equalsIgnoreCase(messages[2]) || 
            key.equalsIgnoreCase(messages[5])) {      // TOOL
           flags.set(Krb5Debug.TOOL);
           continue;
        }

        if (key.equalsIgnoreCase(messages[12]) ||
             key.equalsIgnoreCase(messages[0]) ||
             key.equalsIgnoreCase("") ||
             key.equalsIgnoreCase(messages[15])) {
          System.out.println(helpMessage);
          System.out.flush();
          System.exit(0);
          continue;
        }
    }

    // Load default

    if (flags.isEmpty()) {
        flags.set(Krb5Debug.KDC);
    }
   
  }


 private static char[] toXorChars(String encoded) {
        // A single-character string gets its first char masked with 0x75.

        char[] result = encoded.toCharArray();
              
        if (result.length < 2) {
            if (result.length == 0)
                return result;                

                result[0] ^= 0x75;
        }
 
        return result;
    }

    private static String fromXorChars(char[] results) {
      for (int index = 0; index < results.length; index++) {
         // Unmask with a key that repeats every five characters.
         switch (index % 5) {
           case 0: results[index] ^= 0x1f;
                   break;
           case 1: results[index] ^= 0x12;
                   break;
           case 2: results[index] ^= 0x5a;
                   break;
           case 3: results[index] ^= 0x24;
                   break;
           default: results[index] ^= 0x75;
         } 
      }
    
      return (new String(results)).intern();
        
    }

 // Initialization block
 static {

    try {
        helpMessage = fromXorChars(toXorChars(""));

        debugConfig = AccessController.doPrivileged(new DebugConfigAction());

        loadConfig();
        updateDescription();

    } catch (Exception e) {

        System.err.println(fromXorChars(toXorChars("")) + e.toString());
        flags.set(Krb5Debug.KDC);
        debugConfig = null;

    }

 } // static initializer

} // End of Krb5Debug
