/*
 * Decodes the value with the session's stored description when there is one, so signed types keep
 * their sign. Otherwise the length of the data decides an unsigned read. Either way, the result is
 * reported through onPropertyChanged.
 */
package commands;

import java.io.IOException;

import model.PropertyDescriptor;
import ptp.PtpSession;

/** GetDevicePropValue: reads a property's current value. */
public class PropertyRequestCommand extends Command {
    private final int propertyCode;

    public PropertyRequestCommand(PtpSession session, int propertyCode) {
        super(session);
        this.propertyCode = propertyCode;
    }

    @Override
    public void exec() throws IOException {
        PtpSession.Response response = session.transact(0x1015, null, propertyCode);
        if (check(response, "GetDevicePropValue") && response.data != null) {
            PropertyDescriptor descriptor = session.getDescriptor(propertyCode);
            int value;
            if (descriptor != null) {
                value = descriptor.readValue(response.data);
            } else { // unsigned, by the size of the data
                // Example: the two bytes FF FF give 65535. Any length other than 1 or 2 is read as
                // one 32-bit int.
                int size = response.data.remaining();
                value = size == 1 ? response.data.get() & 0xff
                        : size == 2 ? response.data.getShort() & 0xffff : response.data.getInt();
            }
            session.onPropertyChanged(propertyCode, value);
        }
    }
}
