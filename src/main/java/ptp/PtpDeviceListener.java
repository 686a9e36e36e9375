package ptp;

/** Interface exposed by every PTP device session. */
public interface PtpDeviceListener {
  void takePicture();

  /**
   * Returns a PtpSession.SessionState, the type nested in PtpSession.
   */
  PtpSession.SessionState getSessionState();

  /** Provides the device product string. */
  String getDeviceName();

  /**
   * @param property property code
   * @param value value of the property
   */
  void setProperty(int property, int value);

  void onObjectAdded(int objectHandle, int storageId);

  /** @param enabled true to enable live view, false to disable it. */
  void setLiveViewEnabled(boolean enabled);

  /** Event delegate to the client app. */
  interface PtpEventListener {
    void onPropertyValue(int property, int value);

    /**
     * @param property property number for which the values are returned.
     * @param values allowed values for the property.
     */
    void onPropertyValues(int property, int[] values);

    void onStarted();

    void onStopped();

    /**
     * Both session callbacks hand back the session itself, typed as this interface.
     */
    void onSessionOpened(PtpDeviceListener ptpSession);

    void onSessionClosed();

    void onCapture(int storageId, int objectId);

    void onSessionReady(PtpDeviceListener ptpSession);

    void onLiveViewReady();

    void onLiveViewStopped();

    void onError(String message);

    void onProgress(int progress);

    void onCaptureComplete();
  }

  /** Start/stop callbacks for the device. */
  interface PtpStateListener {
    /**
     * Separate from PtpEventListener, which has its own onStarted and onStopped.
     */
    void onStop();

    void onStart();
  }
}
