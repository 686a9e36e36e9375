package ptp;

/** Sub-session state handler for the PTP session. */
public interface SessionStateHandler {

    /**
     * Takes the PtpSession.PtpEventHandler; this interface holds no state of its own.
     */
    void setEventHandler(PtpSession.PtpEventHandler eventHandler);

    /**
     * Reset this state.
     */
    void reset();

}
