/*
 * One command serves both directions: start chooses the operation code and its name. On an OK
 * answer liveViewRunning becomes start and the matching callback runs, ready for start and stopped
 * for end.
 */
package legacy;

import java.io.IOException;

import commands.Command;
import ptp.PtpUsbSessionV1;

/** EOS InitiateViewfinder (0x9151) or TerminateViewfinder (0x9152). */
public class LiveViewCommand extends Command {
    private final boolean start;

    public LiveViewCommand(PtpUsbSessionV1 session, boolean start) {
        super(session);
        this.start = start;
    }

    @Override
    public void exec() throws IOException {
        if (check(session.transact(start ? 0x9151 : 0x9152, null), start ? "InitiateViewfinder" : "TerminateViewfinder")) {
            session.liveViewRunning = start;
            session.notifyListener(listener -> {
                if (start) listener.onLiveViewReady();
                else listener.onLiveViewStopped();
            });
        }
    }
}
