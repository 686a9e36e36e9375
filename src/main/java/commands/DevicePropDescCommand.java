/*
 * Sends one transaction with the property code as its only parameter. An OK answer with data is
 * parsed into a PropertyDescriptor, handed to the session, and its current value is then reported
 * as a change.
 */
package commands;

import java.io.IOException;

import model.PropertyDescriptor;
import ptp.PtpSession;

/** GetDevicePropDesc: reads a property's description, its allowed values and current value. */
public class DevicePropDescCommand extends Command {
    private final int propertyCode;

    public DevicePropDescCommand(PtpSession session, int propertyCode) {
        super(session);
        this.propertyCode = propertyCode;
    }

    @Override
    public void exec() throws IOException {
        PtpSession.Response response = session.transact(0x1014, null, propertyCode);
        // A failed answer or an answer without data makes no session call, so any earlier
        // description stays.
        if (check(response, "GetDevicePropDesc") && response.data != null) {
            PropertyDescriptor descriptor = new PropertyDescriptor(response.data);
            session.onPropertyDescriptor(propertyCode, descriptor);
            session.onPropertyChanged(propertyCode, descriptor.currentValue);
        }
    }
}
