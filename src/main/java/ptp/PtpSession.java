/*
 * Runs a PTP session with a USB camera on one background thread. open() starts PtpEventHandler,
 * which opens the session, reads the device info and then loops: it takes queued Commands, and
 * after each idle half second, once the state is Active, it polls events. close() only clears the
 * loop flag, so that same thread sends CloseSession and closes the transport. transact is
 * synchronized, so one transaction's containers never interleave with another's. Camera values and
 * descriptors are stored in the maps and reach the listener through the main-thread handler;
 * subclasses supply device-info handling and the session-state and event requests.
 */
package ptp;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import commands.Command;
import model.DeviceInfo;
import model.PropertyDescriptor;

/**
 * A PTP session (ISO 15740) with a USB camera. The PtpEventHandler thread opens the session, reads
 * the device info, then runs the commands queued on operations one at a time, each as one or more
 * transactions of containers (length, type, code, transaction id, parameters; little-endian) over
 * the bulk endpoints. While the queue is idle it polls the camera's events. Listener calls are
 * posted to the main thread.
 */
public abstract class PtpSession implements PtpDeviceListener {

    /** State of the session: Active once the camera takes commands. */
    public enum SessionState { Starting, Active, Stopped }

    public static final int RESPONSE_OK = 0x2001;
    private static final String TAG = "PtpSession";
    /**
     * When no command arrives within this many milliseconds, an event poll runs instead.
     */
    private static final int EVENT_POLL_MS = 500;

    protected final UsbTransport transport;
    public final UsbDevice device;
    protected final PtpStateListener stateListener;
    protected volatile PtpEventListener eventListener;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final LinkedBlockingQueue<Command> operations = new LinkedBlockingQueue<>();
    protected DeviceInfo deviceInfo;

    protected boolean liveViewSupported;
    protected boolean pairedOperationsSupported;
    protected boolean supportsExtended;
    protected boolean hasSetProperty;
    protected boolean resetSupported;
    protected boolean useAltImageSizes;
    protected boolean legacyEvents;
    /** Live view runs and must be stopped before a capture. */
    public boolean liveViewRunning;

    /** property number (1 shutter speed, 2 aperture, 3 ISO, 16 exposure compensation...) to device property code */
    protected final Map<Integer, Integer> propertyIds = new ConcurrentHashMap<>();
    /** device property code to property number */
    protected final Map<Integer, Integer> knownProperties = new ConcurrentHashMap<>();
    /** property numbers the camera has, with their device property code */
    protected final Map<Integer, Integer> trackedProperties = new ConcurrentHashMap<>();
    /** last value the camera reported, by device property code */
    protected final Map<Integer, Integer> devicePropertyMap = new ConcurrentHashMap<>();
    /** device property codes set directly by their code */
    protected final Set<Integer> internalProperties = ConcurrentHashMap.newKeySet();
    private final Map<Integer, PropertyDescriptor> descriptors = new ConcurrentHashMap<>();
    /**
     * Filled once in openSession; until then supportsOperation answers false for everything.
     */
    private final Set<Integer> operationsSupported = new HashSet<>();

    /**
     * Volatile because the session thread writes it while other threads read it through
     * getSessionState.
     */
    private volatile SessionState state = SessionState.Starting;
    /**
     * Only incremented inside the synchronized transact, so ids stay unique and in order.
     * OpenSession, the first transaction, carries id 0.
     */
    private int transactionId = 0;
    /**
     * A Thread can be started only once, so open() works once per session object.
     */
    private final PtpEventHandler worker = new PtpEventHandler();

    public PtpSession(UsbTransport transport, PtpEventListener eventListener, PtpStateListener stateListener,
                      UsbDevice device) {
        this.transport = transport;
        this.eventListener = eventListener;
        this.stateListener = stateListener;
        this.device = device;
    }

    /** Runs the session: opening, queued commands, event polling, until close(). */
    public class PtpEventHandler extends Thread {
        /**
         * Volatile so that a close() from another thread is seen by the loop.
         */
        private volatile boolean running = true;

        PtpEventHandler() {
            super("PtpEventHandler");
            // As a daemon thread, it never keeps the process alive on its own.
            setDaemon(true);
        }

        /**
         * Runs on the session thread. An IOException thrown here ends the loop, and the error is
         * then reported.
         */
        public void handleCommand(Command command) throws IOException {
            command.exec();
        }

        @Override
        public void run() {
            try {
                openSession();
                while (running) {
                    // A queued command wakes the wait at once; otherwise the call returns null
                    // after EVENT_POLL_MS.
                    Command command = operations.poll(EVENT_POLL_MS, TimeUnit.MILLISECONDS);
                    if (command != null) {
                        handleCommand(command);
                    } else if (running && state == SessionState.Active) {
                        requestEventState();
                    }
                }
                try {
                    transact(0x1003, null); // CloseSession; a detached camera no longer answers
                } catch (IOException ex) {
                    Log.d(TAG, "CloseSession: " + ex.getMessage());
                }
            } catch (InterruptedException ex) {
                Log.d(TAG, "session thread interrupted");
            } catch (IOException ex) {
                // A failure while opening, running a command or polling ends the session, and its
                // message goes to the listener.
                reportError(ex.getMessage());
            } finally {
                // Runs on every exit path. Note that stateListener is called on this thread, while
                // the event listener is called through the main thread.
                state = SessionState.Stopped;
                transport.close();
                if (stateListener != null) stateListener.onStop();
                notifyListener(listener -> listener.onSessionClosed());
            }
        }
    }

    /** A response container, with the data phase that came before it (or null). */
    public static class Response {
        public int code;
        /**
         * Stays empty rather than null when the response carries no parameters.
         */
        public int[] params = new int[0];
        /**
         * Null when the camera sent no data container.
         */
        public ByteBuffer data;

        public boolean isOk() {
            return code == RESPONSE_OK;
        }
    }

    /** A call of the event listener, run on the main thread. */
    public interface ListenerCall {
        void run(PtpEventListener listener);
    }

    /** Starts the session thread. */
    public void open() {
        worker.start();
    }

    /** Ends the session: the thread closes it with the camera and the transport. */
    public void close() {
        // Returns at once. The thread stops after the running command ends or within one poll
        // interval, and only then closes the session and the transport.
        worker.running = false;
    }

    private void openSession() throws IOException {
        Response r = transact(0x1002, null, 1); // OpenSession, session id 1
        if (!r.isOk() && r.code != 0x201E) { // 0x201E: session already open
            throw new IOException(String.format("OpenSession: 0x%04X", r.code));
        }
        r = transact(0x1001, null); // GetDeviceInfo
        // GetDeviceInfo must bring a data phase, or there is nothing to parse.
        if (!r.isOk() || r.data == null) {
            throw new IOException(String.format("GetDeviceInfo: 0x%04X", r.code));
        }
        deviceInfo = new DeviceInfo(r.data);
        for (int op : deviceInfo.operationsSupported) {
            operationsSupported.add(op);
        }
        // Subclasses get a copy, so they can't change the set that supportsOperation reads.
        onDeviceInfoReceived(new HashSet<>(operationsSupported));
        notifyListener(listener -> listener.onSessionOpened(this));
        // Runs after onDeviceInfoReceived, so property mappings a subclass made there are found.
        // It needs deviceInfo to be set.
        collectSupportedProperties();
        // Event polling starts only once this request leads to sessionReady.
        requestSessionState();
    }

    /**
     * Runs one transaction: the command container, a data container when data is given, then reads
     * the camera's data (if any) and response containers.
     */
    public synchronized Response transact(int code, byte[] data, int... params) throws IOException {
        int id = transactionId++;
        // A command container has type 1, with 4 bytes per parameter. For example, OpenSession
        // with one parameter is 16 bytes: length 16, type 1, code 0x1002, id, then 1.
        ByteBuffer command = container(1, code, id, 4 * params.length);
        for (int param : params) {
            command.putInt(param);
        }
        send(command.array());
        if (data != null) {
            // The data container has type 2 and repeats the command's code and transaction id.
            ByteBuffer dataContainer = container(2, code, id, data.length);
            dataContainer.put(data);
            send(dataContainer.array());
        }
        Response response = new Response();
        // Reads until a type 3 response arrives; containers of any other type are skipped.
        while (true) {
            ByteBuffer in = receive();
            // The container type is the unsigned 16-bit field at offset 4, read without moving the
            // position.
            int type = in.getShort(4) & 0xffff;
            // The payload starts after the 12-byte header of length, type, code and id.
            in.position(12);
            if (type == 2) {
                // slice() shares the bytes but resets the order to big-endian, so little-endian
                // must be set again.
                response.data = in.slice().order(ByteOrder.LITTLE_ENDIAN);
            } else if (type == 3) {
                // In a response, the code field at offset 6 is the response code, such as 0x2001
                // for OK.
                response.code = in.getShort(6) & 0xffff;
                // A 20-byte response holds 8 payload bytes, which makes 2 parameters; 1 to 3
                // trailing bytes are ignored.
                response.params = new int[in.remaining() / 4];
                for (int i = 0; i < response.params.length; i++) {
                    response.params[i] = in.getInt();
                }
                return response;
            }
        }
    }

    private static ByteBuffer container(int type, int code, int id, int payloadLength) {
        ByteBuffer buffer = ByteBuffer.allocate(12 + payloadLength).order(ByteOrder.LITTLE_ENDIAN);
        // The length field counts the header too. The position is left at 12, so callers append
        // the payload next.
        buffer.putInt(12 + payloadLength).putShort((short) type).putShort((short) code).putInt(id);
        return buffer;
    }

    private void send(byte[] container) throws IOException {
        PtpSessionLogger.logContainer("out", container, container.length);
        // A short or failed write counts as a failure.
        if (transport.bulkOut(container, container.length, transport.getTimeoutMs()) != container.length) {
            throw new IOException("USB transfer to the camera failed");
        }
    }

    private ByteBuffer receive() throws IOException {
        // A container longer than this buffer arrives over several reads.
        byte[] packet = new byte[16384];
        int count;
        do { // a zero-length packet may end a data phase of whole packets
            count = transport.bulkIn(packet, packet.length, transport.getTimeoutMs());
        } while (count == 0);
        // Fewer than 12 bytes cannot hold a header; this also catches a negative count.
        if (count < 12) {
            throw new IOException("no answer from the camera");
        }
        int length = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // Sized so the first read always fits, even when it holds more than the header's length.
        // For example, length 500 with count 512 makes a 512-byte array, of which only 500 bytes
        // are used.
        byte[] container = new byte[Math.max(length, count)];
        System.arraycopy(packet, 0, container, 0, count);
        // A read of zero bytes just loops again, and a negative one fails.
        while (count < length) {
            int more = transport.bulkIn(packet, packet.length, transport.getTimeoutMs());
            if (more < 0) {
                throw new IOException("USB transfer from the camera failed");
            }
            // Copies only up to the declared length, so bytes beyond it are dropped.
            System.arraycopy(packet, 0, container, count, Math.min(more, length - count));
            count += more;
        }
        PtpSessionLogger.logContainer("in", container, length);
        // The limit is set to the declared length, so extra bytes from the last read are never
        // parsed.
        return ByteBuffer.wrap(container, 0, length).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Posts a call of the event listener to the main thread. */
    public void notifyListener(final ListenerCall call) {
        // The handler is bound to the main looper, so listener calls never run on the session
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so one cleared or replaced after
                // posting is respected.
                PtpEventListener listener = eventListener;
                if (listener != null) {
                    call.run(listener);
                }
            }
        });
    }

    public void reportError(final String message) {
        Log.w(TAG, "camera error: " + message);
        notifyListener(listener -> listener.onError(message));
    }

    /** Called by the session-state commands once the camera takes commands. */
    public void sessionReady() {
        // Called from commands on the session thread; stateListener runs right here, on that
        // thread.
        state = SessionState.Active;
        if (stateListener != null) stateListener.onStart();
        notifyListener(listener -> listener.onSessionReady(this));
    }

    public boolean supportsOperation(int operation) {
        return operationsSupported.contains(operation);
    }

    public PropertyDescriptor getDescriptor(int propertyCode) {
        return descriptors.get(propertyCode);
    }

    protected void mapProperty(int property, int propertyCode) {
        propertyIds.put(property, propertyCode);
        knownProperties.put(propertyCode, property);
    }

    protected void addInternalProperty(int propertyCode) {
        internalProperties.add(propertyCode);
    }

    /** Records a value the camera reported and passes it on for a known property. */
    protected void storeProperty(int propertyCode, int value) {
        // Every code is stored, but only codes mapped by mapProperty are tracked and passed to the
        // listener.
        devicePropertyMap.put(propertyCode, value);
        final Integer property = knownProperties.get(propertyCode);
        if (property != null) {
            trackedProperties.put(property, propertyCode);
            notifyListener(listener -> listener.onPropertyValue(property, value));
        }
    }

    /** Marks the known properties among those the device info lists as present. */
    public void collectSupportedProperties() {
        // Needs deviceInfo from openSession, and mappings made before this call.
        for (int propertyCode : deviceInfo.devicePropertyCodes) {
            Integer property = knownProperties.get(propertyCode);
            if (property != null) {
                trackedProperties.put(property, propertyCode);
            }
        }
    }

    /** A property value the camera reported (value answer or event). */
    public void onPropertyChanged(int propertyCode, int value) {
        storeProperty(propertyCode, value);
    }

    /** A property's description or list of allowed values arrived. */
    public void onPropertyDescriptor(int propertyCode, PropertyDescriptor descriptor) {
        descriptors.put(propertyCode, descriptor);
        final Integer property = knownProperties.get(propertyCode);
        if (property != null) {
            trackedProperties.put(property, propertyCode);
            // The values array is captured now and handed to the listener later on the main
            // thread.
            final int[] values = descriptor.values;
            notifyListener(listener -> listener.onPropertyValues(property, values));
        }
    }

    /** An object (a picture) was added on the camera. */
    @Override
    public void onObjectAdded(int objectHandle, int storageId) {
        // Note the order: the listener gets the storage id first and the object handle second.
        notifyListener(listener -> listener.onCapture(storageId, objectHandle));
    }

    /** Sets a property by its number, or an internal property by its device code. */
    @Override
    public void setProperty(int property, int value) {
        // Looks up the property number first, then an internal device code. When neither matches,
        // the call does nothing.
        Integer propertyCode = propertyIds.get(property);
        if (propertyCode == null && internalProperties.contains(property)) {
            propertyCode = property;
        }
        if (propertyCode != null) {
            // Only queued: the command runs later on the session thread, in order, and this method
            // returns before the camera answers.
            operations.add(new commands.SetDevicePropValueCommand(this, propertyCode, value));
        }
    }

    @Override
    public SessionState getSessionState() {
        return state;
    }

    @Override
    public String getDeviceName() {
        // Read once into a local, since the session thread sets deviceInfo. Before GetDeviceInfo
        // has answered, the USB product name is used, then the device name.
        DeviceInfo info = deviceInfo;
        if (info != null) return info.model;
        String name = device.getProductName();
        return name != null ? name : device.getDeviceName();
    }

    protected void requestCapture() {
        takePicture();
    }

    public abstract boolean isBulbMode();

    protected abstract void onDeviceInfoReceived(Set<Integer> info);

    protected abstract void requestSessionState();

    protected abstract void requestEventState();
}
