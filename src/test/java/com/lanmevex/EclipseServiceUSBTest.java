/*
 * Runs EclipseServiceUSB against a StandInCamera.Host registered as the app's USB service, with
 * one device attached. startWithCamera also sets the activity and a main-looper handler that
 * records message codes. It then creates the service and waits for code 100 before any test step.
 * The service works on its own threads, so waitFor alternates idling the main looper and sleeping
 * until a condition holds or 20 s pass. The tests then check the captures, operations and
 * properties the host's camera recorded.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import app.actions.ActionList;
import app.actions.EclipseService;
import ptp.PtpSession;
import usbcamera.StandInCamera;

/** The USB camera: found, permitted, connected, released by the shutter test and by a PHOTO action. */
@RunWith(RobolectricTestRunner.class)
public class EclipseServiceUSBTest {
    /**
     * Message codes seen by EclipseService.handler, in the order the main looper delivered them.
     */
    private final List<Integer> messages = new ArrayList<>();
    private StandInCamera.Host host;
    private ServiceController<EclipseServiceUSB> controller;

    @After
    public void stopService() {
        // Runs after every test; controller is always set by startWithCamera, which each test
        // calls first.
        controller.destroy();
    }

    private EclipseServiceUSB startWithCamera(int vendorId, String maker, String model) {
        Application app = RuntimeEnvironment.getApplication();
        host = new StandInCamera.Host(app);
        shadowOf(app).setSystemService(Context.USB_SERVICE, host);
        ((ShadowUsbManager) Shadow.extract(host)).addOrUpdateUsbDevice(StandInCamera.createDevice(vendorId, maker, model), true);
        EclipseService.activity = Robolectric.buildActivity(Activity.class).setup().get();
        EclipseService.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        controller = Robolectric.buildService(EclipseServiceUSB.class).create();
        EclipseServiceUSB service = controller.get();
        waitFor(() -> messages.contains(100)); // connected
        // camera is a static of the service, filled once the connection is made.
        assertEquals(PtpSession.SessionState.Active, EclipseServiceUSB.camera.getSessionState());
        return service;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling delivers the messages the service's threads posted to the main looper;
            // without it messages would never grow.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Fails the test if the 20 s ran out before the condition held.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void shutterTestReleasesCanonCamera() {
        startWithCamera(StandInCamera.CANON, "Canon Inc.", "Canon EOS 600D");
        // The device name still carries the maker word, so it is stripped before comparing.
        assertEquals("EOS 600D", EclipseServiceUSB.camera.getDeviceName().replace("Canon", "").trim());

        EclipseServiceUSB.shutterParams = "";
        assertTrue(EclipseServiceUSB.triggerShutter());
        waitFor(() -> host.camera.captures == 1);
        assertTrue(host.camera.operations.contains(0x910F)); // EOS RemoteRelease
    }

    @Test
    public void photoActionSetsExposureAndTakesPicture() throws Exception {
        EclipseServiceUSB service = startWithCamera(0x04B0, "Nikon", "Stand-in D");
        // executeAction is only called after the service signals code 1, so its own list does not
        // replace the one set below.
        waitFor(() -> messages.contains(1)); // the service's own action list is built
        ActionList actions = new ActionList(0, null);
        // One action a second from now, with a shutter string and a semicolon-separated list of
        // aperture, ISO and EV.
        actions.addActionWithExtra(EclipseService.currentTime() + 1, 12, 5, "shutter=1/500", "aperture=8;iso=800;ev=-1;");
        EclipseService.actionsList = actions;
        service.executeAction();

        waitFor(() -> host.camera.captures == 1);
        assertEquals(20, (int) host.camera.properties.get(0x500D)); // 1/500 s in 0.1 ms
        assertEquals(800, (int) host.camera.properties.get(0x5007)); // f/8
        assertEquals(800, (int) host.camera.properties.get(0x500F)); // ISO 800
        assertEquals(-1000, (int) host.camera.properties.get(0x5010)); // -1 EV
        waitFor(() -> logText().contains("PHOTO;USB camera took the picture"));
    }

    private static String logText() {
        try {
            return new String(Files.readAllBytes(new File(EclipseService.logFileName).toPath()));
        } catch (Exception e) {
            // A missing or unreadable log reads as empty, so waitFor keeps polling instead of
            // failing at once.
            return "";
        }
    }
}
