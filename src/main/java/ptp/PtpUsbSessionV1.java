package ptp;

import android.hardware.usb.UsbDevice;

import java.util.Set;

/** Session delegate for devices that use the legacy event model. */
public class PtpUsbSessionV1 extends PtpSession {
    /**
     * Tag comes from PtpSessionLogger, so log lines show that class name, not this one.
     */
    private final String TAG = PtpSessionLogger.class.getSimpleName();

    public PtpUsbSessionV1(UsbTransport _delegate, PtpDeviceListener.PtpEventListener eventListener,
                           PtpDeviceListener.PtpStateListener _stateListener, UsbDevice _device) {
        super(_delegate, eventListener, _stateListener, _device);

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
     * @param eventCode  property code.
     * @param eventValue value of the property.
     */
    @Override
    public void setProperty(int eventCode, int eventValue) {
        // Untracked codes are dropped silently: nothing is queued and nothing is reported.
        if (trackedProperties.containsKey(eventCode)) {
            operations.add(new legacy.SetPropertyCommand(this,
                    propertyIds.get(eventCode), eventValue));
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
     * Only eventCode and propIdx are kept; eventFlags and eventInfoString are ignored.
     */
    public void onEventInfo(int eventCode, int eventFlags, int propIdx, String eventInfoString) {
        storeProperty(eventCode, propIdx);
    }

    @Override
    public void setLiveViewEnabled(boolean start) {
        // When live view is unsupported the request is dropped without any callback.
        if (liveViewSupported) {
            operations.add(new legacy.LiveViewCommand(this, start));
        }
    }

    public void requestPropertyRange(int propertyCode, int propertyValue, int stats, int page) {
        operations.add(new legacy.ParameterCommand(this, propertyCode, propertyValue, stats, page));
    }

    /**
     * The boolean argument selects a different ParameterCommand constructor from
     * requestPropertyRange.
     */
    public void requestPropertyValues(int propertyCode, int propertyValue, boolean flags, int stats) {
        operations.add(new legacy.ParameterCommand(this, propertyCode, propertyValue, flags, stats));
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
