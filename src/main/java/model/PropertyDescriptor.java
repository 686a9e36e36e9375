/*
 * Built either from a vendor event's value list, where currentValue stays 0, or by parsing the
 * data set, where each value field is read through readValue so the data type read first decides
 * its width. SetDevicePropValueCommand and PropertyRequestCommand use valueSize and readValue for
 * the same property, so both must follow the same type codes.
 */
package model;

import java.nio.ByteBuffer;

import ptp.HexDump;

/**
 * A device property's description: its data type, current value and allowed values (the
 * DevicePropDesc data set of GetDevicePropDesc, ISO 15740, 5.5.3, or a vendor event's list).
 */
public class PropertyDescriptor {
    public final int code;
    public final int dataType;
    public int currentValue;
    public int[] values = new int[0];

    public PropertyDescriptor(int code, int dataType, int[] values) {
        this.code = code;
        this.dataType = dataType;
        this.values = values;
    }

    /** @param data the DevicePropDesc data set, little-endian, positioned at its start. */
    public PropertyDescriptor(ByteBuffer data) {
        code = data.getShort() & 0xffff;
        dataType = data.getShort() & 0xffff;
        // Fields that are skipped must still be read to bring the buffer to the current value.
        data.get(); // get/set
        readValue(data); // factory default
        currentValue = readValue(data);
        int form = data.get() & 0xff;
        if (form == 1) { // range: minimum, maximum, step
            int min = readValue(data);
            int max = readValue(data);
            int step = readValue(data);
            // A range is expanded into every step. min 100, max 400, step 100 gives 100, 200, 300,
            // 400. A step of 0 or less, or max below min, gives the single value min.
            int count = (step > 0 && max >= min) ? (max - min) / step + 1 : 1;
            values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = min + i * step;
            }
        } else if (form == 2) { // enumeration
            // Enumeration: a 16-bit count, then that many values. Any other form leaves values
            // empty.
            values = new int[data.getShort() & 0xffff];
            for (int i = 0; i < values.length; i++) {
                values[i] = readValue(data);
            }
        }
    }

    /** Size in bytes of one value of this property's data type; 0 for strings and arrays. */
    public int valueSize() {
        // Type codes pair signed and unsigned of one width: 1–2 are 1 byte, 3–4 are 2, 5–6 are 4,
        // 7–8 are 8. Example: type 6 gives 1 << 2 = 4.
        return (dataType >= 1 && dataType <= 8) ? 1 << ((dataType - 1) / 2) : 0;
    }

    /** Reads one value of this property's data type; signed types keep their sign. */
    public int readValue(ByteBuffer data) {
        switch (dataType) {
            // Odd codes sign-extend and even codes mask to unsigned, so one byte FF reads as -1
            // for type 1 and 255 for type 2.
            case 1: return data.get();
            case 2: return data.get() & 0xff;
            case 3: return data.getShort();
            case 4: return data.getShort() & 0xffff;
            case 5:
            case 6: return data.getInt();
            case 7:
            case 8: return (int) data.getLong();
            default:
                // Any other type is consumed by HexDump.readString and yields 0.
                HexDump.readString(data);
                return 0;
        }
    }
}
