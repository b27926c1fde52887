/*
 * Provides a TCP socket print port. OpenPort starts ConnectThread to connect to a host:port
 * string, after which a ConnectedThread keeps reading from the socket and appends each chunk to
 * the shared mRecvBuff list. Writes go straight out through the reader thread's stream, while
 * ReadFromPort drains the queued chunks under a lock on that list. mPortOpened, set by
 * ConnectThread and polled by OpenPort, signals a finished connection.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 *
 * 网口打印端口类，封装网口打印端口的基本操作方法
 *
 */
public class EthernetPort extends PortObjects {

    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    public String strPortName;
    private Socket mSocket;

    /**
     * Holds chunks received by the reader thread in arrival order; every access synchronizes on
     * this list.
     */
    private ArrayList<byte[]> mRecvBuff;

    public EthernetPort() {
        mPortOpened = false;
    }

    public boolean IsConnected() {
        return mPortOpened;
    }

    /**
     * Polls mPortOpened every 50 ms up to 100 times, about 5 s, matching the connect timeout. It
     * creates the receive list and reader thread only after success; otherwise it returns 0 with
     * no reader started.
     */
    public int OpenPort(String port) {
        strPortName = port;
        mConnectThread = new ConnectThread();
        mConnectThread.start();
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mPortOpened) {
                 mRecvBuff = new ArrayList<byte[]>();
                 mConnectedThread = new ConnectedThread(mSocket);
                 mConnectedThread.start();
                 Log.v("TAG", "mPortOpened is true");
                return 1;
            }
        }

        return 0;
    }

    /**
     * Closing the streams closes the socket, so the reader thread's blocked read throws and its
     * loop ends. Also returns 1 when the port was not open.
     */
    public int ClosePort() {
        int iRet = 1;
        if (!mPortOpened) {
            return iRet;
        }
        try {
            mOutputStream.close();
            mInputStream.close();
            // cancel closes the same socket again; an IOException from a stream close returns 0
            // and leaves mPortOpened true.
            mConnectedThread.cancel();
            strPortName = null;
            mPortOpened = false;
        } catch (IOException e) {
            iRet = 0;
        }
        return iRet;
    }

    /**
     * Returns length on success and 0 on a write exception; mConnectedThread exists only after
     * OpenPort has succeeded.
     */
    public int WriteToPort(byte[] btBuffer, int start, int length) {

        if (mConnectedThread.write(btBuffer, start, length)) {
            return length;
        } else {
            return 0;
        }
    }

    /**
     * Every 100 ms for up to 50 passes, about 5 s, it moves all queued chunks into btRead and
     * clears the list, stopping once at least length bytes are in. It returns whatever count it
     * has, possibly 0, and bytes beyond btRead.length are dropped by the clear.
     */
    public int ReadFromPort(byte[] btRead, int length) {
        int iRead = 0;
        byte btBuf[];
        for (int t = 0; t < 50; t++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            synchronized (mRecvBuff) {
                if (mRecvBuff.isEmpty()) {
                    continue;
                }

                for (int i = 0; i < mRecvBuff.size(); i++) {
                    btBuf = mRecvBuff.get(i);
                    for (int j = 0; j < btBuf.length && iRead < btRead.length; j++) {
                        btRead[iRead++] = btBuf[j];
                    }
                }
                mRecvBuff.clear();
            }

            if (iRead >= length) {
                break;
            }
        }

        return iRead;
    }

    /**
     * Drains the queue the same way but without any wait, returning 0 at once when nothing is
     * queued.
     */
    public int ReadFromPort(byte[] btRead) {
        int iRead = 0;
        byte btBuf[];

        synchronized (mRecvBuff) {

            if (mRecvBuff.isEmpty()) {
                return 0;
            }

            for (int i = 0; i < mRecvBuff.size(); i++) {
                btBuf = mRecvBuff.get(i);
                for (int j = 0; j < btBuf.length && iRead < btRead.length; j++) {
                    btRead[iRead++] = btBuf[j];
                }
            }
            mRecvBuff.clear();
        }

        return iRead;
    }

    /**
     * Returns null rather than a list, so callers must handle null.
     */
    public static ArrayList<String> GetBoundDevices() {
        return null;
    }

    /**
     * Splits strPortName at the first colon, e.g. "host:1234" gives host "host" and port 1234,
     * then connects with a 5000 ms timeout. A string without a colon, or any caught exception,
     * leaves mPortOpened false, so OpenPort times out.
     */
    private class ConnectThread extends Thread {
        public void run() {
            InetSocketAddress isa;
            String port = strPortName;
            int iPort;
            String ipPort = null;
            String ipaddr = null;

            mPortOpened = false;

            try {
                int iPos = port.indexOf(':');
                if (iPos != -1) {
                    ipaddr = port.substring(0, iPos);
                    ipPort = port.substring(iPos + 1, port.length());
                    Log.v("TAG", "ipaddr"+ipaddr);
                    Log.v("TAG", "ipPort"+ipPort);
                    iPort = Integer.parseInt(ipPort);

                    if (ipaddr == null || ipPort == null) {
                        return;
                    }

                    isa = new InetSocketAddress(ipaddr, iPort);

                    mSocket = new Socket();
                    mSocket.connect(isa, 5000);

                    mOutputStream = mSocket.getOutputStream();
                    mInputStream = mSocket.getInputStream();
                    strPortName = port;
                    // Set last, after both streams are stored, because OpenPort uses the socket as
                    // soon as it sees true.
                    mPortOpened = true;
                    Log.v("TAG", "mPortOpened success");
                }
            } catch (SocketException e) {
                e.getMessage();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // A port that is not a number, or out of range.
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.getMessage();
            } catch (IOException e) {
                e.getMessage();
            }
        }
    }

    /**
     * Owns the socket's streams after connect: run fills mRecvBuff, write sends data, and cancel
     * closes the socket.
     */
    private class ConnectedThread extends Thread {
        private final Socket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final String TAG = "REGOLIB";

        public ConnectedThread(Socket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Each read returns up to 1024 bytes, which are copied into an exact-size array before
         * queuing because buffer is reused on the next read; any result below 1, or an
         * IOException, ends the loop.
         */
        public void run() {
            byte[] buffer = new byte[1024];
            int i;
            int bytes;

            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    // -1 means the printer closed the connection.
                    if (bytes < 1) {
                        connectionLost();
                        break;
                    }

                    synchronized (mRecvBuff) {
                        byte[] btRead = new byte[bytes];
                        for (i = 0; i < bytes; i++) {
                            btRead[i] = buffer[i];
                        }
                        mRecvBuff.add(btRead);
                    }
                }
                catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Writes without flushing and returns false only when the stream throws.
         */
        public boolean write(byte[] buffer, int start, int length) {
            boolean bRet = false;

            try {
                mmOutStream.write(buffer, start, length);
                bRet = true;
            }
            catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }

            return bRet;
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    private void connectionLost() {
        // 通信セッション切断
    }
}
