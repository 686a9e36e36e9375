/*
 * Sends the capture operation with the single parameter 0xFFFFFFFF. On an OK answer the listener
 * is told the capture is complete; the new object itself is not fetched here.
 */
package extended;

import java.io.IOException;

import commands.Command;
import ptp.PtpSessionExtended;

/** InitiateCaptureRecInSdram (0x90C0): takes a picture kept in the camera's memory. */
public class CaptureCommand extends Command {

    public CaptureCommand(PtpSessionExtended session) {
        super(session);
    }

    @Override
    public void exec() throws IOException {
        if (check(session.transact(0x90C0, null, 0xFFFFFFFF), "InitiateCaptureRecInSdram")) {
            session.notifyListener(listener -> listener.onCaptureComplete());
        }
    }
}
