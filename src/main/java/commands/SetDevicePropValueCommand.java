/*
 * Builds the value little-endian in the property's size, sends it with the property code as
 * parameter, and after an OK answer reports the value to the session, so stored state follows
 * without a read-back.
 */
package commands;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import model.PropertyDescriptor;
import ptp.PtpSession;

/**
 * SetDevicePropValue: sends a property's new value in the size of its data type (as its
 * description gave it; 4 bytes when there was none).
 */
public class SetDevicePropValueCommand extends Command {
    private final int propertyCode;
    private final int value;

    public SetDevicePropValueCommand(PtpSession session, int propertyCode, int value) {
        super(session);
        this.propertyCode = propertyCode;
        this.value = value;
    }

    @Override
    public void exec() throws IOException {
        PropertyDescriptor descriptor = session.getDescriptor(propertyCode);
        // The size comes from the description: 1, 2, 4 or 8 bytes. A description with size 0
        // (string or array type), or no description, falls back to 4.
        int size = descriptor != null && descriptor.valueSize() > 0 ? descriptor.valueSize() : 4;
        ByteBuffer data = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Example: 300 for a 16-bit type goes out as the bytes 2C 01. A 1-byte type keeps only the
        // low byte, and 8 bytes widen the int with its sign.
        if (size == 1) data.put((byte) value);
        else if (size == 2) data.putShort((short) value);
        else if (size == 4) data.putInt(value);
        else data.putLong(value);
        if (check(session.transact(0x1016, data.array(), propertyCode), "SetDevicePropValue")) {
            session.onPropertyChanged(propertyCode, value);
        }
    }
}
