/*
 * Polls the camera's queued events and handles each record. Added objects go to
 * session.onObjectAdded with 0 as the second argument, and property changes start a value read
 * through the extended session.
 */
package extended;

import java.io.IOException;
import java.nio.ByteBuffer;

import commands.Command;
import ptp.PtpSession;
import ptp.PtpSessionExtended;

/**
 * CheckEvent (0x90C7), when the camera offers it: the data is a 16-bit count of (16-bit event code,
 * 32-bit parameter). ObjectAdded (0x4002) is passed on; DevicePropChanged (0x4006) reads the value.
 */
public class ExtendedEventStateCommand extends Command {
    private final PtpSessionExtended extendedSession;

    public ExtendedEventStateCommand(PtpSessionExtended session) {
        super(session);
        extendedSession = session;
    }

    @Override
    public void exec() throws IOException {
        // Returns without a transaction when the camera does not list the operation, so this
        // command can be queued for any camera.
        if (!session.supportsOperation(0x90C7)) return;
        PtpSession.Response response = session.transact(0x90C7, null);
        if (!check(response, "CheckEvent") || response.data == null) return;
        ByteBuffer data = response.data;
        int count = data.getShort() & 0xffff;
        // Stops at the count or when fewer than 6 bytes, one record, remain. Example: count 3 with
        // 14 bytes left reads two records. Records with other event codes are read and ignored.
        for (int i = 0; i < count && data.remaining() >= 6; i++) {
            int event = data.getShort() & 0xffff;
            int parameter = data.getInt();
            if (event == 0x4002) {
                session.onObjectAdded(parameter, 0);
            } else if (event == 0x4006) {
                extendedSession.requestProperty(parameter);
            }
        }
    }
}
