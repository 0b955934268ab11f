/*
 * Stand-in for com.ibm.misc.HexDumpEncoder, outside code that is not available here.
 * It has only the members this library calls and hands the work on to commons-io's HexDump.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {

    /**
     * Returns a hex dump of the bytes: offset, hex and characters, each line ended.
     */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes.length > 0) {
            try {
                HexDump.dump(bytes, sb);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the same hex dump without the last line end.
     */
    public String encode(byte[] bytes) {
        String dump = encodeBuffer(bytes);
        return dump.endsWith(HexDump.EOL) ? dump.substring(0, dump.length() - HexDump.EOL.length()) : dump;
    }
}
