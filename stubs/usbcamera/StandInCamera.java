/*
 * Plays a PTP camera behind a UsbDeviceConnection: each command written to bulk OUT is answered at
 * once by queuing data and response containers, which later bulk IN reads hand out in order.
 * Unlike a real connection, no transfer here ever waits, because the timeout argument is ignored.
 * A bulk IN with nothing queued returns -1 at once, even with a timeout of 0, where a real one
 * would block indefinitely.
 */
package usbcamera;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not the real thing: a USB still-image camera speaking PTP (ISO 15740), a device that no
 * machine here has. It is the camera's end of a UsbDeviceConnection: every bulk OUT transfer is read
 * as a PTP container (command or data), and the camera's data and response containers are handed
 * out by the following bulk IN transfers (-1, as on a timeout, when it has nothing to say).
 * It answers the operations of a session: GetDeviceInfo, OpenSession, CloseSession, InitiateCapture,
 * GetDevicePropDesc, GetDevicePropValue, SetDevicePropValue on five standard properties, and with
 * Canon's vendor id the EOS remote operations (SetRemoteMode, SetEventMode, GetEvent, RemoteRelease,
 * SetDevicePropValueEx on its four exposure properties). It keeps what it was asked for a test to
 * read. Host hands it out as the connection of UsbManager.openDevice.
 */
public class StandInCamera extends UsbDeviceConnection {
    public static final int CANON = 0x04A9;

    /** operation codes received, in order */
    public final List<Integer> operations = Collections.synchronizedList(new ArrayList<Integer>());
    /** property code to current value */
    public final Map<Integer, Integer> properties = Collections.synchronizedMap(new LinkedHashMap<Integer, Integer>());
    public volatile int captures;

    private final UsbDevice device;
    private final boolean eos;
    private final Map<Integer, int[]> allowed = new LinkedHashMap<>(); // code to {data type, values...}
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    private ByteBuffer commandWaitingForData;
    private boolean sessionOpen;
    private boolean eventsReported;

    /** The host's USB manager, whose openDevice connects to a stand-in camera. */
    public static class Host extends UsbManager {
        public StandInCamera camera;

        public Host(Context context) {
            super(context, null);
        }

        /**
         * Any device opens, and each call gives a new camera that replaces the one in the camera
         * field, whereas the real openDevice returns null when the device can't be opened.
         */
        @Override
        public UsbDeviceConnection openDevice(UsbDevice device) {
            camera = new StandInCamera(device);
            return camera;
        }
    }

    /** A camera device: one still-image interface with bulk IN, bulk OUT and interrupt endpoints. */
    public static UsbDevice createDevice(int vendorId, String manufacturer, String product) {
        UsbInterface ptpInterface = new UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1);
        ptpInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {ptpInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x3001, 0, 0, 0, manufacturer, product,
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    public StandInCamera(UsbDevice device) {
        super(device);
        this.device = device;
        eos = device.getVendorId() == CANON;
        property(0x5004, 2, 2, 0, 1, 2, 4, 5); // compression setting, UINT8
        property(0x5007, 4, 560, 280, 400, 560, 800, 1100, 1600); // f-number x100, UINT16
        property(0x500D, 6, 40, 10000, 5000, 2500, 1250, 80, 40, 20, 10); // exposure time, 0.1 ms, UINT32
        property(0x500F, 4, 400, 100, 200, 400, 800, 1600, 3200); // ISO, UINT16
        property(0x5010, 3, 0, -1000, -667, -333, 0, 333, 667, 1000); // exposure bias, 1/1000 EV, INT16
        if (eos) {
            property(0xD101, 6, 0x30, 0x20, 0x28, 0x30, 0x38, 0x40); // aperture f/2.8 ... f/11
            property(0xD102, 6, 0x78, 0x38, 0x58, 0x68, 0x70, 0x78, 0x80); // shutter 1" ... 1/500
            property(0xD103, 6, 0x58, 0x48, 0x50, 0x58, 0x60); // ISO 100 ... 800
            property(0xD104, 6, 0, 0xF8, 0, 0x08); // exposure compensation -1, 0, +1 EV
        }
    }

    private void property(int code, int dataType, int value, int... values) {
        int[] entry = new int[values.length + 1];
        entry[0] = dataType;
        System.arraycopy(values, 0, entry, 1, values.length);
        allowed.put(code, entry);
        properties.put(code, value);
    }

    /**
     * Always succeeds without touching the device, while the real claimInterface returns false
     * when the interface can't be claimed.
     */
    @Override
    public boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Override
    public boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Only ends the PTP session here, so the same object still answers transfers afterwards and a
     * later OpenSession works; the real close releases the connection for good.
     */
    @Override
    public void close() {
        sessionOpen = false;
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // An OUT transfer here never fails and always reports the whole length as sent, where a
        // real one can return a negative count on failure.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received(ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN));
            return length;
        }
        byte[] answer = answers.poll();
        if (answer == null) return -1;
        int count = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, count);
        if (count < answer.length) {
            byte[] rest = new byte[answer.length - count];
            System.arraycopy(answer, count, rest, 0, rest.length);
            answers.addFirst(rest);
        }
        return count;
    }

    private void received(ByteBuffer container) {
        int type = container.getShort(4) & 0xffff;
        int code = container.getShort(6) & 0xffff;
        if (type == 1) {
            operations.add(code);
            if (code == 0x1016 || (eos && code == 0x9110)) {
                commandWaitingForData = container; // the value follows in a data container
            } else {
                answer(container, null);
            }
        } else if (type == 2 && commandWaitingForData != null) {
            container.position(12);
            answer(commandWaitingForData, container.slice().order(ByteOrder.LITTLE_ENDIAN));
            commandWaitingForData = null;
        }
    }

    private void answer(ByteBuffer command, ByteBuffer dataIn) {
        int code = command.getShort(6) & 0xffff;
        int transaction = command.getInt(8);
        int parameter = command.limit() >= 16 ? command.getInt(12) : 0;
        int response = 0x2001; // OK
        byte[] dataOut = null;
        if (!sessionOpen && code != 0x1001 && code != 0x1002) {
            response = 0x2003; // session not open
        } else if (code == 0x1001) { // GetDeviceInfo
            dataOut = deviceInfo();
        } else if (code == 0x1002) { // OpenSession
            response = sessionOpen ? 0x201E : 0x2001;
            sessionOpen = true;
        } else if (code == 0x1003) { // CloseSession
            sessionOpen = false;
        } else if (code == 0x100E || (eos && code == 0x910F)) { // InitiateCapture, EOS RemoteRelease
            captures++;
        } else if ((code == 0x1014 || code == 0x1015 || code == 0x1016) && !allowed.containsKey(parameter)) {
            response = 0x200A; // property not supported
        } else if (code == 0x1014) { // GetDevicePropDesc
            dataOut = descriptor(parameter);
        } else if (code == 0x1015) { // GetDevicePropValue
            Data data = new Data();
            data.value(allowed.get(parameter)[0], properties.get(parameter));
            dataOut = data.toByteArray();
        } else if (code == 0x1016) { // SetDevicePropValue
            int dataType = allowed.get(parameter)[0];
            properties.put(parameter, dataType == 2 ? dataIn.get() & 0xff : dataType == 3 ? dataIn.getShort()
                    : dataType == 4 ? dataIn.getShort() & 0xffff : dataIn.getInt());
        } else if (eos && code == 0x9110) { // SetDevicePropValueEx: size, code, value
            dataIn.getInt();
            int propertyCode = dataIn.getInt();
            properties.put(propertyCode, dataIn.getInt());
        } else if (eos && code == 0x9116) { // GetEvent
            dataOut = eosEvents();
        } else if (!(eos && (code == 0x9114 || code == 0x9115))) { // SetRemoteMode, SetEventMode
            response = 0x2005; // operation not supported
        }
        if (dataOut != null) {
            answers.add(container(2, code, transaction, dataOut));
        }
        answers.add(container(3, response, transaction, new byte[0]));
    }

    private static byte[] container(int type, int code, int transaction, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(12 + payload.length).putShort((short) type).putShort((short) code).putInt(transaction);
        buffer.put(payload);
        return buffer.array();
    }

    private byte[] deviceInfo() {
        Data data = new Data();
        data.u16(100).u32(eos ? 11 : 6).u16(100).string("").u16(0);
        List<Integer> supported = new ArrayList<>(List.of(0x1001, 0x1002, 0x1003, 0x100E, 0x1014, 0x1015, 0x1016));
        if (eos) supported.addAll(List.of(0x910F, 0x9110, 0x9114, 0x9115, 0x9116));
        data.array(supported);
        data.array(List.of(0x4002, 0x4006)); // events
        data.array(new ArrayList<>(allowed.keySet()));
        data.array(List.of(0x3801)).array(List.of(0x3801)); // capture and image formats: JPEG
        data.string(device.getManufacturerName()).string(device.getProductName()).string("1.0").string("0001");
        return data.toByteArray();
    }

    private byte[] descriptor(int code) {
        int[] entry = allowed.get(code);
        Data data = new Data();
        data.u16(code).u16(entry[0]).u8(1); // get/set
        data.value(entry[0], entry[1]).value(entry[0], properties.get(code)); // factory default, current
        data.u8(2).u16(entry.length - 1); // enumeration
        for (int i = 1; i < entry.length; i++) {
            data.value(entry[0], entry[i]);
        }
        return data.toByteArray();
    }

    /** First call: each EOS property's value (0xC189) and allowed values (0xC18A); then nothing new. */
    private byte[] eosEvents() {
        Data data = new Data();
        if (!eventsReported) {
            for (int code = 0xD101; code <= 0xD104; code++) {
                int[] entry = allowed.get(code);
                data.u32(16).u32(0xC189).u32(code).u32(properties.get(code));
                data.u32(20 + 4 * (entry.length - 1)).u32(0xC18A).u32(code).u32(entry[0]).u32(entry.length - 1);
                for (int i = 1; i < entry.length; i++) {
                    data.u32(entry[i]);
                }
            }
            eventsReported = true;
        }
        data.u32(8).u32(0); // end of the events
        return data.toByteArray();
    }

    /** Little-endian PTP data writer. */
    private static class Data extends ByteArrayOutputStream {
        Data u8(int value) {
            write(value);
            return this;
        }

        Data u16(int value) {
            return u8(value).u8(value >> 8);
        }

        Data u32(int value) {
            return u16(value).u16(value >> 16);
        }

        Data value(int dataType, int value) {
            return dataType <= 2 ? u8(value) : dataType <= 4 ? u16(value) : u32(value);
        }

        Data string(String text) {
            if (text == null || text.isEmpty()) return u8(0);
            byte[] chars = (text + "\0").getBytes(StandardCharsets.UTF_16LE);
            u8(chars.length / 2);
            write(chars, 0, chars.length);
            return this;
        }

        Data array(List<Integer> values) {
            u32(values.size());
            for (int value : values) {
                u16(value);
            }
            return this;
        }
    }
}
