/*
 * Sends only the stored code. The answer is just checked, so a failure is reported as, for
 * example, "Operation 0x1234: 0x2002".
 */
package commands;

import java.io.IOException;

import ptp.PtpSession;

/** A vendor operation without parameters or data, e.g. the bulb start and end of the legacy session. */
public class OperationCommand extends Command {
    private final int operation;

    public OperationCommand(PtpSession session, int operation) {
        super(session);
        this.operation = operation;
    }

    @Override
    public void exec() throws IOException {
        check(session.transact(operation, null), String.format("Operation 0x%04X", operation));
    }
}
