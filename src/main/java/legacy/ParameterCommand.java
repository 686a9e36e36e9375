/*
 * Sends one data phase with no parameters; its answer is only checked. The boolean constructor
 * turns fine into 3 and normal into 2, then defers to the other constructor. Every image record
 * gets the same size and compression.
 */
package legacy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import commands.Command;
import ptp.PtpUsbSessionV1;

/**
 * Sets the EOS image format (property 0xD120) by SetDevicePropValueEx: the value is the number of
 * images per shot, then per image (16, kind, size, compression). A second image is the JPEG of a
 * RAW+JPEG pair.
 */
public class ParameterCommand extends Command {
    private final int size;
    private final int kind;
    private final int compression;
    private final int imageCount;

    /** @param compression EOS compression code, as given */
    public ParameterCommand(PtpUsbSessionV1 session, int size, int kind, int compression, int imageCount) {
        super(session);
        this.size = size;
        this.kind = kind;
        this.compression = compression;
        this.imageCount = imageCount;
    }

    /** @param fine fine (3) or normal (2) JPEG compression */
    public ParameterCommand(PtpUsbSessionV1 session, int size, int kind, boolean fine, int imageCount) {
        this(session, size, kind, fine ? 3 : 2, imageCount);
    }

    @Override
    public void exec() throws IOException {
        // Example: imageCount 2 gives length 12 + 32 = 44. The header words are 44, 0xD120 and 2,
        // followed by the records (16, kind, size, compression) and (16, 1, size, compression).
        // imageCount 0 sends only the 12-byte header.
        int length = 12 + 16 * imageCount;
        ByteBuffer data = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        data.putInt(length).putInt(0xD120).putInt(imageCount);
        for (int i = 0; i < imageCount; i++) {
            data.putInt(16).putInt(i == 0 ? kind : 1).putInt(size).putInt(compression);
        }
        check(session.transact(0x9110, data.array()), "SetDevicePropValueEx ImageFormat");
    }
}
