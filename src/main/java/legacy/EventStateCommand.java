/*
 * Reads one batch of events and walks its records in order. Property values go to
 * legacySession.onEventInfo, allowed-value lists become new descriptors on the session, and added
 * objects go to onObjectAdded. Records of any other type are stepped over by their size.
 */
package legacy;

import java.io.IOException;
import java.nio.ByteBuffer;

import commands.Command;
import model.PropertyDescriptor;
import ptp.PtpSession;
import ptp.PtpUsbSessionV1;

/**
 * EOS GetEvent (0x9116): the data holds records of (size, type, ...) 32-bit words, ended by a record
 * of type 0. Read here: 0xC189 property value (code, value), 0xC18A allowed values (code, data type,
 * count, values), 0xC181 object added (handle, storage id).
 */
public class EventStateCommand extends Command {
    private final PtpUsbSessionV1 legacySession;

    public EventStateCommand(PtpUsbSessionV1 session) {
        super(session);
        legacySession = session;
    }

    @Override
    public void exec() throws IOException {
        PtpSession.Response response = session.transact(0x9116, null);
        if (!check(response, "GetEvent") || response.data == null) return;
        ByteBuffer data = response.data;
        while (data.remaining() >= 8) {
            int start = data.position();
            int size = data.getInt();
            int type = data.getInt();
            // size includes the 8 header bytes already read, so it may be at most remaining + 8.
            // Type 0, a size below 8, or a size past the data ends the walk.
            if (type == 0 || size < 8 || size > data.remaining() + 8) break;
            if (type == 0xC189) {
                int propertyCode = data.getInt();
                legacySession.onEventInfo(propertyCode, type, data.getInt(), "");
            } else if (type == 0xC18A) {
                int propertyCode = data.getInt();
                int dataType = data.getInt();
                int[] values = new int[data.getInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = data.getInt();
                }
                session.onPropertyDescriptor(propertyCode, new PropertyDescriptor(propertyCode, dataType, values));
            } else if (type == 0xC181) {
                int handle = data.getInt();
                session.onObjectAdded(handle, data.getInt());
            }
            // Moves to the next record by its size, passing fields that were not read. Example: a
            // 20-byte 0xC189 record, of which 16 bytes were read, continues at start + 20.
            data.position(start + size);
        }
    }
}
