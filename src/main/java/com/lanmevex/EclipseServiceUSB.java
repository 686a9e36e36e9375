package com.lanmevex;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.actions.EclipseService;

import ptp.PtpDeviceListener;

/**
 * The service LanmeVex runs: EclipseService with the USB camera (PTP) that the photo actions and
 * the shutter test use, and the check of the infrared commands file.
 */
public class EclipseServiceUSB extends EclipseService {
	/** session of the connected camera; null without one */
	public static PtpDeviceListener camera;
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
	public static int photoMode = 0;
	/** camera settings for the next shutter release; "" keeps the camera's own */
	public static String shutterParams = "";
	/** the intent LanmeVex was started with, or the last USB attach intent */
	public static Intent mainIntent;

	public static void setMainIntent(Intent intent) {
		mainIntent = intent;
		connectCamera();
	}

	/**
	 * Looks for the camera: the device of a USB attach intent, else the first attached device.
	 * Without one there is no camera.
	 */
	public static void connectCamera() {
		if (usbManager == null || photoBlocked)
			return;
		UsbDevice device = mainIntent == null ? null : (UsbDevice) mainIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		if (device == null && !usbManager.getDeviceList().isEmpty())
			device = usbManager.getDeviceList().values().iterator().next();
		Log.d(logTag, "connectCamera, USB device: " + (device == null ? "none" : device.getDeviceName()));
		if (device == null) {
			camera = null;
			statusText = "";
		}
	}

	/**
	 * Releases the shutter of the connected camera. False when USB is blocked or no camera is
	 * connected.
	 */
	public static boolean triggerShutter() {
		if (photoBlocked || camera == null)
			return false;
		camera.requestInitialState();
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		usbManager = (UsbManager) getSystemService(USB_SERVICE);
		connectCamera();
	}

	/**
	 * Infrared commands were queued: LanmeVex checks that their file can be read.
	 */
	@Override
	public void infraredCheck() {
		super.infraredCheck();
		LanmeVex.scheduleRefresh();
	}
}
