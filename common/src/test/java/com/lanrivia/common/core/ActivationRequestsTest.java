package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import com.lanrivia.common.InTemporaryUserHome;
import com.lanrivia.common.codec.Base32Util;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The name, keys and machine code land in a registry of the class's own under the temporary home.
 */
class ActivationRequestsTest extends InTemporaryUserHome {

    // CombinedBundle's pro id, as the text stands
    private static final String BUNDLE_ID = "9USS3QPNMM2JGGNEPCNA88K6";

    /**
     * Never cancels and records nothing, so process always runs to the end.
     */
    private static final IWebProgressMonitor MONITOR = new IWebProgressMonitor() {
        public void beginTask(String taskName, int totalWork) {}
        public void worked(int work) {}
        public boolean isCanceled() { return false; }
        public void done() {}
    };

    @Test
    void anEmailRequestCarriesTheRequestFields() {
        IProduct product = Products.RCP_DEVELOPER;
        ISerialNumber serial = Products.newSerialNumber(BUNDLE_ID + "-12345-67890");
        // Set through the registry so it shows up as the body's name line.
        License.getUserInfo().setName("Ann Lee");

        IEmailTransaction email = License.newEmailTransaction(product, serial, false, "call me", "ann@example.com");

        assertEquals(product.getSupportEmailAddress(), email.getAddress());
        assertEquals("Activation request for " + product.getName() + " " + serial.getText(), email.getSubject());
        String body = email.getBody();
        // \\R splits on any line break, so the check does not depend on the platform separator.
        String[] lines = body.split("\\R");
        assertEquals("9VTT4RTPGKSJTFXEMC7988K6=" + serial.getText(), lines[0]);
        assertEquals("6V6T1RNP3MGJYGKDBC=" + BUNDLE_ID, lines[1]);
        assertTrue(body.contains("\nname=Ann Lee\n") && body.contains("\nphone=\n"), body);
        // The line carries the first local machine code, Base32-encoded the way the body writes
        // it.
        assertTrue(body.contains("\nZUCSNPNPKMYJXE=" + Base32Util.encodeKeepingOthers(Machines.getLocalCodes()[0].getText()) + "\n"), body);
        assertTrue(body.endsWith("\ncall me\n\nann@example.com\n"), body);
        // The clipboard text is the two header lines, a blank line, then the same body.
        assertEquals("To: " + email.getAddress() + "\nSubject: " + email.getSubject() + "\n\n" + body, email.asClipboardText());
        // The mailto form percent-encodes a space as %20, '=' as %3D and a newline as %0A.
        assertTrue(email.asUrlSpec().startsWith("mailto:" + email.getAddress() + "?subject=Activation%20request%20for%20"), email.asUrlSpec());
        assertTrue(email.asUrlSpec().contains("name%3DAnn%20Lee%0A"), email.asUrlSpec());
    }

    @Test
    void onlineActivationFailsWithoutAConnectionAndStoresTheGraceKey() {
        IProduct product = Products.RCP_DEVELOPER;
        IWebTransaction transaction = License.newWebTransaction(product, Products.newSerialNumber(BUNDLE_ID + "-12345-67890"), false, null);

        // Without a connection, process returns false and leaves an error message.
        assertFalse(transaction.process(MONITOR));

        assertNotNull(transaction.getErrorMessage());
        assertFalse(transaction.isInstantActivation());
        // The product still ends up in evaluation, through a grace key under its evaluation id.
        assertTrue(product.isEvaluation());
        assertEquals(product.getEvalId(), product.getActivationKey().getProductId());
    }

    @Test
    void aWebTransactionReadsTheServersAnswer() throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ok", exchange -> answer(exchange, 200, "<message>welcome</message>"));
        server.createContext("/fail", exchange -> answer(exchange, 500, "server trouble"));
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            IWebTransaction ok = License.newWebTransaction(base + "/ok");
            assertTrue(ok.process(MONITOR));
            assertEquals("<message>welcome</message>", ok.getResponse());
            assertNull(ok.getErrorMessage());

            IWebTransaction failed = License.newWebTransaction(base + "/fail");
            assertFalse(failed.process(MONITOR));
            // A 500 answer yields an error message naming the status, and its body is kept as the
            // error response.
            assertTrue(failed.getErrorMessage().contains("HTTP response code: 500"), failed.getErrorMessage());
            assertEquals("server trouble", failed.getErrorResponse());
        } finally {
            // stop(0) closes at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is counted in bytes, not characters, so a non-ASCII body is still framed
        // right.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void encodeAndDecodeRoundTripAnyText() {
        // Covers '=', '&', a space, '/', two- and three-byte UTF-8, a surrogate pair, a literal
        // %41 and a newline.
        String text = "a=b&c d/\u00e9\u20ac\ud83d\ude00%41\n";
        String encoded = License.encode(text);
        assertTrue(encoded.matches("[A-Za-z0-9%]*"), encoded);
        assertEquals(text, License.decode(encoded));
        // An incomplete escape at the end comes back as written instead of failing.
        assertEquals("ab%4", License.decode("ab%4"));
        // a hidden constant is no encoded text and comes back as written
        String hidden = "9USS3QKKMKJJ0GEEKCMAK866H4\ufffd\ufffd\ufffdYY3ZBXSSPSNN3P3MPJYGEE99";
        assertEquals(hidden, License.decode(hidden));
    }
}
