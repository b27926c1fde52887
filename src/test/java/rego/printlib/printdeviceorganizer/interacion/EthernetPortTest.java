/*
 * Checks EthernetPort against a loopback ServerSocket: opening from a host:port string, offset
 * writes, reads with and without a length, close, the reader thread ending when the peer closes,
 * and malformed addresses.
 */
package rego.printlib.printdeviceorganizer.interacion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EthernetPortTest {

    @Test
    public void opensWritesReadsBackAndCloses() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EthernetPort port = new EthernetPort();
            // The connection completes in the server's backlog, so OpenPort returns 1 before
            // accept is called.
            assertEquals(1, port.OpenPort("127.0.0.1:" + server.getLocalPort()));
            assertTrue(port.IsConnected());
            Socket peer = server.accept();

            assertEquals(3, port.WriteToPort(new byte[] { 9, 1, 2, 3, 9 }, 1, 3));
            byte[] got = new byte[3];
            new DataInputStream(peer.getInputStream()).readFully(got);
            assertArrayEquals(new byte[] { 1, 2, 3 }, got);

            byte[] back = new byte[8];
            // Nothing has been sent yet, so the read returns 0.
            assertEquals(0, port.ReadFromPort(back));
            peer.getOutputStream().write(new byte[] { 4, 5 });
            assertEquals(2, port.ReadFromPort(back, 2));
            assertEquals(5, back[1]);

            peer.getOutputStream().write(new byte[] { 6 });
            // The one-argument read returns only what has arrived, so the sleep gives the byte
            // time to get here.
            Thread.sleep(500);
            assertEquals(1, port.ReadFromPort(back));
            assertEquals(6, back[0]);

            assertEquals(1, port.ClosePort());
            assertFalse(port.IsConnected());
            // ClosePort closes the socket, so the peer reads end of stream.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void printerClosingEndsReader() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            EthernetPort port = new EthernetPort();
            assertEquals(1, port.OpenPort("127.0.0.1:" + server.getLocalPort()));
            server.accept().close();
            // mConnectedThread is private; reflection fetches it to check that it stops within 2 s
            // once the printer side closes.
            Field reader = EthernetPort.class.getDeclaredField("mConnectedThread");
            reader.setAccessible(true);
            Thread thread = (Thread) reader.get(port);
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void badPortStringsDoNotOpenAndCloseStillWorks() {
        EthernetPort port = new EthernetPort();
        // Closing a port that never opened still returns 1.
        assertEquals(1, port.ClosePort());
        // No colon means no port number, and OpenPort returns 0.
        assertEquals(0, port.OpenPort("127.0.0.1"));

        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A non-numeric port must give 0 without an exception escaping in any thread, the connect
        // thread included; this handler records any such exception and is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught[0] = e);
        try {
            assertEquals(0, port.OpenPort("127.0.0.1:abc"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(uncaught[0]);
        assertEquals(1, port.ClosePort());
    }
}
