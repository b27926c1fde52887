/*
 * Runs the whole client path once: open an EthernetPort, wrap three text lines as the command
 * list, ask the status, send the page from 0 and close. Each result is printed, not asserted, so
 * the test passes whatever the printer returns.
 */
package rego.printlib;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rego.printlib.printcontentorganizer.pageprint.PageModulesDTV1;
import rego.printlib.printdeviceorganizer.interacion.EthernetPort;

/**
 * The README's example, in the app's part: prints a short page on the printer at -Dprinter
 * (host:port), such as stubs/PrinterStub. Robolectric is the Android host.
 *
 *   mvn -q test -Dtest=PrintExample -Dprinter=127.0.0.1:9100
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void printPage() {
        EthernetPort port = new EthernetPort();
        System.out.println("OpenPort: " + port.OpenPort(System.getProperty("printer", "127.0.0.1:9100")));

        ArrayList<byte[]> cmdList = new ArrayList<byte[]>();
        cmdList.add("Receipt 0001\n".getBytes());
        cmdList.add("Tea x2          5.00\n".getBytes());
        cmdList.add("Total           5.00\n".getBytes());
        PageModulesDTV1 page = new PageModulesDTV1(port, cmdList);

        System.out.println("GetPrinterStatus: " + page.GetPrinterStatus());
        System.out.println("SendPage: " + page.SendPage(0));
        System.out.println("ClosePort: " + port.ClosePort());
    }
}
