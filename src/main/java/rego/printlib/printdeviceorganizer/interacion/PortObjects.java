/*
 * Abstract base for printer ports: a subclass opens a port from a text address, writes and reads
 * raw bytes through it, and reports whether it is connected, with int results as status codes.
 */
package rego.printlib.printdeviceorganizer.interacion;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 打印端口基类，蓝牙与网口打印端口从此基类继承
 *
 */
public abstract class PortObjects {
    // Volatile: EthernetPort's connect thread sets it while OpenPort polls it.
    protected volatile boolean mPortOpened;
    protected InputStream mInputStream;
    protected OutputStream mOutputStream;

    public abstract int OpenPort(String port);

    public abstract int ClosePort();

    public abstract boolean IsConnected();

    public abstract int WriteToPort(byte[] btBuffer, int start, int length);

    public abstract int ReadFromPort(byte[] btRead, int length);

    public abstract int ReadFromPort(byte[] btRead);
}
