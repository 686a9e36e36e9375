/*
 * Sends the release with no parameters. onCaptureComplete reaches the listener only after an OK
 * answer; a refusal is reported through check.
 */
package legacy;

import java.io.IOException;

import commands.Command;
import ptp.PtpUsbSessionV1;

/** EOS RemoteRelease (0x910F): takes a picture. */
public class RemoteReleaseCommand extends Command {

    public RemoteReleaseCommand(PtpUsbSessionV1 session) {
        super(session);
    }

    @Override
    public void exec() throws IOException {
        if (check(session.transact(0x910F, null), "RemoteRelease")) {
            session.notifyListener(listener -> listener.onCaptureComplete());
        }
    }
}
