/*
 * Two zero parameters leave the choice of storage and format to the camera. The listener hears of
 * the capture only after an OK answer.
 */
package commands;

import java.io.IOException;

import ptp.PtpSession;

/** InitiateCapture: takes a picture onto the camera's default storage in its default format. */
public class InitiateCaptureCommand extends Command {

    public InitiateCaptureCommand(PtpSession session) {
        super(session);
    }

    @Override
    public void exec() throws IOException {
        if (check(session.transact(0x100E, null, 0, 0), "InitiateCapture")) {
            session.notifyListener(listener -> listener.onCaptureComplete());
        }
    }
}
