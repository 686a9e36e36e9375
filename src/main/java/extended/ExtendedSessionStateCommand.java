/*
 * A camera without this operation counts as ready at once. With it, sessionReady runs only after
 * an OK answer, and a refusal is reported with the session left not ready.
 */
package extended;

import java.io.IOException;

import commands.Command;
import ptp.PtpSessionExtended;

/** DeviceReady (0x90C8), when the camera offers it; the session is ready once it answers OK. */
public class ExtendedSessionStateCommand extends Command {

    public ExtendedSessionStateCommand(PtpSessionExtended session) {
        super(session);
    }

    @Override
    public void exec() throws IOException {
        if (!session.supportsOperation(0x90C8) || check(session.transact(0x90C8, null), "DeviceReady")) {
            session.sessionReady();
        }
    }
}
