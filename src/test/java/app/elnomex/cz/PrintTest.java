/*
 * Tests receipt printing through the bridge to network, Bluetooth and USB printers, and the
 * listing of paired and attached devices. Each print call takes printer JSON built by printer,
 * plus the receipt as an int array. Bluetooth output is read from the one socket Robolectric hands
 * to every device, USB output is read through the UsbPrinter shadow, and network output is read
 * from a local server socket. Errors reach the page as danger info boxes, which the tests wait for
 * with awaitScript.
 */
package app.elnomex.cz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintTest.UsbPrinter.class, PrintTest.UsbHost.class})
public class PrintTest {
    private static final int[] RECEIPT = {27, 64, 'O', 'K', 10, 200};
    // This is the receipt as the printer must receive it. 200 does not fit a signed byte, and the
    // cast keeps its low eight bits.
    private static final byte[] RECEIPT_BYTES = {27, 64, 'O', 'K', 10, (byte) 200};

    /** The USB printer's end of a connection: keeps what bulk transfers send it. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinter extends ShadowUsbDeviceConnection {
        /**
         * Static, so it collects bytes across tests; the USB test resets it before it prints.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();
        static UsbEndpoint endpoint;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbPrinter.endpoint = endpoint;
            received.write(buffer, 0, length);
            return length;
        }
    }

    /** The USB host: keeps the device that the app last asked permission for. */
    @Implements(UsbManager.class)
    public static class UsbHost extends ShadowUsbManager {
        static UsbDevice asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            // Records the device and grants nothing.
            asked = device;
        }
    }

    // Builds the page's print settings as a printer object. Its address holds an IP, a Bluetooth
    // MAC, or vendorId:productId.
    private static String printer(String type, String location, String address, String name) throws Exception {
        return new JSONObject().put("printer", new JSONObject().put("type", type)
                .put("location", location).put("address", address).put("name", name)).toString();
    }

    private static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static ShadowBluetoothAdapter adapter(BluetoothDevice... bonded) {
        // Enables the default adapter and replaces its bonded set; calling it with no devices
        // leaves none bonded.
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        return adapter;
    }

    private static UsbDevice usbDevice(int vendorId, int productId) {
        UsbEndpoint out = new UsbEndpoint(0x01, 0x02, 64, 0);
        // Interface class 7 is the USB printer class, and its only endpoint is a bulk OUT
        // endpoint.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // The device path ends in the productId, so the two devices in the USB test get different
        // names.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, vendorId, productId, 7, 0, 0,
                "maker", "printer", "1.0", new UsbConfiguration[]{configuration}, "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    /** The socket that Robolectric hands out for every Bluetooth device. */
    private static ShadowBluetoothSocket bluetoothSocket() throws Exception {
        // Any address works here, because the next line yields the socket that every device
        // shares.
        BluetoothDevice any = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00");
        return shadowOf(any.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    /** What the bridge's Bluetooth socket has been sent, once there are that many bytes. */
    private static byte[] bluetoothReceived(int length) throws Exception {
        InputStream sink = bluetoothSocket().getOutputStreamSink();
        // Polls until the sink holds enough bytes, then reads everything there, so extra bytes
        // from a stray print would break the comparison.
        Launched.await(() -> sink.available() >= length);
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    @Test
    public void listsBondedBluetoothAndAttachedUsbDevices() throws Exception {
        Launched till = new Launched();
        // With no paired device and no attached USB device, both lists must be empty.
        adapter();
        assertEquals(0, new JSONObject(till.bridge.androidPrintGetDevices("bluetooth")).getJSONArray("data").length());
        assertEquals(0, new JSONObject(till.bridge.androidPrintGetDevices("usb")).getJSONArray("data").length());

        adapter(bonded("00:11:22:33:44:55", "InnerPrinter"));
        UsbManager usb = (UsbManager) till.activity.getSystemService(Context.USB_SERVICE);
        // The second argument, true, attaches the device with permission already granted.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(1155, 22304), true);

        JSONObject bluetooth = new JSONObject(till.bridge.androidPrintGetDevices("bluetooth"));
        assertEquals("success", bluetooth.getString("status"));
        JSONObject device = bluetooth.getJSONArray("data").getJSONObject(0);
        assertEquals("InnerPrinter", device.getString("name"));
        assertEquals("00:11:22:33:44:55", device.getString("address"));
        JSONArray usbDevices = new JSONObject(till.bridge.androidPrintGetDevices("usb")).getJSONArray("data");
        // USB entries report the vendor and product ids as strings.
        assertEquals("1155", usbDevices.getJSONObject(0).getString("vendorId"));
        assertEquals("22304", usbDevices.getJSONObject(0).getString("productId"));
    }

    @Test
    public void printsToANetworkPrinterOnPort9100() throws Exception {
        Launched till = new Launched();
        // The bridge prints to port 9100 at the given address. A backlog of 2 holds both jobs
        // until they are accepted.
        try (ServerSocket printer = new ServerSocket(9100, 2, InetAddress.getLoopbackAddress())) {
            // Two jobs at once: each sends its receipt on its own connection and closes it.
            till.bridge.androidPrint(printer("network", "main", "127.0.0.1", ""), RECEIPT);
            till.bridge.androidPrint(printer("network", "main", "127.0.0.1", ""), RECEIPT);
            // readAllBytes waits for end of stream, so each connection must carry exactly one
            // whole receipt and then close. The 5-second timeout keeps a hung job from blocking
            // the test.
            for (int job = 0; job < 2; job++) try (Socket connection = printer.accept()) {
                connection.setSoTimeout(5000);
                assertArrayEquals(RECEIPT_BYTES, connection.getInputStream().readAllBytes());
            }
        }
        // Once the socket is closed, nothing listens, and the page gets the no-printer info box.
        till.bridge.androidPrint(printer("network", "main", "127.0.0.1", ""), RECEIPT);
        till.awaitScript("javascript:infoBox( \"No network printer detected. Please check.\", \"danger\" )");
    }

    @Test
    public void printsToBluetoothPrintersByMacNameOrKnownName() throws Exception {
        adapter(bonded("AA:BB:CC:DD:EE:01", "Phone"), bonded("AA:BB:CC:DD:EE:02", "Kitchen"));
        Launched till = new Launched();
        // Neither paired device has this MAC, yet the main printer still gets the receipt.
        till.bridge.androidPrint(printer("bluetooth", "main", "AA:BB:CC:DD:EE:09", ""), RECEIPT);
        assertArrayEquals(RECEIPT_BYTES, bluetoothReceived(RECEIPT.length));
        // The kitchen printer is found by its name.
        till.bridge.androidPrint(printer("bluetooth", "kitchen", "", "Kitchen"), new int[]{'K'});
        assertArrayEquals(new byte[]{'K'}, bluetoothReceived(1));
        // Connected: later prints write to the open stream.
        till.bridge.androidPrint(printer("bluetooth", "main", "", ""), new int[]{'M'});
        assertArrayEquals(new byte[]{'M'}, bluetoothReceived(1));

        // After a fresh launch with new paired devices, the main printer without an address or
        // name is expected to be the paired device with the recognised printer name.
        adapter(bonded("AA:BB:CC:DD:EE:01", "Phone"), bonded("AA:BB:CC:DD:EE:03", "PTP-II"));
        till = new Launched();
        till.bridge.androidPrint(printer("bluetooth", "main", "", ""), new int[]{'P'});
        assertArrayEquals(new byte[]{'P'}, bluetoothReceived(1));

        // The printer goes away: the page is told, and the next print connects again.
        bluetoothSocket().getOutputStreamSink().close();
        till.bridge.androidPrint(printer("bluetooth", "main", "", ""), new int[]{'L'});
        till.awaitScript("javascript:infoBox( \"Bluetooth printer is not connected. Can't print!\"");
        PipedOutputStream back = new PipedOutputStream();
        PipedInputStream printed = new PipedInputStream(back);
        bluetoothSocket().setOutputStream(back);
        till.bridge.androidPrint(printer("bluetooth", "main", "", ""), new int[]{'R'});
        Launched.await(() -> printed.available() > 0);
        // Exactly one byte arrives, so the print that failed is not sent again.
        assertEquals(1, printed.available());
        assertEquals('R', printed.read());
    }

    @Test
    public void bluetoothErrorsReachThePage() throws Exception {
        Launched till = new Launched();
        adapter(bonded("AA:BB:CC:DD:EE:01", "Phone"));
        // Only a device named Phone is paired and no address or name is given, so no main printer
        // is found.
        till.bridge.androidPrint(printer("bluetooth", "main", "", ""), RECEIPT);
        till.awaitScript("javascript:infoBox( \"There is no paired bluetooth printer. Can't print!\"");
        // The kitchen printer found by its address is no answer for a main printer that isn't paired.
        till.bridge.androidPrint(printer("bluetooth", "kitchen", "AA:BB:CC:DD:EE:01", ""), RECEIPT);
        // The kitchen print by address does go out; the test only waits for it and does not
        // compare the bytes.
        bluetoothReceived(RECEIPT.length);
        // A name that matches no paired device gets the same message.
        till.bridge.androidPrint(printer("bluetooth", "main", "", "Bar"), RECEIPT);
        till.awaitScript("javascript:infoBox( \"There is no paired bluetooth printer. Can't print!\"");

        // With the adapter switched off, the page gets the power-off message.
        adapter().setEnabled(false);
        till.bridge.androidPrint(printer("bluetooth", "main", "AA:BB:CC:DD:EE:09", ""), RECEIPT);
        till.awaitScript("javascript:infoBox( \"Bluetooth is power off. Can't print!\"");

        // When Bluetooth is reported as unsupported, the page gets the not-found message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        till.bridge.androidPrint(printer("bluetooth", "main", "AA:BB:CC:DD:EE:09", ""), RECEIPT);
        till.awaitScript("javascript:infoBox( \"Bluetooth not found. Can't print!\"");
    }

    @Test
    public void printsToTheMatchingUsbPrinter() throws Exception {
        Launched till = new Launched();
        UsbManager usb = (UsbManager) till.activity.getSystemService(Context.USB_SERVICE);
        // A device from the same vendor with another product id is attached first, so the match
        // must use both ids.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice(1155, 1), true);
        UsbDevice printer = usbDevice(1155, 22304);
        // The printer is attached without permission, and the test expects permission to be asked
        // for this printer.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);
        // Cleared because the received buffer is static and shared across tests.
        UsbPrinter.received.reset();
        till.bridge.androidPrint(printer("usb", "main", "1155:22304", ""), RECEIPT);
        Launched.await(() -> UsbPrinter.received.size() >= RECEIPT.length);
        assertArrayEquals(RECEIPT_BYTES, UsbPrinter.received.toByteArray());
        assertEquals(printer, UsbHost.asked);
        // The transfer must use the interface's only endpoint, the bulk OUT one.
        assertEquals(printer.getInterface(0).getEndpoint(0), UsbPrinter.endpoint);
    }
}
