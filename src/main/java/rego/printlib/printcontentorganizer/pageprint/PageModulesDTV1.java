/*
 * Sends a page buffer to the printer in packets of at most 300 bytes, each framed by a header
 * carrying its length and index and followed by a trailer, reading a reply after each one.
 * SendPage first asks the printer how many packets it already holds so that a resumed page starts
 * after them. It then writes the packets, and on a low-memory reply waits through
 * WaitForFullBuffer before going on. All exchanges share the wifiRecived reply buffer, which the
 * helpers parse at fixed offsets, so each read must follow the write it answers.
 */
package rego.printlib.printcontentorganizer.pageprint;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PortObjects;
import rego.printlib.printutil.LogOutFile;
import rego.printlib.printutil.Utils;

/**
 * 按300字节分包发送的页打印
 *
 */
public class PageModulesDTV1 extends PageModules {
    private byte[] wifiQPacketNum = { 0x1f, 0x00, 0x14, 0x00 };
    private byte[] wifiQMemory = { 0x1f, 0x00, 0x14, 0x01 };
    private byte[] wifiQStatus = { 0x1f, 0x00, 0x14, 0x02 };
    private byte[] wifiQPaper = { 0x1f, 0x00, 0x15, 0x02 };
    /**
     * Every read asks for all 66 bytes, while the reply parsers look only at indices 0 to 4.
     */
    private byte[] wifiRecived = new byte[66];
    private byte[] wifiSendHeader = new byte[7];
    private byte[] wifiSendBottom = { 0x1f, 0x00, 0x12 };
    private byte[] wifiSendEnd = new byte[5];
    /**
     * Serves both as the packet size and as the low-memory threshold checked in CheckBufferValue.
     */
    private static final int MemoryLack = 300;
    private byte[] wifiEscape = { 0x1f, 0x00, 0x10 };

    public PageModulesDTV1(PortObjects po, ArrayList<byte[]> cmdList) {
        super(po, cmdList);
    }

    /**
     * Zeroes only the first 20 bytes, which covers every offset the parsers read.
     */
    private void clearRecvBuffer() {
        for (int i = 0; i < 20; i++) {
            wifiRecived[i] = 0;
        }
    }

    /**
     * Returns the little-endian count in bytes 2 and 3 when bytes 0 and 1 match, otherwise 0; e.g.
     * 0x05 and 0x01 give 5 + 256 = 261.
     */
    private int checkPacketValue() {
        int retNum = 0;

        if (wifiRecived[0] == 0x0f && wifiRecived[1] == 0x01) {
            int low = 0xff & wifiRecived[2];
            int high = 0xff & wifiRecived[3];
            retNum = low + high * 0x100;
        }

        return retNum;
    }

    private int CheckMemorySize() {
        int iNum = 0;

        if (wifiRecived[0] == 0x0f && wifiRecived[1] == 0x01) {
            int low = 0xff & wifiRecived[2];
            int high = 0xff & wifiRecived[3];
            iNum = low + high * 0x100;
        }

        return iNum;
    }

    /**
     * Type 0 is true only for the three-byte match that GetPrinterStatus treats as normal; type 1
     * checks byte 0 alone, and any other type gives false.
     */
    private boolean CheckStatusValue(int iType) {
        boolean bRet = false;

        switch (iType) {
        case 0:
            if (wifiRecived[0] == 0x0f && wifiRecived[1] == 1 && wifiRecived[2] == 0) {
                bRet = true;
            }
            break;
        case 1:
            if (wifiRecived[0] == 0x12) {
                bRet = true;
            }
            break;
        }

        return bRet;
    }

    private boolean EscapeFromProtocol() {
        boolean bRet = true;
        clearRecvBuffer();

        int iRet = mPortObject.WriteToPort(wifiEscape, 0, wifiEscape.length);
        if (iRet != wifiEscape.length) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Maps the reply after a packet to 0 to go on, to 1 when byte 2 is zero (SendPage returns this
     * as 2), and to 2 when the little-endian count in bytes 3 and 4 is below 300; e.g. 0x2C 0x01
     * is 300 and passes.
     */
    private int CheckBufferValue() {
        int iRet = 0;
        int iNum = 0;

        if (wifiRecived[2] == 0) {
            iRet = 1;
        } else {
            int low = 0xff & wifiRecived[3];
            int high = 0xff & wifiRecived[4];
            iNum = low + high * 0x100;

            if (iNum < MemoryLack) {
                iRet = 2;
            }
        }
        return iRet;
    }

    /**
     * Stores the count little-endian after the three fixed bytes, e.g. 261 becomes 0x05, 0x01.
     */
    private boolean makeBottomPacket(int iNum) {
        wifiSendEnd[0] = 0x1f;
        wifiSendEnd[1] = 0x00;
        wifiSendEnd[2] = 0x13;
        wifiSendEnd[3] = (byte) (iNum % 0x100);
        wifiSendEnd[4] = (byte) (iNum / 0x100);

        return true;
    }

    /**
     * Uses the same little-endian layout for both fields; a 300-byte packet number 3 gives 0x2C
     * 0x01 0x03 0x00.
     */
    private void makeBufferHeader(int iNum, int iPacket) {
        wifiSendHeader[0] = 0x1f;
        wifiSendHeader[1] = 0x00;
        wifiSendHeader[2] = 0x11;
        wifiSendHeader[3] = (byte) (iNum % 0x100);
        wifiSendHeader[4] = (byte) (iNum / 0x100);
        wifiSendHeader[5] = (byte) (iPacket % 0x100);
        wifiSendHeader[6] = (byte) (iPacket / 0x100);
    }

    /**
     * Polls the memory query once a second and returns true only when the reported value equals
     * 2000. It returns false on a short write or read, or when a reading does not grow past the
     * last one: e.g. 500, 1200, 2000 succeeds, but 500, 500 fails, as does a first reading of 0.
     */
    private boolean WaitForFullBuffer() {
        boolean bRet = false;
        final int wifiMem = 2000;
        int memory = 0;
        int lastMemory = 0;

        while (true) {
            clearRecvBuffer();
            int iRet = mPortObject.WriteToPort(wifiQMemory, 0, wifiQMemory.length);
            if (iRet != wifiQMemory.length) {
                break;
            }

            iRet = mPortObject.ReadFromPort(wifiRecived, wifiRecived.length);
            if (iRet != wifiRecived.length) {
                iRet = 2;
                break;
            }

            memory = CheckMemorySize();
            if (memory == wifiMem) {
                bRet = true;
                break;
            } else {
                if (memory <= lastMemory) {
                    break;
                } else {
                    lastMemory = memory;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return bRet;
    }

    /**
     * 查询打印机状态
     *
     * @return 0表示正常，1表示通讯错误，2表示打印机状态异常
     */
    public int GetPrinterStatus() {
        int iRet = 0;
        if (!mPortObject.IsConnected()) {
            return 1;
        }

        clearRecvBuffer();

        iRet = mPortObject.WriteToPort(wifiQStatus, 0, wifiQStatus.length);

        if (iRet != wifiQStatus.length) {
            return 1;
        }

        iRet = mPortObject.ReadFromPort(wifiRecived, wifiRecived.length);

        // Any reply shorter than 66 bytes counts as a communication error (1), and a full reply
        // that fails check 0 counts as an abnormal status (2).
        if (iRet == wifiRecived.length) {
            if (!CheckStatusValue(0)) {
                iRet = 2;
            } else {
                iRet = 0;
            }
        } else {
            iRet = 1;
        }

        return iRet;
    }

    /**
     *
     * @param iPos 续打点，0无续打
     * @return 0表示正常，1表示通讯错误，2表示取消，3打印机内存满
     */
    @Override
    public int SendPage(int iPos) {
        int iRet = 1;
        int sendNum = iPos;

        if (!mPortObject.IsConnected()) {
            return iRet;
        }

        if (iPos != 0) {
            EscapeFromProtocol();
        }

        clearRecvBuffer();

        iRet = mPortObject.WriteToPort(wifiQPacketNum, 0, wifiQPacketNum.length);
        LogOutFile.d("writer", Utils.byte2HexStr(wifiQPacketNum, wifiQPacketNum.length));
        if (iRet != wifiQPacketNum.length) {
            return 1;
        }

        iRet = mPortObject.ReadFromPort(wifiRecived, wifiRecived.length);
        if (iRet != wifiRecived.length) {
            return 1;
        }

        // A zero count, which is also returned for an unrecognised reply, skips the end frame and
        // leaves sendNum at iPos.
        iRet = checkPacketValue();

        clearRecvBuffer();

        if (iRet > 0) {
            // Sends the end frame carrying the held count, reads and discards its reply, then asks
            // for the count again.
            makeBottomPacket(iRet);
            if (mPortObject.WriteToPort(wifiSendEnd, 0, wifiSendEnd.length) != -1) {
                LogOutFile.d("writer", Utils.byte2HexStr(wifiSendEnd, wifiSendEnd.length));
            }
            iRet = mPortObject.ReadFromPort(wifiRecived, wifiRecived.length);

            clearRecvBuffer();

            mPortObject.WriteToPort(wifiQPacketNum, 0, wifiQPacketNum.length);
            LogOutFile.d("writer", Utils.byte2HexStr(wifiQPacketNum, wifiQPacketNum.length));
            iRet = mPortObject.ReadFromPort(wifiRecived, wifiRecived.length);
            if (iRet != wifiRecived.length) {
                return 1;
            }

            iRet = checkPacketValue();

            // Turns the printer's count into a byte offset. With iPos 900 and a count of 2, 600 <
            // 900, so sending restarts at offset 600; with a count of 3 or more, sendNum becomes 0
            // and the whole page is resent.
            if (iRet != 0) {
                if (iRet * MemoryLack >= sendNum) {
                    sendNum = 0;
                } else {
                    sendNum = iRet * MemoryLack;
                }
            }
        }

        int packetLen = 0;
        int iPacket = 0;
        // Ceiling division: mCmdLen 650 gives 3 packets, the last holding 650 - 600 = 50 bytes.
        iPacket = (mCmdLen + MemoryLack - 1) / MemoryLack;

        // Packet numbers start at 1; sendNum 600 starts the loop at packet 3, which begins at
        // offset (3 - 1) * 300.
        for (int i = sendNum / MemoryLack + 1; i <= iPacket; i++) {
            if (i == iPacket) {
                // 最后一包为剩余的全部字节
                packetLen = mCmdLen - (iPacket - 1) * MemoryLack;
            } else {
                packetLen = MemoryLack;
            }

            makeBufferHeader(packetLen, i);

            iRet = mPortObject.WriteToPort(wifiSendHeader, 0, wifiSendHeader.length);
            LogOutFile.d("writer", Utils.byte2HexStr(wifiSendHeader, wifiSendHeader.length));
            if (iRet != wifiSendHeader.length) {
                return 1;
            }

            iRet = mPortObject.WriteToPort(mCmdBuffer, (i - 1) * MemoryLack, packetLen);
            LogOutFile.d("writer", Utils.byte2HexStr(mCmdBuffer, mCmdBuffer.length));
            if (iRet != packetLen) {
                return 1;
            }

            iRet = mPortObject.WriteToPort(wifiSendBottom, 0, wifiSendBottom.length);
            LogOutFile.d("writer", Utils.byte2HexStr(wifiSendBottom, wifiSendBottom.length));
            if (iRet != wifiSendBottom.length) {
                return 1;
            }

            clearRecvBuffer();

            iRet = mPortObject.ReadFromPort(wifiRecived, wifiRecived.length);
            if (iRet != wifiRecived.length) {
                return 1;
            }

            // A reply of 1 ends the page with 2; a low-memory reply returns 3 only if the wait
            // fails, otherwise the next packet follows.
            iRet = CheckBufferValue();
            if (iRet != 0) {
                if (iRet == 1) {
                    return 2;
                } else {
                    if (!WaitForFullBuffer()) {
                        return 3;
                    }
                }
            }
        }

        return 0;
    }

}
