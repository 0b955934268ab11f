package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{
  private final int categoryCount = 12;
  private BitSet enabledOptions = new BitSet(12);

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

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

  private static final String[] categoryNames;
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

  private static String debugProperty = null;
  private static String debugTarget = null;

  // Reads the debug property and, when it matches a given value, prints the provider version.
  static {
    try {
      debugProperty = (String) AccessController.doPrivileged
        (new DebugPropertyAction());

    } catch (Exception e) {
      System.err.println(decodeString(decodeChars("")) + e.toString());
      debugProperty = null;
    }

    debugTarget = decodeString(decodeChars(""));

    if (decodeString(decodeChars("")).equalsIgnoreCase(debugProperty)) {
      System.out.println
        (decodeString(decodeChars(""))
         + implementationVersionOf(decodeString(decodeChars(""))));
    }
  }

  public Debug()
  {
    try {
      parseOptions();
    } catch (Exception e) {
      System.out.println(stringTable[38] + e.toString());
      enabledOptions = new BitSet(12);
    }
  }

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
      new BitSet(12);
    }
  }

  public void out(int category, String message)
  {
    String threadName = Thread.currentThread().getName();

    if ((category == 1) || (category == 2))
    {
      return;
    }

    try {
      if (!on(category))
      {
        return;
      }
      System.out.println
        (categoryNames[category] + " " +
         (message.indexOf(threadName) >= 0 ? "" : threadName) + " " + message);

      System.out.flush();
    } catch (Exception e) {
      System.out.println(stringTable[14] + e.toString());
      enabledOptions = new BitSet(12);
    }
  }

  public void out(int category, byte[] bytes)
  {
    String threadName = Thread.currentThread().getName();

    if ((category == 1) || (category == 2))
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
      enabledOptions = new BitSet(12);
    }
  }

  void dumpBytes(int category, byte[] bytes, String delims)
  {
    out(category, bytes);
  }

  public boolean on()
  {
    return (enabledOptions.get(1)) ||
      (enabledOptions.get(3)) ||
      (enabledOptions.get(4)) ||
      (enabledOptions.get(5)) ||
      (enabledOptions.get(6)) ||
      (enabledOptions.get(7)) ||
      (enabledOptions.get(8)) ||
      (enabledOptions.get(9)) ||
      (enabledOptions.get(10)) ||
      (enabledOptions.get(11));
  }

  public boolean on(int category)
  {
    return (enabledOptions.get(category)) || (enabledOptions.get(1));
  }

  public void set(int option)
  {
    if (option == 2)
      enabledOptions = new BitSet(12);
    else
      enabledOptions.set(option);
  }

  public void unset(int option)
  {
    if (option == 2)
      return;

    if (option == 1)
      enabledOptions = new BitSet(12);
    else
      enabledOptions.clear(option);
  }

  public String toString()
  {
    String str = getClass().getName() + "";
    if (enabledOptions.get(1)) {
      PropertyResource prtmp = PropertyResource.getGeneralInstance();
      return str + prtmp.getString(stringTable[9]) + "";
    }

    if (!on()) {
      PropertyResource prtmp = PropertyResource.getGeneralInstance();
      return str + prtmp.getString(stringTable[6]) + "";
    }

    if (enabledOptions.get(3)) str = str + stringTable[2];
    if (enabledOptions.get(4)) str = str + stringTable[7];
    if (enabledOptions.get(5)) str = str + stringTable[10];
    if (enabledOptions.get(6)) str = str + stringTable[4];
    if (enabledOptions.get(7)) str = str + stringTable[3];
    if (enabledOptions.get(8)) str = str + stringTable[8];
    if (enabledOptions.get(9)) str = str + stringTable[5];
    if (enabledOptions.get(10)) str = str + stringTable[0];
    if (enabledOptions.get(11)) str = str + stringTable[1];
    return str + "";
  }

  private void parseOptions()
  {
    if (debugProperty == null) {
      enabledOptions.set(3);
      return;
    }

    StringTokenizer st = new StringTokenizer(debugProperty, stringTable[32]);

    while (st.hasMoreTokens()) {
      String token = st.nextToken();

      if (token.equalsIgnoreCase(stringTable[31])) {
        enabledOptions = new BitSet(12);

        return;
      }if (token.equalsIgnoreCase(stringTable[17])) {
        enabledOptions.set(1);

        break;
      }if ((token.equalsIgnoreCase(stringTable[37])) || (token.equalsIgnoreCase(stringTable[29])))
      {
        enabledOptions.set(3);
      } else if ((token.equalsIgnoreCase(stringTable[30])) || (token.equalsIgnoreCase(stringTable[22])))
      {
        enabledOptions.set(4);
      } else if (token.equalsIgnoreCase(stringTable[18])) {
        enabledOptions.set(9);
      } else if (token.equalsIgnoreCase(stringTable[27])) {
        enabledOptions.set(7);
      } else if ((token.equalsIgnoreCase(stringTable[23])) || (token.equalsIgnoreCase(stringTable[19])))
      {
        enabledOptions.set(6);
      } else if ((token.equalsIgnoreCase(stringTable[28])) || (token.equalsIgnoreCase(stringTable[24])))
      {
        enabledOptions.set(10);
      } else if ((token.equalsIgnoreCase(stringTable[20])) || (token.equalsIgnoreCase(stringTable[35])) || (token.equalsIgnoreCase(stringTable[15])) || (token.equalsIgnoreCase(stringTable[25])))
      {
        enabledOptions.set(8);
      } else if ((token.equalsIgnoreCase(stringTable[33])) || (token.equalsIgnoreCase(stringTable[21])) || (token.equalsIgnoreCase(stringTable[36])) || (token.equalsIgnoreCase(stringTable[16])))
      {
        enabledOptions.set(5);
      }
      else if (token.equalsIgnoreCase(stringTable[34])) {
        enabledOptions.set(11);
      }
      else if (token.equalsIgnoreCase(stringTable[26])) {
        System.out.println(debugTarget);
        System.out.flush();
        System.exit(1);
      }

    }

    if (enabledOptions.isEmpty()) {
      enabledOptions.set(3);
    }
  }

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

  private static char[] decodeChars(String s) { char[] c = s.toCharArray();
    if (c.length != 1) return c;
    c[0] = ((char)(c[0] ^ 0x5E)); return c;
  }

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
    return new String(c).intern(); } 
}
