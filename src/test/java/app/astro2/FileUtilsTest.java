/*
 * Exercises two file helpers. downloadToFile is run against a local one-shot HTTP server that
 * breaks off a chunked reply, and must return false with the old file untouched. uniqueFileName
 * and backupFile are run on a name without an extension inside a folder whose name contains dots.
 */
package app.astro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void downloadThatBreaksOffLeavesTheFile() throws Exception {
        File cities = folder.newFile("world_cities.csv");
        Files.write(cities.toPath(), "DE;Berlin;52.52;13.40;34\r\n".getBytes(StandardCharsets.UTF_8));
        // The server sends the first chunk of the list, then the connection drops.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server thread accepts one connection, reads the request to its end, sends one
            // chunk without the closing zero-length chunk and then closes the socket.
            Thread serving = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // Header lines are read until the blank line that ends them, or until end of
                    // stream.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    String first = "DE;Bonn;50.73;7.10;60\r\n";
                    OutputStream out = s.getOutputStream();
                    // With Connection: close and no final "0" chunk, the body stops mid-stream,
                    // which the client must treat as a broken download.
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                            + Integer.toHexString(first.length()) + "\r\n" + first + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            serving.start();
            // A truncated transfer must be reported as failure.
            assertFalse(FileUtils.downloadToFile("http://127.0.0.1:" + server.getLocalPort() + "/world_cities.csv", cities.getPath()));
            // The wait is capped at 20 s so a stuck server thread cannot hang the test.
            serving.join(20000);
        }
        // The one-record partial body must not have replaced the existing file.
        assertEquals("DE;Berlin;52.52;13.40;34\r\n", new String(Files.readAllBytes(cities.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileWithoutExtensionKeepsItsNameAndFolder() throws Exception {
        // Android's folders carry dots, as the app's own data folder does.
        File dir = folder.newFolder("com.eclipsedroidfree");
        File notes = new File(dir, "notes");
        assertTrue(notes.createNewFile());
        // With no extension, "(1)" goes at the end of the name. The dot in the folder name must
        // not be taken for an extension dot, which would split the path inside the folder.
        assertEquals(new File(dir, "notes(1)").getPath(), FileUtils.uniqueFileName(notes.getPath()));
        assertTrue(FileUtils.backupFile(notes.getPath()));
        // backupFile appends ".bak" to the whole name.
        assertTrue(new File(dir, "notes.bak").exists());
    }
}
