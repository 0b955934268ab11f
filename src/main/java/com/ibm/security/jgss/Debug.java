/*
 * Decides which of a fixed set of numbered tracing categories print to standard output, and writes
 * text messages or hex dumps for the enabled ones. A static initializer reads a debug property
 * once through a privileged action into shared state. Each instance turns that property, or a
 * caller-supplied BitSet, into its own set of enabled categories. The out methods then check
 * on(category) before printing a line prefixed with the category name and usually the thread name.
 * Any failure while printing empties the set, so that instance prints nothing afterwards.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
  /**
   * Twelve bits cover index 0 through OPTS_CAT_QOP (11), so a category constant can index both
   * this set and categoryNames directly.
   */
  private final int categoryCount = 12;
  private BitSet enabledOptions = new BitSet(categoryCount);

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  /**
   * A set OPTS_ALL bit makes on(category) true for every category; set(OPTS_OFF) never stores bit
   * 2 but empties the whole set instead.
   */
  public static final int OPTS_ALL = 1;

  public static final int OPTS_OFF = 2;

  public static final int OPTS_CAT_APPLICATION = 3;

  public static final int OPTS_CAT_CONTEXT = 4;

  public static final int OPTS_CAT_CREDENTIAL = 5;

  public static final int OPTS_CAT_MARSHAL = 6;

  public static final int OPTS_CAT_MIC = 7;

  public static final int OPTS_CAT_PROVIDER = 8;

  public static final int OPTS_CAT_WRAP = 9;

  public static final int OPTS_CAT_UNMARSHAL = 10;

  public static final int OPTS_CAT_QOP = 11;

  /**
   * Indexed directly by category constant, 0 to 11, to prefix each printed line.
   */
  private static final String[] categoryNames;
  /**
   * Holds 39 entries (indices 0 to 38) that the methods below look up by fixed position.
   */
  private static final String[] stringTable;

  // Strings are stored encoded and decoded when the class is loaded.
  static {
    stringTable = new String[] {
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars(""))
    };

    categoryNames = new String[] {
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars(""))
    };
  }

  /**
   * Shared by all instances and read by parseOptions; it is null when the privileged read throws.
   */
  private static String debugProperty = null;
  private static String debugTarget = null;

  // Reads the debug property and, when it matches a given value, prints the provider version.
  static {
    try {
      debugProperty = AccessController.doPrivileged
        (new DebugPropertyAction());

    } catch (Exception e) {
      System.err.println(decodeString(decodeChars("")) + e.toString());
      debugProperty = null;
    }

    debugTarget = decodeString(decodeChars(""));

    // equalsIgnoreCase returns false for a null argument, so nothing prints when the property
    // could not be read.
    if (decodeString(decodeChars("")).equalsIgnoreCase(debugProperty)) {
      System.out.println
        (decodeString(decodeChars(""))
         + implementationVersionOf(decodeString(decodeChars(""))));
    }
  }

  /**
   * If parsing throws, the instance falls back to an empty set, so no category prints.
   */
  public Debug()
  {
    try {
      parseOptions();
    } catch (Exception e) {
      System.out.println(stringTable[38] + e.toString());
      enabledOptions = new BitSet(categoryCount);
    }
  }

  /**
   * A non-null BitSet is used as is, not copied, so later set and unset calls on this instance
   * change the caller's set too.
   */
  public Debug(BitSet debugOptions)
  {
    try {
      if (debugOptions != null) {
        enabledOptions = debugOptions;
      } else
        parseOptions();
    }
    catch (Exception e) {
      System.out.println(stringTable[11] + e.toString());
      new BitSet(categoryCount);
    }
  }

  /**
   * OPTS_ALL and OPTS_OFF are switches, not message categories, so they never print.
   */
  public void out(int category, String message)
  {
    String threadName = Thread.currentThread().getName();

    if ((category == OPTS_ALL) || (category == OPTS_OFF))
    {
      return;
    }

    try {
      if (!on(category))
      {
        return;
      }
      // The thread name is left out when the message already contains it; for thread "main" and
      // message "main done" the name slot is empty and two spaces separate the prefix and message.
      System.out.println
        (categoryNames[category] + " " +
         (message.indexOf(threadName) >= 0 ? "" : threadName) + " " + message);

      System.out.flush();
    } catch (Exception e) {
      System.out.println(stringTable[14] + e.toString());
      enabledOptions = new BitSet(categoryCount);
    }
  }

  /**
   * Unlike the text variant, the thread name is always printed, and any Throwable, not just
   * Exception, empties the set.
   */
  public void out(int category, byte[] bytes)
  {
    String threadName = Thread.currentThread().getName();

    if ((category == OPTS_ALL) || (category == OPTS_OFF))
    {
      return;
    }

    try {
      if (!on(category))
      {
        return;
      }
      if (bytes == null)
      {
        System.out.println(categoryNames[category]
                           + stringTable[13]);
        System.out.flush();
        return;
      }

      String buffer = hexEncoder.encodeBuffer(bytes);
      System.out.println(categoryNames[category] + " "
                         + threadName + " " + buffer);
      System.out.flush();
    } catch (Throwable e) {
      System.out.println(stringTable[14] + e.toString());
      enabledOptions = new BitSet(categoryCount);
    }
  }

  void dumpBytes(int category, byte[] bytes, String delims)
  {
    out(category, bytes);
  }

  /**
   * Checks OPTS_ALL and the nine category bits; bits 0 and OPTS_OFF (2) are not consulted.
   */
  public boolean on()
  {
    return (enabledOptions.get(OPTS_ALL)) ||
      (enabledOptions.get(OPTS_CAT_APPLICATION)) ||
      (enabledOptions.get(OPTS_CAT_CONTEXT)) ||
      (enabledOptions.get(OPTS_CAT_CREDENTIAL)) ||
      (enabledOptions.get(OPTS_CAT_MARSHAL)) ||
      (enabledOptions.get(OPTS_CAT_MIC)) ||
      (enabledOptions.get(OPTS_CAT_PROVIDER)) ||
      (enabledOptions.get(OPTS_CAT_WRAP)) ||
      (enabledOptions.get(OPTS_CAT_UNMARSHAL)) ||
      (enabledOptions.get(OPTS_CAT_QOP));
  }

  /**
   * BitSet.get returns false for an index past the set's length but throws for a negative one.
   */
  public boolean on(int category)
  {
    return (enabledOptions.get(category)) || (enabledOptions.get(OPTS_ALL));
  }

  /**
   * Replacing the set on OPTS_OFF also detaches it from any BitSet passed to the constructor.
   */
  public void set(int option)
  {
    if (option == OPTS_OFF)
      enabledOptions = new BitSet(categoryCount);
    else
      enabledOptions.set(option);
  }

  /**
   * OPTS_OFF is ignored, and OPTS_ALL clears every category, not only its own bit.
   */
  public void unset(int option)
  {
    if (option == OPTS_OFF)
      return;

    if (option == OPTS_ALL)
      enabledOptions = new BitSet(categoryCount);
    else
      enabledOptions.clear(option);
  }

  /**
   * Gives one of three shapes: a localized text when OPTS_ALL is set, another when nothing is on,
   * or one fixed string appended per enabled category in the order below.
   */
  public String toString()
  {
    String str = getClass().getName() + "";
    if (enabledOptions.get(OPTS_ALL)) {
      return str + PropertyResource.getGeneralInstance().getString(stringTable[9]) + "";
    }

    if (!on()) {
      return str + PropertyResource.getGeneralInstance().getString(stringTable[6]) + "";
    }

    if (enabledOptions.get(OPTS_CAT_APPLICATION)) str = str + stringTable[2];
    if (enabledOptions.get(OPTS_CAT_CONTEXT)) str = str + stringTable[7];
    if (enabledOptions.get(OPTS_CAT_CREDENTIAL)) str = str + stringTable[10];
    if (enabledOptions.get(OPTS_CAT_MARSHAL)) str = str + stringTable[4];
    if (enabledOptions.get(OPTS_CAT_MIC)) str = str + stringTable[3];
    if (enabledOptions.get(OPTS_CAT_PROVIDER)) str = str + stringTable[8];
    if (enabledOptions.get(OPTS_CAT_WRAP)) str = str + stringTable[5];
    if (enabledOptions.get(OPTS_CAT_UNMARSHAL)) str = str + stringTable[0];
    if (enabledOptions.get(OPTS_CAT_QOP)) str = str + stringTable[1];
    return str + "";
  }

  private void parseOptions()
  {
    // With no property value, only the application category is enabled.
    if (debugProperty == null) {
      enabledOptions.set(OPTS_CAT_APPLICATION);
      return;
    }

    // Tokens are split on the delimiter characters in stringTable[32] and matched
    // case-insensitively; unrecognised tokens are skipped.
    StringTokenizer st = new StringTokenizer(debugProperty, stringTable[32]);

    while (st.hasMoreTokens()) {
      String token = st.nextToken();

      // This token empties the set and returns at once, skipping both later tokens and the
      // fallback below, so the result stays empty.
      if (token.equalsIgnoreCase(stringTable[31])) {
        enabledOptions = new BitSet(categoryCount);

        return;
      }if (token.equalsIgnoreCase(stringTable[17])) {
        enabledOptions.set(OPTS_ALL);

        break;
      }if ((token.equalsIgnoreCase(stringTable[37])) || (token.equalsIgnoreCase(stringTable[29])))
      {
        enabledOptions.set(OPTS_CAT_APPLICATION);
      } else if ((token.equalsIgnoreCase(stringTable[30])) || (token.equalsIgnoreCase(stringTable[22])))
      {
        enabledOptions.set(OPTS_CAT_CONTEXT);
      } else if (token.equalsIgnoreCase(stringTable[18])) {
        enabledOptions.set(OPTS_CAT_WRAP);
      } else if (token.equalsIgnoreCase(stringTable[27])) {
        enabledOptions.set(OPTS_CAT_MIC);
      } else if ((token.equalsIgnoreCase(stringTable[23])) || (token.equalsIgnoreCase(stringTable[19])))
      {
        enabledOptions.set(OPTS_CAT_MARSHAL);
      } else if ((token.equalsIgnoreCase(stringTable[28])) || (token.equalsIgnoreCase(stringTable[24])))
      {
        enabledOptions.set(OPTS_CAT_UNMARSHAL);
      } else if ((token.equalsIgnoreCase(stringTable[20])) || (token.equalsIgnoreCase(stringTable[35])) || (token.equalsIgnoreCase(stringTable[15])) || (token.equalsIgnoreCase(stringTable[25])))
      {
        enabledOptions.set(OPTS_CAT_PROVIDER);
      } else if ((token.equalsIgnoreCase(stringTable[33])) || (token.equalsIgnoreCase(stringTable[21])) || (token.equalsIgnoreCase(stringTable[36])) || (token.equalsIgnoreCase(stringTable[16])))
      {
        enabledOptions.set(OPTS_CAT_CREDENTIAL);
      }
      else if (token.equalsIgnoreCase(stringTable[34])) {
        enabledOptions.set(OPTS_CAT_QOP);
      }
      else if (token.equalsIgnoreCase(stringTable[26])) {
        // This token prints debugTarget and ends the whole JVM with status 1 while the object is
        // being constructed.
        System.out.println(debugTarget);
        System.out.flush();
        System.exit(1);
      }

    }

    // If no token enabled anything, the application category is used, so a property of only
    // unrecognised tokens behaves like an unset one.
    if (enabledOptions.isEmpty()) {
      enabledOptions.set(OPTS_CAT_APPLICATION);
    }
  }

  /**
   * Reads the implementation version from the named class's package; any exception, including a
   * missing class, package or version, leaves the default from stringTable[12].
   */
  private static String implementationVersionOf(String name) {
    String version = stringTable[12];

    try {
      Class<?> c = Class.forName(name);
      Package p = c.getPackage();
      String implVersion = p.getImplementationVersion();
      version = 
        implVersion.substring(implVersion.indexOf("") + 1);

    }
    catch (Exception e) {}

    return version;
  }

  /**
   * Only one-character strings are changed, by XOR with 0x5E; all other lengths come back
   * unchanged.
   */
  private static char[] decodeChars(String s) { char[] c = s.toCharArray();
    if (c.length != 1) return c;
    c[0] = ((char)(c[0] ^ 0x5E)); return c;
  }

  /**
   * Each character is XORed in place with a key picked by its index modulo 5 from 39, 107, 77, 3
   * and 94; for example, index 6 gives 6 % 5 = 1 and key 107.
   */
  private static String decodeString(char[] c) {
    for (int i = 0; i < c.length; i++) {
      int x;
      switch (i % 5) { case 0:
        x = 39; break;
      case 1:
        x = 107; break;
      case 2:
        x = 77; break;
      case 3:
        x = 3; break;
      default:
        x = 94;
      }
      c[i] = ((char)(c[i] ^ x));
    }
    // Interning makes equal results share one String instance.
    return new String(c).intern(); } 
}
