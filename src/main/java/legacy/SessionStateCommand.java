/*
 * The second operation is sent only when the first answers OK, through the && short-circuit.
 * sessionReady runs only when both succeed; otherwise the first refusal is reported.
 */
package legacy;

import java.io.IOException;

import commands.Command;
import ptp.PtpUsbSessionV1;

/** EOS SetRemoteMode 1 and SetEventMode 1: puts the camera under remote control and its events on GetEvent. */
public class SessionStateCommand extends Command {

    public SessionStateCommand(PtpUsbSessionV1 session) {
        super(session);
    }

    @Override
    public void exec() throws IOException {
        if (check(session.transact(0x9114, null, 1), "SetRemoteMode")
                && check(session.transact(0x9115, null, 1), "SetEventMode")) {
            session.sessionReady();
        }
    }
}
