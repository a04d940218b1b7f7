package com.ibm.misc;

/**
 * Formats bytes as a hex dump: a line for each 16 bytes, with the offset, the bytes in hex and
 * the printable ASCII characters ('.' for the others).
 */
public class HexDumpEncoder {

    public String encodeBuffer(byte[] buf) {
        StringBuilder out = new StringBuilder();
        // Empty input gives an empty string.
        for (int offset = 0; offset < buf.length; offset += 16) {
            int end = Math.min(offset + 16, buf.length);
            out.append(String.format("%04X: ", offset));
            // All 16 slots are written even on a short last line: 20 bytes leave 12 blank slots on
            // the "0010: " line, which keeps the character column aligned.
            for (int i = offset; i < offset + 16; i++)
                out.append(i < end ? String.format("%02X ", buf[i] & 0xff) : "   ");
            out.append(' ');
            for (int i = offset; i < end; i++)
                out.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
            out.append(System.lineSeparator());
        }
        return out.toString();
    }
}
