/*
 * Checks BluetoothPort against Robolectric's Bluetooth shadows: an enabled adapter with two paired
 * devices, one of which the port finds by name or by address, then writes, reads and closes
 * through the shadow RFCOMM socket; it also checks the paired-device listing.
 */
package rego.printlib.printdeviceorganizer.interacion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPortTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    private BluetoothAdapter adapter;

    @Before
    public void pairPrinter() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("Printer58");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(other).setName("Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(printer, other)));
    }

    @Test
    public void opensPairedDeviceByNameOrAddressWritesReadsAndCloses() throws Exception {
        BluetoothPort port = new BluetoothPort();
        // A name that matches no paired device gives 0 and leaves the port closed.
        assertEquals(0, port.OpenPort("Keyboard"));
        assertFalse(port.IsConnected());

        // Names match without regard to case: PRINTER58 finds Printer58.
        assertEquals(1, port.OpenPort("PRINTER58"));
        assertTrue(port.IsConnected());
        // Robolectric hands out one socket per device, so this is the one the port writes to and
        // reads from.
        ShadowBluetoothSocket socket = shadowOf(adapter.getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));

        // Offset 1 and length 2 send only 0x1b and 0x40; the leading 7 is skipped.
        assertEquals(2, port.WriteToPort(new byte[] { 7, 0x1b, 0x40 }, 1, 2));
        byte[] sent = new byte[2];
        assertEquals(2, socket.getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[] { 0x1b, 0x40 }, sent);

        byte[] back = new byte[4];
        // An empty input gives 0.
        assertEquals(0, port.ReadFromPort(back, 4));
        socket.getInputStreamFeeder().write(new byte[] { 1, 2 });
        // Two bytes are waiting and two more arrive 300 ms later; the four-byte read still returns
        // all four, so it goes on reading after a partial result.
        Thread late = new Thread(() -> {
            try {
                Thread.sleep(300);
                socket.getInputStreamFeeder().write(new byte[] { 3, 4 });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        late.start();
        assertEquals(4, port.ReadFromPort(back, 4));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, back);
        socket.getInputStreamFeeder().write(new byte[] { 3 });
        // The one-argument read returns the single byte waiting.
        assertEquals(1, port.ReadFromPort(back));
        assertEquals(3, back[0]);

        assertEquals(1, port.ClosePort());
        assertFalse(port.IsConnected());
        ShadowBluetoothDevice.reset(); // Robolectric hands out one socket, which is now closed
        // The lowercase address still opens, so addresses also match without regard to case.
        assertEquals(1, port.OpenPort(ADDRESS.toLowerCase()));
        assertEquals(1, port.ClosePort());
    }

    @Test
    public void listsPairedDevicesAndNoneWithoutAdapter() {
        // Each entry is name, comma, address, semicolon; sets are compared because the bonded set
        // has no fixed order.
        assertEquals(new HashSet<String>(Arrays.asList("Printer58," + ADDRESS + ";", "Headset,00:11:22:33:44:55;")),
                new HashSet<String>(BluetoothPort.GetBoundDevices()));

        // With Bluetooth reported as unsupported there is no adapter, and the list comes back
        // empty rather than null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(Collections.emptyList(), BluetoothPort.GetBoundDevices());
    }
}
