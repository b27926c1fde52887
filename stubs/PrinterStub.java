/*
 * PrinterStub: a plain stand-in for a DTV1 printer, not a real device and not the maker's firmware.
 * It lets PageModulesDTV1 run over EthernetPort on a machine without a printer.
 *
 *   java stubs/PrinterStub.java PORT [--paper-out]
 *
 * Listens on 127.0.0.1:PORT and serves one client at a time. It holds each packet's payload and
 * "prints" what it holds, in packet order, to standard output when asked for memory, at an end
 * frame, and when the client goes away. Every reply is 66 bytes, starting 0f 01.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class PrinterStub {
    private static final int MEMORY = 2000;

    private final ServerSocket mServer;
    private final OutputStream mPrintOut;
    private final boolean mPaperOut;
    private final ArrayList<byte[]> mHeld = new ArrayList<byte[]>();

    public PrinterStub(int port, OutputStream printOut, boolean paperOut) throws IOException {
        mServer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        mPrintOut = printOut;
        mPaperOut = paperOut;
    }

    public static void main(String[] args) throws IOException {
        PrinterStub stub = new PrinterStub(Integer.parseInt(args[0]), System.out,
                args.length > 1 && args[1].equals("--paper-out"));
        System.err.println("PrinterStub listening on 127.0.0.1:" + stub.getPort());
        stub.serve();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Serves clients one after another until close() is called. */
    public void serve() throws IOException {
        while (!mServer.isClosed()) {
            Socket client;
            try {
                client = mServer.accept();
            } catch (IOException e) {
                return;
            }
            try (Socket s = client) {
                serveClient(new DataInputStream(s.getInputStream()), s.getOutputStream());
            } catch (IOException e) {
                // the client went away
            }
            printHeld();
        }
    }

    public void close() throws IOException {
        mServer.close();
    }

    private void serveClient(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int b;
            try {
                b = in.readUnsignedByte();
            } catch (EOFException e) {
                return;
            }
            // Every frame starts 1f 00; anything else is skipped.
            if (b != 0x1f || in.readUnsignedByte() != 0x00) {
                continue;
            }
            switch (in.readUnsignedByte()) {
            case 0x14: // query
                int what = in.readUnsignedByte();
                if (what == 0x00) {
                    reply(out, mHeld.size());
                } else if (what == 0x01) {
                    printHeld();
                    reply(out, freeMemory());
                } else if (what == 0x02) {
                    reply(out, mPaperOut ? 1 : 0);
                }
                break;
            case 0x11: // packet: length, index, payload, then 1f 00 12 finishes it
                int len = readShort(in);
                readShort(in);
                byte[] payload = new byte[len];
                in.readFully(payload);
                byte[] bottom = new byte[3];
                in.readFully(bottom);
                if (bottom[0] == 0x1f && bottom[1] == 0x00 && bottom[2] == 0x12) {
                    mHeld.add(payload);
                    // byte 2 not 0: go on; bytes 3-4: free memory
                    reply(out, 0x01 | (freeMemory() << 8));
                }
                // else an escape (1f 00 10) or noise in its place: the unfinished packet is
                // dropped and not answered
                break;
            case 0x13: // end frame with the held count
                readShort(in);
                printHeld();
                reply(out, 0);
                break;
            case 0x10: // escape: nothing is unfinished here, and it is not answered
                break;
            }
        }
    }

    private int freeMemory() {
        int free = MEMORY;
        for (byte[] one : mHeld) {
            free -= one.length;
        }
        return free;
    }

    private void printHeld() throws IOException {
        for (byte[] one : mHeld) {
            mPrintOut.write(one);
        }
        mPrintOut.flush();
        mHeld.clear();
    }

    private static int readShort(DataInputStream in) throws IOException {
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    /** Writes 0f 01, then value as little-endian bytes from byte 2 on, in a 66-byte reply. */
    private static void reply(OutputStream out, int value) throws IOException {
        byte[] r = new byte[66];
        r[0] = 0x0f;
        r[1] = 0x01;
        r[2] = (byte) value;
        r[3] = (byte) (value >> 8);
        r[4] = (byte) (value >> 16);
        out.write(r);
        out.flush();
    }
}
