/*
 * PtpSession's send and receive call logContainer for each container. The length argument bounds
 * the dump, because a received array may hold bytes past the container.
 */
package ptp;

import android.util.Log;

import config.CameraConfig;

/** Logs the PTP containers of a session as hex dumps while CameraConfig.debug is set. */
public class PtpSessionLogger {
    private static final String TAG = PtpSessionLogger.class.getSimpleName();

    static void logContainer(String direction, byte[] data, int length) {
        if (CameraConfig.debug) {
            Log.d(TAG, direction + " " + length + " bytes");
            HexDump.logHexDump(TAG, data, length);
        }
    }
}
