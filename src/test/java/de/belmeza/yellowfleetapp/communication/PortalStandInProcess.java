package de.belmeza.yellowfleetapp.communication;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.belmeza.auth.VirtualDevice;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs the portal stand-in (stubs/portal/PortalStandIn.java) as a process on 127.0.0.1 with free
 * ports, for tests that point the app at it.
 */
public final class PortalStandInProcess implements AutoCloseable {

    /**
     * The child JVM, which close stops.
     */
    final Process process;
    final Path dir;
    public final int tcpPort, httpsPort, proxyPort;
    public final SSLContext trust;
    /** What {@link #routeHttps()} replaced, put back by {@link #close()}; null while not routed. */
    private SSLSocketFactory previousFactory;
    private String previousProxyHost, previousProxyPort;

    public PortalStandInProcess(Path dir, String dataJson) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir);
        final Path data = dir.resolve("data.json");
        Files.writeString(data, dataJson);
        // Uses the same JDK that runs the tests. The source path is relative, so the working
        // directory must be the project root.
        final String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/portal/PortalStandIn.java", "--host", "127.0.0.1",
                "--tcp-port", "0", "--https-port", "0", "--proxy-port", "0", "--dir", dir.toString(),
                "--data", data.toString(), "--record", dir.resolve("record.jsonl").toString(), "--exit-with-stdin")
                .redirectError(dir.resolve("stderr.txt").toFile())
                .start();

        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the first line arrives. If the stream closes first, readLine gives null,
        // String.valueOf turns it into "null", and the match below fails with stderr attached.
        final String ready = out.readLine();
        final Matcher m = Pattern.compile("READY tcp=(\\d+) https=(\\d+) proxy=(\\d+)").matcher(String.valueOf(ready));
        // find rather than matches, so text around the fields is allowed. For example, "READY
        // tcp=40001 https=40002 proxy=40003" yields 40001, 40002 and 40003 below.
        if (!m.find()) {
            process.destroy();
            throw new IllegalStateException("stand-in did not start: " + ready + " / "
                    + Files.readString(dir.resolve("stderr.txt")));
        }
        tcpPort = Integer.parseInt(m.group(1));
        httpsPort = Integer.parseInt(m.group(2));
        proxyPort = Integer.parseInt(m.group(3));

        // The store is read only after READY, so truststore.p12 must already exist in dir by then.
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("truststore.p12").toFile())) {
            store.load(in, "changeit".toCharArray());
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, tmf.getTrustManagers(), null);
    }

    /**
     * Routes the JDK's HTTPS (HttpsURLConnection, as the app's ApiNetwork uses it) through the
     * stand-in: its proxy for the portal's host names and its certificate as trusted, until
     * {@link #close()}.
     */
    public PortalStandInProcess routeHttps() {
        // Saves the current values so close can restore them. Call this at most once per instance,
        // since a second call would overwrite the saved values.
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        previousProxyHost = System.getProperty("https.proxyHost");
        previousProxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
        return this;
    }

    /**
     * Registers the device in fleet mode by the PIN of a registration the stand-in knows (its
     * data's "pins"), as the start screen does: the virtual IMEI is obtained and confirmed.
     */
    public static void registerFleetDevice(Context context, String pin, String licensePlate) throws Exception {
        // Fleet mode is set first and the VIMEI obtained next, in the start screen's order. The
        // future must yield true within 30 seconds or the assertion fails, and only then is
        // closeVIMEI called.
        SCRegistration.Mode.FLEET.set(context);
        VirtualDevice.get().obtainVIMEI(pin, licensePlate);
        assertTrue(VirtualDevice.get().getAvailableVIMEI().get(30, TimeUnit.SECONDS));
        VirtualDevice.get().closeVIMEI();
    }

    /** Hands the stand-in command lines ("PNA|..|*") to send to the device. */
    public String hand(String lines) throws IOException {
        return control("POST", "/standin/pna", lines);
    }

    /** What the app sent and what the stand-in did, as a JSON array. */
    public String record() throws IOException {
        return control("GET", "/standin/record", null);
    }

    String control(String method, String path, String body) throws IOException {
        final HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + httpsPort + path).openConnection();
        c.setSSLSocketFactory(trust.getSocketFactory());
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for codes of 400 and above, so the error stream is read for those
        // instead. Either way the body comes back as UTF-8 text rather than as an exception.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // This is non-null only after routeHttps, so an instance that was never routed leaves the
        // JVM's settings alone. Resetting it to null makes a second close skip the restore.
        if (previousFactory != null) {
            restore("https.proxyHost", previousProxyHost);
            restore("https.proxyPort", previousProxyPort);
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
            previousFactory = null;
        }
        // waitFor returns after at most 10 seconds, whether or not the process has ended.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }

    /**
     * A property that was unset before routing is cleared rather than set to some value.
     */
    private static void restore(String property, String previous) {
        if (previous == null)
            System.clearProperty(property);
        else
            System.setProperty(property, previous);
    }
}
