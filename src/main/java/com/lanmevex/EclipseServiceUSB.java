/*
 * Adds a USB PTP camera to the base service's action runner. connectCamera picks a device with a
 * still-image interface and either asks for permission or opens it. openCamera claims that
 * interface's bulk endpoints and starts a session whose class depends on the vendor id. The static
 * fields camera, statusText and shutterParams are shared by executeAction, the shutter test and
 * the session listener. Permission answers and detaches arrive through usbReceiver. onCreate must
 * set usbManager before any connect attempt can do anything.
 */
package com.lanmevex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

import app.actions.ActionList;
import app.actions.EclipseService;
import app.astro2.InfraredTransmitter;

import ptp.PtpDeviceListener;
import ptp.PtpSession;
import ptp.PtpSessionExtended;
import ptp.PtpSettings;
import ptp.PtpUsbSessionV1;
import ptp.UsbTransport;
import sylelor.utils.CameraActivity;

/**
 * The service LanmeVex runs: EclipseService with the USB camera (PTP) that the photo actions and
 * the shutter test use, and the check of the infrared commands file.
 */
public class EclipseServiceUSB extends EclipseService {
	/** session of the connected camera; null without one */
	public static PtpDeviceListener camera;
	/**
	 * Set in onCreate; until then connectCamera returns at once.
	 */
	public static UsbManager usbManager;
	/** state of the USB camera, shown in the title and the menu; "" without a camera */
	public static String statusText = "";
	/** the USB camera is not used (settings) */
	public static boolean photoBlocked = false;
	/** clouds checkbox of the main screen */
	public static boolean cloudMode = false;
	/** folder of the photos */
	public static String storageDir = "";
	/** display rotation (Surface.ROTATION_0 to _270) the photos are taken in */
	public static int photoRotation = 0;
	/** camera settings for the next shutter release; "" keeps the camera's own */
	public static String shutterParams = "";
	/** the intent LanmeVex was started with, or the last USB attach intent */
	public static Intent mainIntent;

	/**
	 * The intent is stored before connecting, so a USB attach intent's device is tried ahead of
	 * the other attached devices.
	 */
	public static void setMainIntent(Intent intent) {
		mainIntent = intent;
		connectCamera();
	}

	/**
	 * The permission PendingIntent and usbReceiver's filter both use this action, so the answer
	 * reaches the receiver only while the two match.
	 */
	static final String ACTION_USB_PERMISSION = "com.lanmevex.USB_PERMISSION";
	/** Canon's USB vendor id: its cameras take the legacy (EOS) session, all others the standard one */
	static final int VENDOR_CANON = 0x04A9;

	/**
	 * Looks for the camera: the device of a USB attach intent, else the first attached device with
	 * a still-image interface. Asks for the permission to use it, or opens a PTP session with it;
	 * the session reports to CameraEvents. Without one there is no camera.
	 */
	public static void connectCamera() {
		// Returns before onCreate or while blocked, leaving camera and statusText as they are.
		if (usbManager == null || photoBlocked)
			return;
		// A session in any state other than Stopped is kept. Only a missing or stopped session
		// starts a new search.
		if (camera != null && camera.getSessionState() != PtpSession.SessionState.Stopped)
			return;
		// Null when there is no intent or the intent carries no device extra.
		UsbDevice device = mainIntent == null ? null : (UsbDevice) mainIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (device == null || stillImageInterface(device) == null)
			device = null;
		// The guard device == null keeps the first match, so the first still-image device in the
		// map's iteration order wins.
		for (UsbDevice attached : usbManager.getDeviceList().values())
			if (device == null && stillImageInterface(attached) != null)
				device = attached;
		Log.d(logTag, "connectCamera, USB device: " + (device == null ? "none" : device.getDeviceName()));
		// With nothing found, both fields are cleared, so the title and menu show no camera.
		if (device == null) {
			camera = null;
			statusText = "";
		} else if (!usbManager.hasPermission(device)) {
			// The answer comes later as a broadcast; usbReceiver then calls connectCamera again,
			// which repeats the search. On Android 12 and later the PendingIntent must be mutable
			// so the system can add the device and the granted flag.
			Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(serviceContext.getPackageName());
			usbManager.requestPermission(device, PendingIntent.getBroadcast(serviceContext, 0, permission,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
		} else {
			openCamera(device);
		}
	}

	/**
	 * Returns the first interface of the still-image class, or null. connectCamera uses it to
	 * choose a device, and openCamera uses it to open that device.
	 */
	static UsbInterface stillImageInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++)
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE)
				return device.getInterface(i);
		return null;
	}

	/** Claims the still-image interface, finds its bulk endpoints and starts the session. */
	static void openCamera(UsbDevice device) {
		// Never null here, because connectCamera only passes devices for which this lookup
		// succeeded.
		UsbInterface ptpInterface = stillImageInterface(device);
		UsbEndpoint in = null, out = null;
		// Only bulk endpoints count. If several share a direction, the last one of that direction
		// is kept.
		for (int i = 0; i < ptpInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = ptpInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					in = endpoint;
				else
					out = endpoint;
			}
		}
		UsbDeviceConnection connection = usbManager.openDevice(device);
		// On any failure statusText names the device and camera keeps its old value, so a later
		// connectCamera tries again.
		if (connection == null || in == null || out == null || !connection.claimInterface(ptpInterface, true)) {
			statusText = "USB: no connection to " + device.getDeviceName();
			Log.d(logTag, statusText);
			return;
		}
		UsbTransport transport = new UsbTransport(connection, in, out, ptpInterface.getId(), 3000);
		// One shared cameraEvents instance serves as both the event listener and the state
		// listener of either session class.
		PtpSession session = device.getVendorId() == VENDOR_CANON
				? new PtpUsbSessionV1(transport, cameraEvents, cameraEvents, device)
				: new PtpSessionExtended(transport, cameraEvents, cameraEvents, device);
		// camera and statusText are set before open, so callbacks raised while the session opens
		// already find the session stored.
		camera = session;
		statusText = session.getDeviceName();
		session.open();
	}

	/**
	 * Applies shutterParams and releases the shutter of the connected camera. False when USB is
	 * blocked or no camera session is active (the reason in statusText); the camera's own errors
	 * come later as message 11.
	 */
	public static boolean triggerShutter() {
		if (photoBlocked || camera == null)
			return false;
		// A session that exists but is not yet Active, for example one still opening, also gives
		// false.
		if (camera.getSessionState() != PtpSession.SessionState.Active)
			return false;
		// The settings go to the same session just before the release, so each PHOTO action's own
		// parameters apply to its picture.
		applyCameraSettings(camera, shutterParams);
		camera.takePicture();
		return true;
	}

	/**
	 * Camera settings as "name=value" items parted by ";" or ",": shutter (seconds, e.g. 1/250 or 2),
	 * aperture (f-number), iso, ev (exposure compensation), quality (e.g. L, LF, RAW+L).
	 */
	static void applyCameraSettings(PtpDeviceListener cam, String settings) {
		// Example: "shutter=1/250; iso=400,quality=RAW+L" gives shutter 0.004, iso 400, and
		// quality passed on as the text "RAW+L". An empty item from a trailing ";" or an item such
		// as "a=b=c" does not split into exactly two parts and is skipped.
		for (String item : settings.split("[;,]")) {
			String[] pair = item.split("=");
			if (pair.length != 2)
				continue;
			// Lower-casing with Locale.US makes "ISO" match "iso" whatever the device's language.
			String name = pair[0].trim().toLowerCase(Locale.US);
			String value = pair[1].trim();
			try {
				if (name.equals("quality")) {
					PtpSettings.setImageQuality(cam, value);
					continue;
				}
				// Only a slash after the first character makes a fraction. "/2" goes to
				// parseDouble whole, throws, and only that item is logged and skipped.
				int slash = value.indexOf('/');
				double number = slash > 0 ? Double.parseDouble(value.substring(0, slash)) / Double.parseDouble(value.substring(slash + 1))
						: Double.parseDouble(value);
				// An unknown name is still parsed but then ignored.
				if (name.equals("shutter"))
					PtpSettings.setShutterSpeed(cam, number);
				else if (name.equals("aperture"))
					PtpSettings.setAperture(cam, number);
				else if (name.equals("iso"))
					PtpSettings.setIso(cam, number);
				else if (name.equals("ev"))
					PtpSettings.setExposureCompensation(cam, number);
			} catch (NumberFormatException ex) {
				Log.d(logTag, "camera setting not understood: " + item);
			}
		}
	}

	/** Runs the photo, flash, phone camera, camera settings and infrared actions; the others as before. */
	@Override
	protected void executeAction() {
		// The action to run is the one at actionsList.currentIndex.
		ActionList.Action action = actionsList.actions.get(actionsList.currentIndex);
		// Items from both param and extra feed the same parser; an empty part gives an empty item,
		// which is skipped.
		String settings = action.param + ";" + action.extra;
		switch (action.type) {
			case 12: // PHOTO with the USB camera
				// Stored in the shared field because triggerShutter reads its settings from there.
				shutterParams = settings;
				if (camera == null)
					connectCamera();
				boolean released = triggerShutter();
				// Message 10 goes out only when even the connect attempt left no camera.
				if (camera == null)
					sendMessage(10);
				if (logPhotos)
					writeLog("PHOTO;" + (released ? "USB shutter released" : "USB camera not ready " + statusText) + ";" + settings);
				break;
			case 13: // FLASH: torch blink on the main screen, param in ms
				Message blink = new Message();
				// Message 12 carries the blink length in arg1. "500" gives 500, while a non-number
				// such as "abc" gives 300. The message is dropped when there is no handler.
				blink.what = 12;
				try {
					blink.arg1 = Integer.parseInt(action.param.trim());
				} catch (NumberFormatException ex) {
					blink.arg1 = 300;
				}
				if (handler != null)
					handler.sendMessage(blink);
				break;
			case 15: // TAKEPIC with the phone's camera
				// The file name is built from storageDir plus "/Eclipse" and the service's
				// timeZone.
				boolean started = CameraActivity.startTakePicture(activity,
						CameraActivity.buildFileName(storageDir + "/Eclipse", timeZone), settings, photoRotation);
				if (logPhotos)
					writeLog("TAKEPIC;" + (started ? "camera started" : "camera error") + ";" + settings);
				break;
			case 16: // USBCOMM: settings to the USB camera, no picture
				// Settings are applied only to an Active session while USB is not blocked. The log
				// line is written either way, and unlike PHOTO it does not depend on logPhotos.
				if (camera != null && camera.getSessionState() == PtpSession.SessionState.Active && !photoBlocked)
					applyCameraSettings(camera, settings);
				writeLog("USBCOMM;" + settings + ";" + statusText);
				break;
			case 21: // IRSEND: infrared command by name
				int result = InfraredTransmitter.transmitFromContext(this, action.param);
				// A result of 0 means sent; any other number is logged as an error with that
				// number.
				writeLog("IRSEND;" + action.param + ";" + (result == 0 ? "sent" : "error " + result));
				break;
			default:
				// Every other action type keeps the base service's behaviour.
				super.executeAction();
		}
	}

	/** The camera session's reports: title and messages to the main screen, property tables, log. */
	static class CameraEvents implements PtpDeviceListener.PtpEventListener, PtpDeviceListener.PtpStateListener {
		@Override
		public void onSessionReady(PtpDeviceListener session) {
			// The property tables are emptied so that values from an earlier camera do not remain.
			PtpSettings.clearPropertyMaps();
			statusText = session.getDeviceName();
			writeLog("USB camera connected: " + statusText);
			sendMessage(100);
		}

		@Override
		public void onSessionClosed() {
			// Clearing camera lets the next connectCamera search again; message 101 tells the main
			// screen.
			camera = null;
			statusText = "";
			sendMessage(101);
		}

		@Override
		public void onError(String message) {
			writeLog("USB camera error: " + message);
			Message error = new Message();
			// Message 11 carries the error text in obj. The log line is written even when no
			// handler is set.
			error.what = 11;
			error.obj = message;
			if (handler != null)
				handler.sendMessage(error);
		}

		@Override
		public void onPropertyValues(int property, int[] values) {
			// The tables are filled for the static camera, not for a session passed in.
			PtpSettings.fillPropertyMap(camera, property, values);
		}

		@Override
		public void onCaptureComplete() {
			if (logPhotos)
				writeLog("PHOTO;USB camera took the picture");
		}

		@Override
		public void onPropertyValue(int property, int value) {}

		@Override
		public void onStarted() {}

		@Override
		public void onStopped() {}

		@Override
		public void onSessionOpened(PtpDeviceListener session) {}

		@Override
		public void onCapture(int storageId, int objectId) {}

		@Override
		public void onLiveViewReady() {}

		@Override
		public void onLiveViewStopped() {}

		@Override
		public void onProgress(int progress) {}

		@Override
		public void onStop() {}

		@Override
		public void onStart() {}
	}

	/**
	 * One static listener for every session, so its callbacks act on the static fields rather than
	 * on a particular session.
	 */
	static final CameraEvents cameraEvents = new CameraEvents();

	/** USB permission answers and camera detaching. */
	final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a permission answer this device is not used; connectCamera repeats the search. On
			// a detach, the session is closed only when the detached device equals the current
			// session's device, and other devices are ignored.
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					connectCamera();
			} else if (camera instanceof PtpSession && device != null && device.equals(((PtpSession) camera).device)) {
				((PtpSession) camera).close();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before the connectCamera below, which returns early while usbManager is
		// null.
		usbManager = (UsbManager) getSystemService(USB_SERVICE);
		IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// From Android 13 the registration needs an export flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(usbReceiver, usbFilter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(usbReceiver, usbFilter);
		connectCamera();
	}

	@Override
	public void onDestroy() {
		// The receiver is removed first, then the session is closed, and camera is cleared so
		// static users see no camera after the service ends.
		unregisterReceiver(usbReceiver);
		if (camera instanceof PtpSession)
			((PtpSession) camera).close();
		camera = null;
		super.onDestroy();
	}

	/**
	 * Infrared commands were queued: LanmeVex checks that their file can be read.
	 */
	@Override
	public void infraredCheck() {
		// The base check runs first; only then is the refresh scheduled.
		super.infraredCheck();
		LanmeVex.scheduleRefresh();
	}
}
