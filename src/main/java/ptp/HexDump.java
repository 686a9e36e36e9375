package ptp;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** Hex dump and PTP buffer parsing helpers. */
public class HexDump {
    /**
     * Formats a byte range as a hex dump, 16 bytes per line.
     *
     * @param array array of bytes to dump to hex format.
     * @param offset offset of the array to start at.
     * @param length number of bytes to dump.
     * @return hex dump in a {@code String}.
     */
    public static String hexDump(byte[] array, int offset, int length) {
        final int width = 16;

        StringBuilder builder = new StringBuilder();
        int rowOffset = 0;
        // Counter lives outside the loop so the partial row continues at the right offset; e.g.
        // length 20 gives a full row 0000 and 4 bytes at 0010.
        for (rowOffset = 0; rowOffset < (length/width); rowOffset++) {
            // Offsets are relative to offset, not array index; %04x widens past 4 digits above
            // 0xffff.
            builder.append(String.format("%04x ", rowOffset*width));
            for (int index = 0; index < width; index++) {
                // Requires offset + length <= array.length; a negative byte prints as two digits,
                // e.g. -1 as ff.
                builder.append(String.format("%02x ", array[offset+(rowOffset*width)+index]));
            }
            
            for (int index = 0; index < width; index++) {
                // A negative byte casts to a char of at least 0xFF80, so it prints as '.'.
                char ch = (char)array[offset + (rowOffset * width) + index];
                if (ch < 32 || ch > 126) {
                    ch = '.';
                }
                builder.append(ch);
            }
            builder.append('\n');
        }

        int remainder = length % width;
        if (remainder != 0) {
            builder.append(String.format("%04x ", rowOffset*width));
            for (int index = 0; index < remainder; index++) {
                builder.append(String.format("%02x ", array[offset+(rowOffset*width)+index]));
            }
            // Three spaces per missing byte keep the text column aligned; e.g. remainder 4 adds 36
            // spaces.
            for (int index = 0; index < (width - remainder) * 3; index++) {
                builder.append(' ');
            }
            for (int index = 0; index < remainder; index++) {
                char ch = (char)array[offset + (rowOffset * width) + index];
                if (ch < 32 || ch > 126) {
                    ch = '.';
                }
                builder.append(ch);
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    /** Parses an array of unsigned 16-bit values preceded by a 16-bit count. */
    public static int[] readUint16ArrayUnsigned(ByteBuffer buffer) {
        // Count is unsigned, 0 to 65535, and not checked against remaining bytes, so a short
        // buffer throws BufferUnderflowException partway. Byte order is the buffer's own.
        int dataCount = buffer.getShort() & 0xffff;
        int[] dataArray = new int[dataCount];
        for (int index = 0; index < dataCount; index++) {
            dataArray[index] = (buffer.getShort() & 0xffff);
        }

        return dataArray;
    }

    /** Parses an array of unsigned 16-bit values preceded by a 32-bit count. */
    public static int[] readUint16ArrayCount32(ByteBuffer buffer) {
        // Signed 32-bit count is checked before allocating: with 10 bytes left, at most 5 two-byte
        // entries are allowed.
        int dataCount = buffer.getInt();
        if (dataCount < 0 || dataCount > buffer.remaining() / 2) {
            throw new BufferUnderflowException();
        }
        int[] dataArray = new int[dataCount];
        for (int index = 0; index < dataCount; index++) {
            dataArray[index] = (buffer.getShort() & 0xffff);
        }

        return dataArray;
    }

    /** Parses an array of 32-bit values preceded by a 16-bit count. */
    public static int[] readInt32Array(ByteBuffer buffer) {
        // Each entry takes 4 bytes and stays signed.
        int dataCount = (buffer.getShort() & 0xffff);
        int[] dataArray = new int[dataCount];
        for (int index = 0; index < dataCount; index++) {
            dataArray[index] = buffer.getInt();
        }

        return dataArray;
    }

    /** Parses an array of unsigned 8-bit values preceded by a 16-bit count. */
    public static int[] readUint8Array(ByteBuffer buffer) {
        int dataCount = (buffer.getShort() & 0xffff);
        int[] dataArray = new int[dataCount];
        for (int index = 0; index < dataCount; index++) {
            dataArray[index] = (buffer.get() & 0xff);
        }

        return dataArray;
    }

    /**
     * Reads a string stored as an 8-bit character count followed by that many chars, the last
     * being the terminator.
     */
    public static String readString(ByteBuffer buffer) {
        // Count includes the terminator and each char takes 2 bytes: count 3 reads 2 chars plus
        // the terminator, 6 bytes. Count 0 gives "" and reads nothing more.
        int count = buffer.get() & 0xff;
        String output = "";
        if (count > 0) {
            char[] chars = new char[count - 1];
            for (int i = 0; i < count - 1; i++) {
                chars[i] = buffer.getChar();
            }
            buffer.getChar(); // skip the end character
            output = String.copyValueOf(chars);
        }
        return output;
    }

    /** Parses an array of signed 16-bit values preceded by a 16-bit count. */
    public static int[] readInt16Array(ByteBuffer buffer) {
        int count = buffer.getShort() & 0xffff;
        int[] dataArray = new int[count];
        for(int index = 0; index < count; index++) {
            // No mask, so values are sign-extended: 0xFFFF becomes -1, unlike
            // readUint16ArrayUnsigned.
            dataArray[index] = buffer.getShort();
        }
        return dataArray;
    }

    /**
     * Dumps from index 0, so length must not exceed array.length.
     */
    static public void logHexDump(String tag, byte[] array, int length) {
        logHexDumpRange(tag, array, 0, length);
    }

    static public void logHexDumpRange(String tag, byte[] array, int offset, int length) {
            String output = HexDump.hexDump(array, offset, length);
            Log.i(tag, output);
    }
}
