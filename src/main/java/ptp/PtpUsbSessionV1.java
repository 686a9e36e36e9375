package ptp;

import android.hardware.usb.UsbDevice;

import java.util.Set;

/** Session delegate for devices that use the legacy event model. */
public class PtpUsbSessionV1 extends PtpSession {
    /**
     * Tag comes from PtpSessionLogger, so log lines show that class name, not this one.
     */
    private final String TAG = PtpSessionLogger.class.getSimpleName();

    public PtpUsbSessionV1(UsbTransport transport, PtpDeviceListener.PtpEventListener eventListener,
                           PtpDeviceListener.PtpStateListener stateListener, UsbDevice device) {
        super(transport, eventListener, stateListener, device);

        // Pairs property numbers with device codes; number 6 is left unmapped in this session.
        mapProperty(1, 53506);
        mapProperty(2, 53505);
        mapProperty(3, 53507);
        mapProperty(4, 53513);
        mapProperty(5, 53509);
        mapProperty(7, 53531);
        mapProperty(8, 53514);
        mapProperty(9, 53512);
        mapProperty(10, 53520);
        mapProperty(11, 53511);
        mapProperty(16, 53508);

        // Selects the legacy event model; PtpSessionExtended sets this to false.
        legacyEvents = true;
    }

    /**
     * Queues a command setting the device property mapped to the given property, if it is tracked.
     *
     * @param property property number.
     * @param value    value of the property.
     */
    @Override
    public void setProperty(int property, int value) {
        // Untracked codes are dropped silently: nothing is queued and nothing is reported.
        if (trackedProperties.containsKey(property)) {
            operations.add(new legacy.SetPropertyCommand(this,
                    propertyIds.get(property), value));
        }
    }

    @Override
    public boolean isBulbMode() {
        // Absent entry counts as not bulb; only a stored shutter speed of exactly 12 (Bulb) gives true.
        Integer v = devicePropertyMap.get(53506);
        // The null check comes first so unboxing a missing entry cannot throw.
        return v != null && v == 12;
    }

    /**
     * Sets the capability flags from the operation codes supported by the device.
     *
     * @param info a set of codes supported by the device.
     */
    @Override
    protected void onDeviceInfoReceived(Set<Integer> info) {
        if (info.contains(37203)) {
            liveViewSupported = true;
        }

        // Both codes must be present; either one alone leaves the flag unset.
        if (info.contains(37157) &&
                info.contains(37158)) {
            pairedOperationsSupported = true;
        }

        if (info.contains(37205)) {
            supportsExtended = true;
        }

        if (info.contains(37160)) {
            useAltImageSizes = info.contains(37161);
        }
    }

    @Override
    protected void requestSessionState() {
        operations.add(new legacy.SessionStateCommand(this));
    }

    @Override
    protected void requestEventState() {
        operations.add(new legacy.EventStateCommand(this));
    }

    /**
     * Only propertyCode and value are kept; eventType and eventText are ignored.
     */
    public void onEventInfo(int propertyCode, int eventType, int value, String eventText) {
        storeProperty(propertyCode, value);
    }

    @Override
    public void setLiveViewEnabled(boolean start) {
        // When live view is unsupported the request is dropped without any callback.
        if (liveViewSupported) {
            operations.add(new legacy.LiveViewCommand(this, start));
        }
    }

    public void setImageFormat(int size, int kind, int compression, int imageCount) {
        operations.add(new legacy.ParameterCommand(this, size, kind, compression, imageCount));
    }

    /**
     * The boolean argument selects a different ParameterCommand constructor from the
     * setImageFormat above.
     */
    public void setImageFormat(int size, int kind, boolean fine, int imageCount) {
        operations.add(new legacy.ParameterCommand(this, size, kind, fine, imageCount));
    }

    @Override
    public void takePicture() {
        if (isBulbMode()) {
            // Picks one of the same two codes that onDeviceInfoReceived requires together.
            operations.add(new commands.OperationCommand(this,
                    (useAltImageSizes) ? 37158 : 37157));
        } else {
            operations.add(new legacy.RemoteReleaseCommand(this));
        }
    }
}
