package ptp;

/** Interface exposed by every PTP device session. */
public interface PtpDeviceListener {
  void takePicture();

  /**
   * Returns a PtpSession.PtpTransferHandler, the type nested in PtpSession.
   */
  PtpSession.PtpTransferHandler getSessionInfo();

  /** Provides the device product string. */
  String getDeviceName();

  /**
   * @param property property code
   * @param value value of the property
   */
  void setProperty(int property, int value);

  void onObjectAdded(int objectHandle, int param);

  /** @param enabled true to enable live view, false to disable it. */
  void setLiveViewEnabled(boolean b);

  /** Event delegate to the client app. */
  interface PtpEventListener {
    void onPropertyValue(int whiteBalance, int temperature);

    /**
     * @param propertyCode property code for which the values are returned.
     * @param range allowed values for the property.
     */
    void onPropertyValues(int propertyCode, int[] range);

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
