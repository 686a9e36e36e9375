/*
 * Parses the data set field by field in its fixed order. Fields that are not kept are still read,
 * because each variable-length string and array must be consumed to reach the next field. The
 * buffer ends just after the model string.
 */
package model;

import java.nio.ByteBuffer;

import ptp.HexDump;

/** The DeviceInfo data set a camera returns to GetDeviceInfo (ISO 15740, 5.5.2). */
public class DeviceInfo {
    public final int[] operationsSupported;
    public final int[] eventsSupported;
    public final int[] devicePropertyCodes;
    public final String manufacturer;
    public final String model;

    /** @param data the data phase, little-endian, positioned at its start. */
    public DeviceInfo(ByteBuffer data) {
        data.getShort(); // standard version
        data.getInt(); // vendor extension id
        data.getShort(); // vendor extension version
        HexDump.readString(data); // vendor extension description
        data.getShort(); // functional mode
        // These three lists are kept as parsed; the two format lists below are read only to pass
        // over them.
        operationsSupported = HexDump.readUint16ArrayCount32(data);
        eventsSupported = HexDump.readUint16ArrayCount32(data);
        devicePropertyCodes = HexDump.readUint16ArrayCount32(data);
        HexDump.readUint16ArrayCount32(data); // capture formats
        HexDump.readUint16ArrayCount32(data); // image formats
        // Reading stops after the model; nothing further in the buffer is parsed.
        manufacturer = HexDump.readString(data);
        model = HexDump.readString(data);
    }
}
