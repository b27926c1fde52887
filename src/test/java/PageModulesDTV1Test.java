// In the default package, beside stubs/PrinterStub, which it runs in-process.

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rego.printlib.printcontentorganizer.pageprint.PageModulesDTV1;
import rego.printlib.printdeviceorganizer.interacion.EthernetPort;
import rego.printlib.printdeviceorganizer.interacion.PortObjects;
import rego.printlib.printutil.Utils;

/**
 * Runs PageModulesDTV1 over a real EthernetPort against an in-process PrinterStub, and over
 * FramePort for the failure codes; JUnit makes a new instance, so a new port, for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PageModulesDTV1Test {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrinterStub printer;
    private EthernetPort port = new EthernetPort();

    /**
     * Port 0 picks a free port; the constructor already binds the server socket, so OpenPort can
     * connect before the serving thread reaches accept.
     */
    private void startPrinter(boolean paperOut) throws Exception {
        printer = new PrinterStub(0, printed, paperOut);
        Thread t = new Thread(() -> {
            try {
                printer.serve();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        assertEquals(1, port.OpenPort("127.0.0.1:" + printer.getPort()));
    }

    @After
    public void stopPrinter() throws Exception {
        if (printer != null) {
            printer.close();
        }
    }

    /**
     * Each line is a three-digit number, a space, 96 copies of c and a newline, 101 bytes, so
     * page(21, 'a') is 2121 bytes.
     */
    private static byte[] page(int lines, char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            sb.append(String.format("%03d ", i)).append(String.valueOf(c).repeat(96)).append('\n');
        }
        return sb.toString().getBytes();
    }

    /**
     * Cuts a page into 100-byte packets, the last one shorter: 606 bytes give six of 100 and one
     * of 6.
     */
    private static ArrayList<byte[]> cmdList(byte[] page) {
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        for (int i = 0; i < page.length; i += 100) {
            list.add(Arrays.copyOfRange(page, i, Math.min(i + 100, page.length)));
        }
        return list;
    }

    /** Closes the port; the printer then prints what it holds. */
    private byte[] printedAfterClose(int expected) throws Exception {
        // Closing ends the printer's connection, after which it prints what it holds; the loop
        // waits up to 50 × 100 ms for the expected bytes.
        port.ClosePort();
        for (int i = 0; i < 50 && printed.size() < expected; i++) {
            Thread.sleep(100);
        }
        return printed.toByteArray();
    }

    @Test
    public void printsPageWholeInOrderWhenReady() throws Exception {
        startPrinter(false);
        byte[] page = page(21, 'a');
        assertEquals(0, new PageModulesDTV1(port, new ArrayList<byte[]>()).GetPrinterStatus());
        // The 2121-byte page is more than the printer's 2000 bytes of memory, yet it must come out
        // whole and in order.
        assertEquals(0, new PageModulesDTV1(port, cmdList(page)).SendPage(0));
        assertArrayEquals(page, printedAfterClose(page.length));
    }

    @Test
    public void statusWithPaperOutIsError() throws Exception {
        startPrinter(true);
        assertEquals(2, new PageModulesDTV1(port, new ArrayList<byte[]>()).GetPrinterStatus());
    }

    @Test
    public void resumeEndsHeldPacketsThenSendsFromPacketThree() throws Exception {
        startPrinter(false);
        byte[] first = page(6, 'a');
        byte[] second = page(10, 'b');
        assertEquals(0, new PageModulesDTV1(port, cmdList(first)).SendPage(0));
        // The printer holds packets until it is asked for memory, sent an end frame or
        // disconnected, so nothing is printed yet.
        assertEquals(0, printed.size());

        // By now the first page has come out in full; with 600, only bytes 600 to 1009 of the
        // 1010-byte second page follow it.
        assertEquals(0, new PageModulesDTV1(port, cmdList(second)).SendPage(600));
        assertArrayEquals(first, printed.toByteArray());
        byte[] rest = Arrays.copyOfRange(second, 600, second.length);
        assertArrayEquals(rest, Arrays.copyOfRange(printedAfterClose(first.length + rest.length), first.length,
                first.length + rest.length));
    }

    @Test
    public void sendPageReportsEachFailure() {
        FramePort fake = new FramePort();
        byte[] page = page(3, 'a');
        // SendPage on a port that is not open gives 1, as does GetPrinterStatus on the field port,
        // which this test never opens.
        assertEquals(1, new PageModulesDTV1(fake, cmdList(page)).SendPage(0));
        assertEquals(1, new PageModulesDTV1(port, new ArrayList<byte[]>()).GetPrinterStatus());

        fake.open();
        // Open but with no replies set, every read returns nothing and both calls still give 1.
        assertEquals(1, new PageModulesDTV1(fake, cmdList(page)).SendPage(0));
        assertEquals(1, new PageModulesDTV1(fake, new ArrayList<byte[]>()).GetPrinterStatus());

        // With a held count of 0 and a 0 in byte 2 of the answer to the packet-finishing frame,
        // SendPage gives 2; the key 1F 00 12 matches only a three-byte write.
        fake.replies.put("1F 00 14 00", reply(0x0f, 0x01, 0, 0));
        fake.replies.put("1F 00 12", reply(0x0f, 0x01, 0));
        assertEquals(2, new PageModulesDTV1(fake, cmdList(page)).SendPage(0));

        // Every packet is now answered with byte 2 set and 100 bytes free, and memory queries
        // report 100 too; the 303-byte page then gives 3.
        fake.replies.put("1F 00 12", reply(0x0f, 0x01, 1, 100, 0));
        fake.replies.put("1F 00 14 01", reply(0x0f, 0x01, 100, 0));
        assertEquals(3, new PageModulesDTV1(fake, cmdList(page)).SendPage(0));
    }

    private static byte[] reply(int... bytes) {
        byte[] r = new byte[66];
        for (int i = 0; i < bytes.length; i++) {
            r[i] = (byte) bytes[i];
        }
        return r;
    }

    /** Answers a frame with the reply set for its first four bytes, else with nothing. */
    private static class FramePort extends PortObjects {
        final HashMap<String, byte[]> replies = new HashMap<String, byte[]>();
        private String lastFrame;

        void open() {
            mPortOpened = true;
        }

        public boolean IsConnected() {
            return mPortOpened;
        }

        public int WriteToPort(byte[] btBuffer, int start, int length) {
            int n = Math.min(length, 4);
            // The first four bytes of each write, as hex, key the reply returned by the next read.
            lastFrame = Utils.byte2HexStr(Arrays.copyOfRange(btBuffer, start, start + n), n);
            return length;
        }

        public int ReadFromPort(byte[] btRead, int length) {
            byte[] reply = replies.getOrDefault(lastFrame, new byte[0]);
            System.arraycopy(reply, 0, btRead, 0, reply.length);
            return reply.length;
        }

        public int ReadFromPort(byte[] btRead) {
            return 0;
        }

        /**
         * Returns 1 without opening anything; only open() makes IsConnected true.
         */
        public int OpenPort(String port) {
            return 1;
        }

        public int ClosePort() {
            return 1;
        }
    }
}
