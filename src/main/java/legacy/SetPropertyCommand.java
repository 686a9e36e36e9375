/*
 * Writes the three words little-endian, the first being the data's own length of 12, and sends
 * them with no parameters. The answer is only checked, and unlike SetDevicePropValueCommand no
 * change is reported to the session.
 */
package legacy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import commands.Command;
import ptp.PtpUsbSessionV1;

/** EOS SetDevicePropValueEx (0x9110): data = size 12, property code, value, as 32-bit words. */
public class SetPropertyCommand extends Command {
    private final int propertyCode;
    private final int value;

    public SetPropertyCommand(PtpUsbSessionV1 session, int propertyCode, int value) {
        super(session);
        this.propertyCode = propertyCode;
        this.value = value;
    }

    @Override
    public void exec() throws IOException {
        ByteBuffer data = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(12).putInt(propertyCode).putInt(value);
        check(session.transact(0x9110, data.array()), "SetDevicePropValueEx");
    }
}
