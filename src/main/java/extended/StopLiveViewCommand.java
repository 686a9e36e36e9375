/*
 * On an OK answer liveViewRunning is cleared. With notify false no callback follows. A failed stop
 * leaves the flag as it was.
 */
package extended;

import java.io.IOException;

import commands.Command;
import ptp.PtpSessionExtended;

/** EndLiveView (0x9202); tells the listener only when asked to. */
public class StopLiveViewCommand extends Command {
    private final boolean notify;

    public StopLiveViewCommand(PtpSessionExtended session, boolean notify) {
        super(session);
        this.notify = notify;
    }

    @Override
    public void exec() throws IOException {
        if (check(session.transact(0x9202, null), "EndLiveView")) {
            session.liveViewRunning = false;
            if (notify) session.notifyListener(listener -> listener.onLiveViewStopped());
        }
    }
}
