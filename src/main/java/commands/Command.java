/*
 * Base class of the session's commands. Each subclass keeps the session it was built for and runs
 * its PTP transactions in exec. check turns a non-OK response into a reported error and a false
 * result, which lets subclasses skip their follow-up steps.
 */
package commands;

import java.io.IOException;

import ptp.PtpSession;

/** A command queued on a session's operations; run on the session thread. */
public abstract class Command {
    protected final PtpSession session;

    protected Command(PtpSession session) {
        this.session = session;
    }

    /** Runs the command's transactions; an IOException ends the session. */
    public abstract void exec() throws IOException;

    /** True for an OK response; otherwise reports the response code as an error. */
    protected boolean check(PtpSession.Response response, String operation) {
        if (!response.isOk()) {
            // Example: response code 0x2002 to "GetDevicePropValue" is reported as
            // "GetDevicePropValue: 0x2002".
            session.reportError(String.format("%s: 0x%04X", operation, response.code));
        }
        return response.isOk();
    }
}
