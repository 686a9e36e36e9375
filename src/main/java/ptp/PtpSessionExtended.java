package ptp;

import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/** This session delegate handles extended PTP session requests. */
public class PtpSessionExtended extends PtpSession {
  /**
   * Logged tag is the single letter "c", not the class name.
   */
  public static final String TAG = "c";

  private int lastEventValue;
  private Set<Integer> supportedOperations;
  private boolean propertiesReady;
  private boolean updatePending;

  /**
   * Starts empty so collectSupportedProperties works before setCustomProperties; a null array
   * would throw there.
   */
  private int[] customProperties = new int[] {};

  public PtpSessionExtended(
      UsbTransport transport, PtpDeviceListener.PtpEventListener eventListener,
      PtpDeviceListener.PtpStateListener stateListener, UsbDevice device) {
    super(transport, eventListener, stateListener, device);
    legacyEvents = false;
  }

  /**
   * Maps the properties and queues a query for every supported property that is known or internal.
   *
   * @param info a set of codes supported by the device.
   */
  private void addDeviceProperties(Set<Integer> info) {
    // These two queries are queued before all others; whichever answer onPropertyDescriptor accepts first
    // sets property 1.
    if (info.contains(53504)) {
      operations.add(new commands.DevicePropDescCommand(this, 53504));
    }

    if (info.contains(20493)) {
      operations.add(new commands.DevicePropDescCommand(this, 20493));
    }

    // Mapping is done before the loop below reads knownProperties and internalProperties.
    mapProperty(2, 20487);
    mapProperty(3, 20495);
    mapProperty(4, 20485);
    mapProperty(8, 53278);
    mapProperty(5, 20494);
    mapProperty(6, 20481);
    mapProperty(9, 20490);
    mapProperty(10, 53760);
    mapProperty(11, 20491);
    mapProperty(12, 20508);
    mapProperty(13, 53512);
    mapProperty(14, 53681);
    mapProperty(16, 20496);
    // Internal properties are added before the loop so they get queried too.
    if (info.contains(53389)) {
      addInternalProperty(53389);
    }

    if (info.contains(20483)) {
      addInternalProperty(20483);
      // Logged only while CameraConfig.enabled is set.
      if (config.CameraConfig.enabled) {
        Log.i(TAG, "PtpConstants.Property.ImageSize added to internal properties");
      }
    }

    if (info.contains(20484)) {
      addInternalProperty(20484);
      if (config.CameraConfig.enabled) {
        Log.i(TAG, "PtpConstants.Property.CompressionSetting added to internal properties");
      }
    }

    // The set passed in is a HashSet, so queries are queued in no fixed code order.
    for (int prop : info) {
        if(knownProperties.containsKey(prop) || internalProperties.contains(prop)) {
            operations.add(new commands.DevicePropDescCommand(this, prop));
        }
    }
  }

  /** Collects the device property codes and the custom properties, then adds them as properties. */
  @Override
  public void collectSupportedProperties() {
    // Superclass collection runs first, before the local set is built.
    super.collectSupportedProperties();

    // This local set is distinct from the supportedOperations field, which onDeviceInfoReceived
    // sets; duplicate codes collapse here.
    Set<Integer> supportedProperties = new HashSet<>();
    for (int i = 0; i < deviceInfo.devicePropertyCodes.length; i++) {
      supportedProperties.add(deviceInfo.devicePropertyCodes[i]);
    }

    // A code in both lists is queued only once, since the set drops repeats.
    for (int i = 0; i < customProperties.length; i++) {
      supportedProperties.add(customProperties[i]);
    }

    addDeviceProperties(supportedProperties);
  }

  @Override
  public void takePicture() {
    // Live view is stopped before the capture, with false where setLiveViewEnabled
    // passes true.
    if (liveViewRunning) {
      operations.add(new extended.StopLiveViewCommand(this, false));
    }
    operations.add(new commands.InitiateCaptureCommand(this));
  }

  @Override
  public void setLiveViewEnabled(boolean enable) {
    // Clears the flag set by markUpdatePending on both enable and disable.
    updatePending = false;
    if (enable) {
      operations.add(new extended.StartLiveViewCommand(this));
    } else {
      operations.add(new extended.StopLiveViewCommand(this, true));
    }
  }

  /**
   * Sets the capability flags from the operation codes supported by the device.
   *
   * @param info a set of codes supported by the device.
   */
  @Override
  protected void onDeviceInfoReceived(Set<Integer> info) {
    // Keeps the caller's set; isOperationSupported needs this to have run, as the field is null
    // before.
    supportedOperations = info;

    // All three codes are required; any one missing leaves live view unsupported.
    if (info.contains(37379)
        && info.contains(37377)
        && info.contains(37378)) {
      liveViewSupported = true;
    }

    if (info.contains(37380)) {
      supportsExtended = true;
    }

    if (info.contains(37381)) {
      hasSetProperty = true;
    }

    if (info.contains(37057)) {
      resetSupported = true;
    }
  }

  @Override
  protected void requestSessionState() {
    operations.add(new extended.ExtendedSessionStateCommand(this));
  }

  @Override
  protected void requestEventState() {
    operations.add(new extended.ExtendedEventStateCommand(this));
  }

  /**
   * @param propertyCode property code.
   * @param value value of the property.
   */
  @Override
  public void onPropertyChanged(int propertyCode, int value) {
    // Superclass handling runs first for every code.
    super.onPropertyChanged(propertyCode, value);
    if (propertyCode == 53389) {
      lastEventValue = value;
      // Listener runs on the handler's thread; it is read once into a local so a null set
      // meanwhile is not dereferenced.
      handler.post(
          new Runnable() {
            @Override
            public void run() {
              PtpDeviceListener.PtpEventListener listener = eventListener;
              if (listener != null) {
                listener.onLiveViewReady();
              }
            }
          });
    }
  }

  @Override
  public void onPropertyDescriptor(int propertyCode, model.PropertyDescriptor descriptor) {
    // The first of these two properties to arrive is mapped to property 1.
    if (!propertiesReady) {
      if (propertyCode == 53504) {
        // A 53504 reply with 4 or fewer values returns early and skips super.onPropertyDescriptor; e.g. 4
        // values are dropped, 5 map property 1.
        if (descriptor.values.length <= 4) {
          return;
        } else {
          mapProperty(1, 53504);
          propertiesReady = true;
        }
      } else if (propertyCode == 20493) {
        // 20493 is accepted whatever the number of values.
        mapProperty(1, 20493);
        propertiesReady = true;
      }
    }

    super.onPropertyDescriptor(propertyCode, descriptor);
  }

  @Override
  protected void requestCapture() {
    operations.add(new extended.CaptureCommand(this));
  }

  public boolean isOperationSupported(int operation) {
    // Throws NullPointerException if called before onDeviceInfoReceived.
    return supportedOperations.contains(operation);
  }

  public void onExit() {}

  public void requestProperty(int property) {
    operations.add(new commands.PropertyRequestCommand(this, property));
  }

  public void markUpdatePending() {
    updatePending = true;
  }

  @Override
  public boolean isBulbMode() {
    // Always false for this session type.
    return false;
  }

  public void setCustomProperties(int[] data) {
    // Stored by reference and used only at the next collectSupportedProperties call.
    customProperties = data;
  }
}
