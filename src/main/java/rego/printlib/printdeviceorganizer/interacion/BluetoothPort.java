/*
 * Wraps a Bluetooth RFCOMM socket to a bonded device as a print port, with open and close
 * returning 1/0 status and write and read returning byte counts. OpenPort resolves the given name
 * or address among bonded devices and makes the socket on the shared static adapter. Once
 * connected, it stores the socket's streams in the inherited fields that the write and read
 * methods use. mPortOpened gates reopening and closing.
 */
package rego.printlib.printdeviceorganizer.interacion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 *
 * 蓝牙打印端口类，封装蓝牙打印端口的基本操作方法
 *
 */
public class BluetoothPort extends PortObjects {
    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    /**
     * Shared by every instance and fetched once; getLocalAdapter reports true only when the
     * adapter exists and is enabled.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothPort() {
        mPortOpened = false;
        getLocalAdapter();
    }

    public boolean IsConnected() {
        return mPortOpened;
    }

    private static boolean getLocalAdapter() {
        if(mBluetoothAdapter==null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled()))
            return false;
        else
            return true;
    }

    /**
     * Returns 1 at once when already open. Lookup or adapter failures throw into the catch blocks,
     * so iRet stays 0. The finally block cancels any discovery and then connects only when a
     * socket was made, closing it and returning 0 if connect fails.
     */
    public int OpenPort(String port) {
        if(mPortOpened)
            return 1;

        int iRet = 0;
        try {
            String strAddress = GetBTDevicesMAC(port);
            if (strAddress == null) {
                throw new IOException();
            }

            if (getLocalAdapter() == false) {
                throw new IOException();
            }

            mDevice = mBluetoothAdapter.getRemoteDevice(strAddress);
            mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);

            iRet = 1;
        }
        catch (IllegalArgumentException e) {
            // 连接在finally中统一处理
        } catch (IOException e) {
            // 连接在finally中统一处理
        } finally {
            if (mBluetoothAdapter != null) {
                mBluetoothAdapter.cancelDiscovery();
            }
            if (iRet != 0) {
                try {
                    mSocket.connect();
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();

                    mPortOpened = true;
                } catch (IOException e1) {
                    iRet = 0;
                    try {
                        mSocket.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }

        return iRet;
    }

    /**
     * Returns 1 also when nothing is open; if close throws, it returns 0 and mPortOpened stays
     * true.
     */
    public int ClosePort() {
        int iRet = 1;
        try {
            if(mPortOpened) {
                mSocket.close();
                mPortOpened = false;
            }
        } catch(IOException e) {
            iRet = 0;
        }

        return iRet;
    }

    /**
     * Flushes after every write and returns the full length, or 0 if the stream throws, so callers
     * compare the result with the length they sent.
     */
    public int WriteToPort(byte[] btBuffer, int start, int length) {
        int iRet = 0;
        try {
            mOutputStream.write(btBuffer, start, length);
            mOutputStream.flush();
            iRet = length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return iRet;
    }

    /**
     * Waits up to 10 times 100 ms for data and returns 0 if none arrives. Then reads until length
     * bytes have arrived or the stream ends.
     */
    public int ReadFromPort(byte[] btRead, int length) {
        int iRet = 0;
        try {
            int available = 0;
            int timeout = 0;
            final int maxTimeout = 10;
            int iRTot = 0, iROne = 0;
            while (((available = mInputStream.available()) == 0)
                    && (timeout < maxTimeout)) {
                timeout++;
                Thread.sleep(100);
            }

            if (available == 0) {
                return iRet;
            }

            // Each read blocks until some data arrives, so the loop ends only at length bytes or
            // end of stream; an IOException midway returns 0 instead of the bytes read so far.
            while (true) {
                iROne = mInputStream.read(btRead, iRTot, length - iRTot);
                if (iROne < 0) {
                    return iRTot;
                }
                iRTot += iROne;
                if (iRTot == length) {
                    return iRTot;
                }
            }
        } catch (IOException e) {
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return iRet;
    }

    /**
     * Waits the same 10 times 100 ms, then does a single read of at most btRead.length bytes and
     * returns its count, which may be less than the buffer size or -1 at end of stream.
     */
    public int ReadFromPort(byte[] btRead) {
        int iRet = 0;
        try {
            int available = 0;
            int timeout = 0;
            final int maxTimeout = 10;
            while (((available = mInputStream.available()) == 0)
                    && (timeout < maxTimeout)) {
                timeout++;
                Thread.sleep(100);
            }

            if (available == 0) {
                return iRet;
            }

            iRet = mInputStream.read(btRead, 0, btRead.length);
        } catch (IOException e) {
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return iRet;
    }

    /**
     * Returns the address of the first bonded device whose name or address equals btDevice,
     * ignoring case. It returns null when nothing matches or the adapter is missing, and the name
     * check skips devices without a name.
     */
    public String GetBTDevicesMAC(String btDevice) {
        String strMac = null;

        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if ((device.getName() != null && device.getName().equalsIgnoreCase(btDevice))
                            || device.getAddress().equalsIgnoreCase(btDevice)) {
                        strMac = device.getAddress();
                        break;
                    }
                }
            }
        }

        return strMac;
    }

    /**
     * Uses the default adapter directly rather than the cached one, and lists each bonded device
     * as name,address; when a device has no name, its string begins with null.
     */
    public static ArrayList<String> GetBoundDevices() {

        BluetoothAdapter blueAdapter =	BluetoothAdapter.getDefaultAdapter();
        ArrayList<String> strValue=new ArrayList<String>();
        if(blueAdapter!=null){

            Set<BluetoothDevice > btdevice=blueAdapter.getBondedDevices();
            for(BluetoothDevice bt : btdevice)
            {
                String strNames=bt.getName()+","+bt.getAddress()+";";
                strValue.add(strNames);
            }
        }
        return strValue;
    }


}
