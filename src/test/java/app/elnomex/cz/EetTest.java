/*
 * Tests, under Robolectric, the certificate work that the page reaches through a launched till's
 * bridge: downloading the certificate file, importing its key with a password, and signing a sale.
 * Each test starts with no key-store entry and no downloaded file. Certificates are made fresh by
 * the JDK's keytool and served from a local HTTP server, and the signatures are checked against
 * that certificate's public key.
 */
package app.elnomex.cz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreStandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;

@RunWith(RobolectricTestRunner.class)
public class EetTest {
    private static final String SALE = "{\"dic_popl\":\"CZ1212121218\",\"id_provoz\":\"273\",\"id_pokl\":\"/5546/RO24\","
            + "\"porad_cis\":\"0/6460/ZQ42\",\"dat_trzby\":\"2016-08-05T00:30:12+02:00\",\"celk_trzba\":\"34113.00\"}";
    /**
     * The bridge is expected to download into this file, and the tests read it back to compare
     * bytes and to load the certificate.
     */
    private final File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EET.p12");
    private Launched till;

    @Before
    public void deviceWithoutCertificate() throws Exception {
        AndroidKeyStoreStandIn.install();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Removes any key entry and downloaded file left by an earlier test, so each test starts
        // with no certificate. The till is launched only after this cleanup.
        keyStore.deleteEntry("EET");
        downloaded.delete();
        till = new Launched();
    }

    /** A certificate file as the tax office issues it: an RSA key and its certificate, in PKCS12. */
    private static byte[] certificateFile(String password) throws Exception {
        File file = File.createTempFile("eet", ".p12");
        // Deleted straight away so that keytool creates a new keystore at this path; keytool
        // refuses to open an existing empty file.
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cert", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=CZ1212121218",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", password).inheritIO().start();
        // Any exit code other than 0 fails the test before the file's bytes are read.
        assertEquals(0, keytool.waitFor());
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsAndImportsTheCertificate() throws Exception {
        byte[] certificate = certificateFile("tajne-heslo");
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        // The handler serves the certificate at one path only and answers 404 with no body
        // everywhere else.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/cert/EET.p12");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? certificate.length : -1);
            exchange.getResponseBody().write(found ? certificate : new byte[0]);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertFalse(till.bridge.certExist());
            assertFalse(till.bridge.hasOfflineCert());
            // Before any download, both checks fail and importing the key answers with status err.
            assertEquals("err", new JSONObject(till.bridge.savePrivateKey("tajne-heslo")).getString("status"));

            till.bridge.downloadCert(address + "/cert/missing.p12");
            // A 404 must reach the page as a danger info box that names the status, and it must
            // leave no certificate behind.
            till.awaitScript("javascript:infoBox( \"Server is unreachable. Can't download EET certificate. 404 Not Found\", \"danger\" )");
            assertFalse(till.bridge.certExist());

            till.bridge.downloadCert(address + "/cert/EET.p12");
            // The download runs off the test thread, so the test polls until the file holds at
            // least all the bytes that were served.
            Launched.await(() -> downloaded.length() >= certificate.length);
        } finally {
            server.stop(0);
        }
        assertTrue(till.bridge.certExist());
        assertArrayEquals(certificate, Files.readAllBytes(downloaded.toPath()));

        // A wrong password must not import the key. Only the right one gives the exact ok answer,
        // and after it the offline-certificate check passes.
        assertEquals("err", new JSONObject(till.bridge.savePrivateKey("wrong")).getString("status"));
        assertFalse(till.bridge.hasOfflineCert());
        assertEquals("{\"status\":\"ok\", \"msg\": \"CertStored\"}", till.bridge.savePrivateKey("tajne-heslo"));
        assertTrue(till.bridge.hasOfflineCert());
    }

    @Test
    public void signsTheSaleWithPkpAndBkp() throws Exception {
        assertEquals("err", new JSONObject(till.bridge.getPKP(SALE)).getString("status"));
        Files.write(downloaded.toPath(), certificateFile("tajne-heslo"));
        till.bridge.savePrivateKey("tajne-heslo");

        String json = till.bridge.getPKP(SALE);
        assertFalse("JSON.parse refuses line breaks in a string", json.contains("\n"));
        JSONObject answer = new JSONObject(json);
        assertEquals("ok", answer.getString("status"));
        byte[] pkp = Base64.decode(answer.getString("pkp"), Base64.DEFAULT);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new FileInputStream(downloaded), "tajne-heslo".toCharArray());
        Certificate certificate = p12.getCertificate(p12.aliases().nextElement());
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(certificate);
        // The signed text is the six sale fields in their given order, joined by pipes. PKP must
        // be an SHA256withRSA signature over this text.
        verify.update("CZ1212121218|273|/5546/RO24|0/6460/ZQ42|2016-08-05T00:30:12+02:00|34113.00".getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(pkp));
        // BKP is the SHA-1 of the PKP bytes, written as 40 zero-padded lowercase hex digits. A
        // hyphen follows every 8 digits except the last group, which gives five groups.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(pkp)));
        assertEquals(sha1.replaceAll("(.{8})(?!$)", "$1-"), answer.getString("bkp"));

        // Putting null with JSONObject removes the key, so this sale has no total, and the bridge
        // must answer it with err.
        JSONObject missing = new JSONObject(till.bridge.getPKP(new JSONObject(SALE).put("celk_trzba", null).toString()));
        assertEquals("err", missing.getString("status"));
    }
}
