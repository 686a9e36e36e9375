/*
 * On an OK answer liveViewRunning is set before the listener is called, so the listener already
 * sees it true; a failure leaves the flag unchanged.
 */
package extended;

import java.io.IOException;

import commands.Command;
import ptp.PtpSessionExtended;

/** StartLiveView (0x9201). */
public class StartLiveViewCommand extends Command {

    public StartLiveViewCommand(PtpSessionExtended session) {
        super(session);
    }

    @Override
    public void exec() throws IOException {
        if (check(session.transact(0x9201, null), "StartLiveView")) {
            session.liveViewRunning = true;
            session.notifyListener(listener -> listener.onLiveViewReady());
        }
    }
}
