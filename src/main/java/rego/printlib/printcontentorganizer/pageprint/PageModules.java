/*
 * Base for page senders: the constructor joins the given command chunks into one buffer, and each
 * subclass's SendPage pushes that buffer through the stored port.
 */
package rego.printlib.printcontentorganizer.pageprint;

import java.util.ArrayList;

import rego.printlib.printdeviceorganizer.interacion.PortObjects;

/**
 * 页打印基类，不同的规格的页打印，从此基类继承
 *
 */
public abstract class PageModules {
    // 发送的报文
    protected byte[] mCmdBuffer;
    protected int mCmdLen;

    protected PortObjects mPortObject;

    /**
     * Copies every chunk in list order into mCmdBuffer, e.g. chunks of 3 and 5 bytes give mCmdLen
     * 8, then empties the caller's list; with a null list all fields keep their defaults,
     * including a null port.
     */
    PageModules(PortObjects po, ArrayList<byte[]> cmdList) {
        if (cmdList != null) {
            mPortObject = po;

            mCmdLen = 0;
            for (byte[] one : cmdList) {
                mCmdLen += one.length;
            }

            mCmdBuffer = new byte[mCmdLen];

            int j = 0;
            for (byte[] one : cmdList) {
                for (int i = 0; i < one.length; i++) {
                    mCmdBuffer[j++] = one[i];
                }
            }

            cmdList.clear();
        }
    }

    /**
     *
     * @param iPos 续打点，0无续打
     * @return 0表示正常，1表示通讯错误，2表示取消，3打印机内存满
     */
    public abstract int SendPage(int iPos);
}
