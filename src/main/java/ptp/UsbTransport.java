/*
 * Wraps an Android USB connection and its bulk in and out endpoints so callers can move byte
 * buffers to and from the device. bulkIn and bulkOut are synchronous transfers, while
 * createInRequest sets up an asynchronous request on the in endpoint that awaitRequest then waits
 * for.
 */
package ptp;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.util.Log;

public class UsbTransport {

  public static final String TAG = "k";

  private final UsbEndpoint inEndpoint;
  private final UsbEndpoint outEndpoint;
  private final int interfaceNumber;
  /**
   * Only stored and returned by getTimeoutMs; the bulk transfers use their own timeout argument.
   */
  private final int timeoutMs;
  public final UsbDeviceConnection connection;

  public UsbTransport(UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, int interfaceNumber, int timeoutMs) {
    this.connection = connection;
    this.inEndpoint = inEndpoint;
    this.outEndpoint = outEndpoint;
    this.interfaceNumber = interfaceNumber;
    this.timeoutMs = timeoutMs;
  }

  public UsbRequest createInRequest() {
// A null connection is only logged, and initialize's exception is caught and printed.
if ( connection == null)
Log.d(TAG, "createInRequest, connection == null!");

        final UsbRequest request = new UsbRequest();
    try { request.initialize(connection, inEndpoint);
    } catch (Exception ex) { ex.printStackTrace(); }

    return request;
  }

  public void awaitRequest() {
    try {
      // Blocks until a queued request finishes, but drops the returned request, so callers cannot
      // tell which one completed.
      connection.requestWait();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public int bulkIn(byte[] buffer, int length, int timeout) {
    return connection.bulkTransfer(inEndpoint, buffer, length, timeout);
  }

  public int bulkOut(byte[] buffer, int length, int timeout) {
    return connection.bulkTransfer(outEndpoint, buffer, length, timeout);
  }

  public void close() {
    connection.close();
  }

  public int getInMaxPacketSize() {
    return inEndpoint.getMaxPacketSize();
  }

  public int getOutMaxPacketSize() {
    return outEndpoint.getMaxPacketSize();
  }

  public int getTimeoutMs() {
    return timeoutMs;
  }

  public int getInterfaceNumber() {
    return interfaceNumber;
  }
}
