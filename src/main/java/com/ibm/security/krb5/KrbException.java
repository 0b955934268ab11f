package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * Class KrbException is thrown when there is an error in Kerberos 5.
 *
 * @see KdcComm#send
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 2128533996461728859L;

    private int returnCode;
    private String message;
    private KRBError krbError = null;

    private String className;

      private static final String[] strings;

    /**
     * Allocates a new <tt>KrbException</tt>.
     *
     */
    protected KrbException(String clzzName, int returnCode0) {
        this(returnCode0);
        if (clzzName != null) className = clzzName;
    }

    /**
     * Allocates a new <tt>KrbException</tt>.
     *
     */
    protected KrbException(String clzzName, String detailMessage, Object[] arguments) {
        this(detailMessage, arguments);
        if (clzzName != null) className = clzzName;
    }

    /**
     * Allocates a new <tt>KrbException</tt>.
     *
     */
    protected KrbException(String clzzName, int returnCode0, String detailMessage, Object[] arguments) {
        this(returnCode0, detailMessage, arguments);
        if (clzzName != null) className = clzzName;
    }

    /**
     * Allocates a new <tt>KrbException</tt>.
     *
     */
    protected KrbException(String clzzName, String detailMessage, boolean type)  {
        this(detailMessage, type);
        if (clzzName != null) className = clzzName;
    }

    /**
     * Allocates a new <tt>KrbException</tt> based on NLS ID and
     * arguments.
     *
     * @param detailMessage the NLS message id
     * @param arguments values to substitute into the NLS resource string
     */
    public KrbException(String detailMessage, Object[] arguments) {
        className = strings[7];
        if (detailMessage != null) {
            PropertyResource exRes = PropertyResource.getExceptionInstance();
            if (arguments != null) {
                message = exRes.getFormattedString(detailMessage, arguments);
            } else {
                message = exRes.getString(detailMessage);
            }
        }
    }

    /**
     * Allocates a new <tt>KrbException</tt>.
     *
     * @param returnCode0 return code (error code)
     */
    public KrbException(int returnCode0) {
        className = strings[4];
        returnCode = returnCode0;
        message = errorMessage(returnCode0);
    }

    /**
     * Allocates a new <tt>KrbException</tt>.
     *
     * @param returnCode0 return code (error code)
     * @param error the KRBError
     */
    public KrbException(int returnCode0, KRBError error) {
        className = strings[8];
        returnCode = returnCode0;
        message = errorMessage(returnCode0);
        krbError = error;
    }

    /**
     * Allocates a new <tt>KrbException</tt> based on NLS ID and
     * arguments.
     *
     * @param errorCode return code (error code)
     * @param messageID NLS message id
     * @param args values to substitute into the NLS resource string
     */
    public KrbException(int errorCode, String messageID, Object[] args) {
        this(messageID, args);
        returnCode = errorCode;
    }

    /**
     * @param returnCode0 return code (error code)
     * @param detailMessage detail message
     * @param type indicates whether the detail message is used as it is
     * rather than as an NLS message id
     */
    public KrbException(int returnCode0, String detailMessage, boolean type) {
        className = strings[3];
        if (type) {
            message = detailMessage;
        } else {
            message = PropertyResource.getExceptionInstance().getString(detailMessage);
        }
        returnCode = returnCode0;
    }

    /**
     * @param detailMessage detail message
     * @param type indicates whether the detail message is used as it is
     * rather than as an NLS message id
     */
    public KrbException(String detailMessage, boolean type) {
        className = strings[0];
        if (type) {
            message = detailMessage;
        } else {
            message = PropertyResource.getExceptionInstance().getString(detailMessage);
        }
    }
    /**
     * Allocates a new <tt>KrbException</tt> from a message id of the
     * given resource.
     */
    public KrbException(String messageID, Object[] args, I18NResource bundleResource) {
        className = strings[1];
        if (messageID != null && bundleResource != null) {
            if (args != null) {
                message = bundleResource.getFormattedString(messageID, args);
            } else {
                message = bundleResource.getString(messageID);
            }
        }
    }

    /**
     * Allocates a new <tt>KrbException</tt> from a return code and a
     * message id of the given resource.
     */
    public KrbException(int errorCode, String messageID, Object[] args, I18NResource bundleResource) {
        this(messageID, args, bundleResource);
        this.returnCode = errorCode;
    }

    protected KrbException(String clzzName, int code, String ext) {
        this(code);
        if (clzzName != null) className = clzzName;
        StringBuffer sb = new StringBuffer();
        sb.append(message);
        sb.append(" ");
        sb.append(ext);
        message = sb.toString();
        returnCode = code;
    }

    public KrbException(Throwable cause) {
        super(cause);
        className = strings[2];
    }

    /**
     * Returns return code.
     *
     * @return return code.
     * @see Krb5
     */
    public int returnCode() {
        return returnCode;
    }

    /**
     * Returns the error message corresponding to the return code.
     *
     */
    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    /**
     * Returns the error message for a given error code.
     *
     */
    public static String errorMessage(int errorCode) {
        PropertyResource res = PropertyResource.getExceptionInstance();
        String rbkey = Krb5.getErrorMessageKey(errorCode);
        if (rbkey != null) {
            return res.getString(rbkey);
        } else {
            return null;
        }
    }


    /**
     * Returns a String representation of this object.
     *
     */
    @Override
    public String toString() {
        PropertyResource res = PropertyResource.getGeneralInstance();

        if (message != null) {
            return res.getFormattedString(strings[5],
                                          new Object[] { className, new Integer(returnCode), message });
        } else {
            return res.getFormattedString(strings[6],
                                          new Object[] { className, new Integer(returnCode) });
        }
    } // toString


    /**
    * Returns the KrbException textual message.
    */
    @Override
    public String getMessage() {
       return message;
    }

        /**
         * Returns the KRBError.
         */
        public KRBError getError() {
            return krbError;
        } // getError ()


    /**
     * Returns a hash code value for this object.
     *
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + returnCode;
        if (krbError != null) {
            result = 37 * result + krbError.hashCode();
        }

        return result;
    }

    /**
     * inherit javadocs from object
     *
     */
    @Override
    public boolean equals(Object obj) {

                if (this == obj) {
                        return true;
                }

                if (!(obj instanceof KrbException)) {
                        return false;
                }

                KrbException ke = (KrbException) obj;
                if (returnCode != ke.returnCode) {
                        return false;
                }

                if (krbError == null) {
                        if (ke.krbError != null) {
                                return false;
                        }
                } else {
                        if (!krbError.equals(ke.krbError)) {
                                return false;
                        }
                }
                return true;
    }

    // Decodes the string table
    static {
        String[] decoded = new String[9];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int pass;
            if (length == 1) {
                pass = 0;
            } else {
                pass = 1;
            }
            while (true) {
                if (pass == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 96;
                                break;
                            case 1:
                                key = 127;
                                break;
                            case 2:
                                key = 46;
                                break;
                            case 3:
                                key = 3;
                                break;
                            default:
                                key = 87;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    pass = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                pass = 0;
            }
        }
    }

}
