/*
 * Connects a WebView page to device features: the page calls the @JavascriptInterface methods to
 * list and print to Bluetooth, network or USB printers, to start SumUp login, settings and
 * checkout, to POST a transaction to a given HTTP endpoint, to play a sound effect, and to import
 * a PKCS12 key into the Android keystore and sign data with it. Results reach the page either as
 * returned JSON strings or, for work done on background threads, by posting javascript: URLs
 * (infoBox, androidSunmiFinalizeInvoiceAfterCheckout) to the WebView. Bluetooth printing keeps one
 * open socket per location, "main" and "kitchen", in fields: the first print connects, and later
 * prints reuse the stream until a write fails. The signing key must be stored by savePrivateKey,
 * which reads EET.p12 from the public Downloads folder where downloadCert writes it, before getPKP
 * or hasOfflineCert can find it.
 */
package app.elnomex.cz;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.api.SumUpPayment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppJavaScriptProxy {

    /**
     * Used to reach system services: the USB manager and the audio manager.
     */
    Context mContext;
    /**
     * Target of every JavaScript callback. It is touched only through post(), so loadUrl runs on
     * the WebView's thread even when the caller is a worker thread.
     */
    WebView webview;
    /**
     * Host activity passed to SumUpAPI so it can open its own screens.
     */
    MainActivity activity;

    public AppJavaScriptProxy(Context c, MainActivity mainActivity, WebView wv) {
        mContext = c;
        webview = wv;
        activity = mainActivity;
    }
    /**
     * Can be called from any thread because it only posts to the WebView. String.valueOf turns
     * null into the text "null", and JSONObject.quote escapes quotes and backslashes. For example,
     * the message say "hi" becomes the literal "say \"hi\"".
     */
    public void infoBox(final String message, final String messageType) {
        webview.post(new Runnable() {
            @Override
            public void run() {
                // quote the arguments as JavaScript string literals
                webview.loadUrl("javascript:infoBox( "+ JSONObject.quote(String.valueOf(message)) +", "+ JSONObject.quote(String.valueOf(messageType)) +" )");
            }
        });
    }

    //printers variables
    private BluetoothSocket bluetoothSocket = null;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private Set<BluetoothDevice> pairedDevices;
    private OutputStream bluetoothOutputStream;
    /**
     * Becomes true only after the main socket connects and the first write succeeds. A later
     * failed write sets it back to false, so the next print takes the connect path again.
     */
    private boolean bluetoothPrinterPaired = false;
    /**
     * A separate socket, stream and flag for the kitchen location, so both printers can stay
     * connected at the same time.
     */
    private BluetoothSocket bluetoothKitchenSocket = null;
    private OutputStream bluetoothKitchenOutputStream;
    private boolean bluetoothKitchenPrinterPaired = false;
    //printers variables end

    @JavascriptInterface
    public String androidPrintGetDevices(String type) {
        // Builds the JSON array by appending one "{...}," per device and then cutting off the
        // final comma. Two devices give "{a},{b}," and then "{a},{b}". With no devices, or with a
        // type other than bluetooth or usb, the result is "data": [  ].
        String devices = "";
        if (type.equals("bluetooth")) {
            //get all bluetooth devices
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            pairedDevices = bluetoothAdapter.getBondedDevices();
            for(BluetoothDevice device : pairedDevices)
                devices += "{\"name\":"+ JSONObject.quote(String.valueOf(device.getName())) +", \"address\":\""+ device.getAddress() +"\"},";
            if (devices.length() > 0) devices = devices.substring(0, devices.length() - 1);
        }
        else if (type.equals("usb")) {
            //get usb devices
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while(deviceIterator.hasNext())
            {
                UsbDevice usbDevice = deviceIterator.next();
                // IDs are written as decimal strings. This matches the "vendor:product" form that
                // printUsb splits and compares, for example vendor 1155 and product 22304 giving
                // "1155:22304".
                devices += "{\"vendorId\":\""+ usbDevice.getVendorId() +"\", \"productId\":\""+ usbDevice.getProductId() +"\"},";
            }
            if (devices.length() > 0) devices = devices.substring(0, devices.length() - 1);

        }
        //return success message
        return "{\"status\":\"success\", \"data\": [ "+ devices +" ]}";
    }

    //androidPrint (JSON printer informations, INT data)
    @JavascriptInterface
    public void androidPrint(String printerJSON, int[] data) {

        // JavaScript numbers arrive as ints, and the cast keeps only the low 8 bits. So 255
        // becomes (byte)-1, sent as 0xFF, while 256 becomes 0.
        final byte[] dataByteArray = new byte[data.length];
        for(int i = 0; i < data.length; i++) {
            dataByteArray[i] = (byte) data[i];
        }

        JSONObject jsonObject;
        try {
            // Expects {"printer":{"type":..,"address":..}}, plus "location" and "name" for
            // Bluetooth. A missing key raises JSONException, which is only logged: nothing prints
            // and the page gets no message.
            jsonObject = new JSONObject(printerJSON);
            JSONObject jsonObj = jsonObject.getJSONObject("printer");
            // Each print method starts its own thread, so this call returns before any data is
            // sent. A type other than the three handled here is ignored.
            if(jsonObj.getString("type").equals("network")) printNetwork(jsonObj.getString("type"), jsonObj.getString("address"), dataByteArray);
            else if(jsonObj.getString("type").equals("bluetooth")) printBluetooth(jsonObj.getString("location"), jsonObj.getString("address"), jsonObj.getString("name"), dataByteArray);
            else if(jsonObj.getString("type").equals("usb")) printUsb(jsonObj.getString("type"), jsonObj.getString("address"), dataByteArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The location chooses which socket/flag pair is used. With a location other than "main" or
     * "kitchen", the test at 142 is false, and neither write in the else branch runs.
     */
    private void printBluetooth(final String printerLocation, final String printerAddress, final String printerName, final byte[] dataByteArray) {

        new Thread(new Runnable(){
            public void run () {

                // Takes the connect path when the chosen location has no working connection.
                // Otherwise it writes straight to the stream kept from the earlier connect.
                if((printerLocation.equals("main") && bluetoothPrinterPaired == false) || (printerLocation.equals("kitchen") && bluetoothKitchenPrinterPaired == false)) {
                    // Bluetooth printer is not paired, first connect to bluetooth

                    infoBox("Connecting to bluetooth printer. Please wait a moment...", "info");

                    //get all bluetooth devices
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    //check if bluetooth is enabled
                    if(bluetoothAdapter == null) {
                        infoBox("Bluetooth not found. Can't print!", "danger");
                        return;
                    }

                    if(!bluetoothAdapter.isEnabled()) {
                        infoBox("Bluetooth is power off. Can't print!", "danger");
                        return;
                    }

                    // look the printer up again: a device found for the other printer is not this one
                    bluetoothDevice = null;
                    // 17 characters is the length of a colon-separated MAC such as
                    // AA:BB:CC:DD:EE:FF. Such an address is used directly; otherwise the printer
                    // name is matched, and only if the name is empty are the fixed names below
                    // tried.
                    if(printerAddress.length() == 17) {
                        //bluetooth printer address is MAC -> connect set bluetooth device by it
                        bluetoothDevice = bluetoothAdapter.getRemoteDevice(printerAddress);
                    }
                    else if(printerName.length() > 0) {
                        //bluetooth printer name is set -> connect set bluetooth device by it
                        pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice device : pairedDevices) {
                            // The loop does not break. If two bonded devices share the name, the
                            // one iterated last is chosen.
                            if(device.getName().equals(printerName)) {
                                bluetoothDevice = device;
                                // An active discovery scan slows an RFCOMM connection, so it is
                                // stopped once a target is chosen.
                                bluetoothAdapter.cancelDiscovery();
                            }
                        }
                    }
                    else {
                        //bluetooth printer is not set, pick a known printer among paired devices
                        pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice device : pairedDevices) {
                            // Fallback when neither address nor name is given. A bonded device
                            // matching any of these fixed names, or the fixed address and name
                            // pair, is chosen, and the last match wins.
                            if(
                                    //check if is printer by address
                                    (device.getAddress().equals("00:11:22:33:44:55") && device.getName().equals("InnerPrinter")) ||
                                            //check if is printer by name
                                            (device.getName().equals("PTP-II")) ||
                                            (device.getName().equals("Printer001")) ||
                                            (device.getName().equals("Blue M100A")) ||
                                            (device.getName().equals("MSP-100"))
                                    ) {

                                bluetoothDevice = device;
                                bluetoothAdapter.cancelDiscovery();
                            }
                        }
                    }

                    // no printer found: nothing to connect to, the check below tells the page
                    if (bluetoothDevice != null) try {
                        //connect to printer
                        if(printerLocation.equals("main")) {
                            // connect() blocks until the link is up or fails, which is why this
                            // runs on a worker thread. The paired flag is set only after the first
                            // write succeeds, so any IOException leaves it false and the next call
                            // tries to connect again.
                            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                            bluetoothSocket.connect();
                            bluetoothOutputStream  = bluetoothSocket.getOutputStream();
                            bluetoothOutputStream.write(dataByteArray);
                            bluetoothPrinterPaired = true;
                        }
                        else {
                            bluetoothKitchenSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                            bluetoothKitchenSocket.connect();
                            bluetoothKitchenOutputStream  = bluetoothKitchenSocket.getOutputStream();
                            bluetoothKitchenOutputStream.write(dataByteArray);
                            bluetoothKitchenPrinterPaired = true;
                        }
                    } catch (IOException e) {
                        infoBox("Bluetooth printer is not connected. Can't print!", "danger");
                    }

                    //check if printer return error
                    if((printerLocation.equals("main") && bluetoothPrinterPaired == false) || (printerLocation.equals("kitchen") && bluetoothKitchenPrinterPaired == false))
                        infoBox("There is no paired bluetooth printer. Can't print!", "danger");

                } else {
                    // Reuse path: the stream kept from an earlier successful connect is written to
                    // directly.
                    try {
                        //only write to connected printer
                        if(printerLocation.equals("main")) bluetoothOutputStream.write(dataByteArray);
                        if(printerLocation.equals("kitchen")) bluetoothKitchenOutputStream.write(dataByteArray);
                    } catch (IOException e) {
                        // the connection is lost: connect again on the next print
                        if(printerLocation.equals("main")) bluetoothPrinterPaired = false;
                        if(printerLocation.equals("kitchen")) bluetoothKitchenPrinterPaired = false;
                        infoBox("Bluetooth printer is not connected. Can't print!", "danger");
                    }
                }

            }
        }).start();

    }

    /**
     * Opens a new TCP connection to port 9100 on the given host for each job and closes it
     * afterwards. Nothing is kept between calls.
     */
    private void printNetwork(String printerLocation, final String printerAddress, final byte[] dataByteArray) {

        new Thread(new Runnable(){
            public void run () {
                try {
                    //connect and send data to ip:port printer
                    // each job has its own socket, so jobs at the same time don't close each other's
                    Socket networkSocket = new Socket(printerAddress, 9100);
                    OutputStream networkOutputStream  = networkSocket.getOutputStream();
                    networkOutputStream.write(dataByteArray);
                    // Keeps the connection open for one second after writing, before the stream
                    // and socket are closed.
                    SystemClock.sleep(1000);
                    networkOutputStream.close();
                    networkSocket.close();
                }  catch (Exception e) {
                    e.printStackTrace();
                    infoBox("No network printer detected. Please check.", "danger");
                }
            }
        }).start();
    }

    /**
     * The address is "vendorId:productId" in decimal. Every attached device whose IDs both match
     * receives the data. An address without a colon makes usbArray[1] throw, and the catch below
     * turns that into a message.
     */
    private void printUsb(String printerLocation, final String printerAddress, final byte[] dataByteArray) {

        new Thread(new Runnable(){
            public void run () {
                try {
                    //address is vendorId:productId -> find usb printer and send data to it

                    String usbArray[] = printerAddress.split(":");
                    UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

                    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                    while(deviceIterator.hasNext()){
                        UsbDevice device = deviceIterator.next();
                        if(
                                usbArray[0].equals(device.getVendorId()+"") &&
                                        usbArray[1].equals(device.getProductId()+"")) {

                            //usb printer found
                            PendingIntent permissionIntent = PendingIntent.getBroadcast( mContext,
                                    0, new Intent("com.android.example.USB_PERMISSION"), 0);

                            manager.requestPermission(device, permissionIntent);

                            // Takes the first interface and its first endpoint as the output path
                            // to the printer.
                            UsbInterface usbInterface = device.getInterface(0);
                            UsbEndpoint outEndpoint = usbInterface.getEndpoint(0);

                            UsbDeviceConnection conn = manager.openDevice(device);
                            conn.claimInterface(usbInterface, true);
                            // A timeout of 0 makes bulkTransfer wait with no time limit. The
                            // interface is then released and the connection closed for each job.
                            conn.bulkTransfer(outEndpoint, dataByteArray, dataByteArray.length, 0);
                            conn.releaseInterface(usbInterface);
                            conn.close();

                        }
                    }

                }  catch (Exception e) {
                    e.printStackTrace();
                    infoBox("No network printer detected. Please check.", "danger");
                }
            }
        }).start();
    }


    /* SUMUP */
    private final static String SUMUP_AFFILIATE_KEY = "YOUR_SUMUP_AFFILIATE_KEY";
    private final static String SUMUP_AFFILIATE_KEY_DEV = "YOUR_SUMUP_AFFILIATE_KEY_DEV";

    /**
     * The request code chosen by the page is passed with the host activity to SumUpAPI. Checkout
     * uses 12 when it has to log in first.
     */
    @JavascriptInterface
    public void androidSumUpLogin(int requestCode) {
        SumUpLogin sumupLogin = SumUpLogin.builder(SUMUP_AFFILIATE_KEY).build();
        SumUpAPI.openLoginActivity(activity, sumupLogin, requestCode);
    }

    @JavascriptInterface
    public void androidSumUpSettings() {
        // Opens the payment settings screen with the fixed request code 3.
        SumUpAPI.openPaymentSettingsActivity(activity, 3);
    }

    @JavascriptInterface
    public void androidSumUpCheckout(String variable, String amount) {
        Log.d("SUMUPLOG", "Variable:"+variable+" Amount:"+amount);

        // When no one is logged in, the login screen opens instead. The checkout is not retried
        // here, so the page must call again after logging in.
        if(SumUpAPI.isLoggedIn()) { // check sumup login status
            // new BigDecimal parses a dot decimal, so "125.50" becomes 125.50 CZK. A comma form
            // such as "125,50" throws NumberFormatException, which is not caught here.
            SumUpPayment payment = SumUpPayment.builder()
                    // mandatory parameters
                    .total(new BigDecimal(amount)) // minimum 1.00
                    .currency(SumUpPayment.Currency.CZK)
                    .title(variable)
                    .foreignTransactionId(UUID.randomUUID().toString()) // must be unique for each payment!
                    .skipSuccessScreen()
                    .build();

            // Uses request code 2. The random transaction ID means each call counts as a new
            // payment, even with the same amount and title.
            SumUpAPI.checkout(activity, payment, 2);
        }
        else androidSumUpLogin(12);

    }

    @JavascriptInterface
    public void androidSumUpLogout() {
        SumUpAPI.logout();
    }


    /* SUNMI */
    @JavascriptInterface
    public void androidSunmiCheckout(final String address, final String auth_username, final String auth_pass, final String txData) {
        // Sends txData as the JSON body of a POST with Basic auth on a worker thread. The response
        // text goes back to the page through a JavaScript callback.
        new Thread(new Runnable(){
            public void run () {
                try {
                    URL url = new URL(address);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type",
                            "application/json");
                    urlConnection.setRequestProperty("Accept",
                            "application/json");

                    //add basic auth to httpurlconnection request
                    String userCredentials = auth_username+":"+auth_pass;
                    // NO_WRAP keeps the header on one line. User "a" and password "b" give "a:b",
                    // and so "Basic YTpi".
                    String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                    urlConnection.setRequestProperty("Authorization", basicAuth);
                    urlConnection.connect();

                    OutputStream os = urlConnection.getOutputStream();
                    OutputStreamWriter wr = new OutputStreamWriter(os);
                    wr.write(txData);
                    wr.flush();

                    String result = "";
                    String line;
                    // Any status other than 200, including 201, is read from the error stream.
                    // Both branches join the lines without newlines and replace each ' with #, so
                    // {"m":"can't"} becomes {"m":"can#t"}.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        InputStreamReader isr = new InputStreamReader(urlConnection.getErrorStream());
                        BufferedReader rd = new BufferedReader(isr);
                        while ((line = rd.readLine()) != null) {
                            result += line.replace("'","#"); // remove ' -> make error as warning with json json_decode in webapp
                        }
                    } else {
                        // The network stream
                        InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
                        BufferedReader rd = new BufferedReader(isr);
                        while ((line = rd.readLine()) != null) {
                            result += line.replace("'","#"); // remove ' -> make error as warning with json json_decode in webapp
                        }

                    }

                    urlConnection.disconnect();

                    // An anonymous Runnable can only capture final or effectively final locals,
                    // and result is changed inside the loops.
                    final String result_string = result;

                    // The response is delivered through a callback because this code runs off the
                    // page's call, so nothing can be returned to it.
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            // pass the response as a quoted JavaScript string literal
                            webview.loadUrl("javascript:androidSunmiFinalizeInvoiceAfterCheckout("+ JSONObject.quote(result_string) +" )");
                        }
                    });

                } catch (Exception err) {
                    // err.toString() gives the exception class name followed by its message, and
                    // this text is shown to the page.
                    err.printStackTrace();
                    infoBox(err.toString(), "danger");
                }
            }
        }).start();
    }






    @JavascriptInterface
    public void playSound(int sound) {
        // sound is passed straight through as an AudioManager sound-effect constant, such as
        // FX_KEY_CLICK (0).
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(sound);
    }

    /**
     * Alias under which savePrivateKey stores the key in AndroidKeyStore and getPrivateKey reads
     * it back.
     */
    private final static String EET_STORAGE_ALIAS = "EET";
    /**
     * File name in the public Downloads folder, shared by certExist, savePrivateKey and
     * downloadCert.
     */
    private final static String P12_FILE_TO_IMPORT = "EET.p12";

    // return JSON string (status, msg)
    @JavascriptInterface
    public String getPKP(String data) {
        // Returns {"status":"ok","pkp":..,"bkp":..} on success. A missing key or bad input JSON
        // gives {"status":"err","msg":..}. A Throwable that is not an Exception gives an empty
        // string.
        try {
            // 1, prepare string to sign
            String dataToSign = implodeDataFrom(data);

            // 2, sign data with private key
            PrivateKey key = this.getPrivateKey();
            if (key == null) throw new RuntimeException("Private key is missing.");
            // Signs the UTF-8 bytes of the joined fields with SHA256withRSA, so the stored key
            // must be RSA. The Base64 form of the signature becomes pkp.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(key);
            sig.update(dataToSign.getBytes("UTF-8"));
            byte[] signature = sig.sign();

            // 3. construct result and return to javascript
            return "{\"status\":\"ok\", \"pkp\": \""+ Base64.encodeToString(signature, Base64.NO_WRAP) +"\", \"bkp\": \""+ this.getBKP(signature) +"\"}";

        } catch (Exception e) {
            return  "{\"status\":\"err\", \"msg\": \""+ e.getMessage() +"\"}";
        } catch (Throwable ee) {
            return "";
        }
    }

    /**
     * Hashes the signature bytes with SHA-1, giving 20 bytes, or 40 hex digits. %040x restores
     * leading zeros that BigInteger drops, so a digest starting 0x00 0x1a still begins "001a". The
     * result is five groups of 8 digits joined by dashes. Any failure returns "".
     */
    private String getBKP(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            messageDigest.update(data);
            byte[] digest = messageDigest.digest();
            BigInteger bigInt = new BigInteger(1,digest);
            String hex = String.format("%040x", bigInt);
            return
                    hex.substring(0,8) + "-" +
                            hex.substring(8,8+8) + "-" +
                            hex.substring(16,16+8) + "-" +
                            hex.substring(24,24+8) + "-" +
                            hex.substring(32,32+8);
        } catch (Throwable e) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean hasOfflineCert() {
        // True only when the keystore holds a private-key entry under the alias. A missing entry
        // or any keystore error gives false.
        return getPrivateKey() != null;
    }

    @JavascriptInterface
    public boolean certExist() {
        // Checks only that the file is present, not that it loads or that the password opens it.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File sourceFile = new File(downloadsDir, P12_FILE_TO_IMPORT);
        if(sourceFile.exists()) return true;
        else return false;
    }

    @JavascriptInterface
    public String savePrivateKey(String password) {
        // search if exists cert in DOWNLOAD
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Reads EET.p12 from Downloads, opens it with the page's password and takes the key and
        // certificate under its first alias. It then stores them in AndroidKeyStore under the EET
        // alias, replacing any entry already there.
        File sourceFile = new File(downloadsDir, P12_FILE_TO_IMPORT);

        try {
            if (!sourceFile.isFile()) throw new FileNotFoundException("File " + P12_FILE_TO_IMPORT + " not found.");

            // in p12 file load private key and cert
            KeyStore p12KeyStore = KeyStore.getInstance("PKCS12");
            p12KeyStore.load(new FileInputStream(sourceFile), password.toCharArray());
            // A store with no aliases makes nextElement throw NoSuchElementException. A wrong
            // password fails in load. The catch reports both cases.
            String alias = p12KeyStore.aliases().nextElement();
            PrivateKey key = (PrivateKey) p12KeyStore.getKey(alias, null);
            X509Certificate cert = (X509Certificate) p12KeyStore.getCertificate(alias);
            // setKeyEntry needs a certificate chain for a private key. Here the chain holds only
            // the certificate read from the file.
            X509Certificate[] certChain = {cert};

            // store cert in Android keystore
            KeyStore storageKeystore = KeyStore.getInstance("AndroidKeyStore");
            storageKeystore.load(null);
            storageKeystore.setKeyEntry(EET_STORAGE_ALIAS, key, null, certChain);

        } catch (Exception e) {
            return  "{\"status\":\"err\", \"msg\": \""+ e.getMessage() +"\"}";
        }

        // return success message
        return  "{\"status\":\"ok\", \"msg\": \"CertStored\"}";
    }


    /**
     * Returns null when there is no entry, when the entry is not a private-key entry (the cast
     * fails and is caught), or when the keystore cannot be loaded.
     */
    private PrivateKey getPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(EET_STORAGE_ALIAS, null);
            return  entry != null ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey() : null;
        } catch (Throwable e) {
            return null;
        }
    }

    private String implodeDataFrom(String json) {
        // Joins the six fields in this fixed order with "|". For example, values X1, 2, 3, 4, T
        // and 5.00 give "X1|2|3|4|T|5.00". Extra keys are ignored, and a missing key raises a
        // RuntimeException that getPKP reports.
        String mustHaveFields[] = {"dic_popl", "id_provoz", "id_pokl", "porad_cis", "dat_trzby", "celk_trzba"};
        String toReturn = "";

        try {
            JSONObject jsonObject = new JSONObject(json);
            for(int i=0; i< mustHaveFields.length; i++) {
                toReturn+= jsonObject.getString(mustHaveFields[i]) + "|";
            }
            // Removes the "|" added after the last field.
            return toReturn.substring(0, toReturn.length() - 1);
        } catch (JSONException e) {
            throw new RuntimeException("Bad JSON input for PKP: " + e.getMessage());
        }
    }


    @JavascriptInterface
    public void downloadCert(final String url) {
        // Downloads the URL with a GET request into Downloads/EET.p12, overwriting any file there.
        // Success sends nothing back to the page; only failures reach infoBox.
        new Thread(new Runnable(){
            public void run () {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(downloadsDir, P12_FILE_TO_IMPORT);

                try {
                    URL urlObj = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    // The output file is opened only after a 200 status, so a failed request
                    // leaves an existing EET.p12 unchanged.
                    if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new FileNotFoundException("Server is unreachable. Can't download EET certificate. " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage());
                    FileOutputStream fileOutput = new FileOutputStream(file);

                    //Stream used for reading the data from the internet
                    InputStream inputStream = urlConnection.getInputStream();

                    //create a buffer...
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    // read returns -1 at end of stream. Each chunk of up to 1024 bytes is written
                    // using only its actual length.
                    while ((bufferLength = inputStream.read(buffer)) != -1 ) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }

                    fileOutput.close();
                    inputStream.close();

                } catch (Exception e) {
                    infoBox(e.getMessage(), "danger");
                }
            }
        }).start();
    }

}
