package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class LicenseTransactionTest {

	// The redirect tag's text as it stands in LicenseTransaction.
	private static final String REDIRECT_TAG = "RURT6RTP4MEHYGJEPCKA27K6441240BYWWSU7S";

	private HttpServer server;
	private final List<String> posted = new ArrayList<>();

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 takes any free port; url reads the real port back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/first", exchange -> answer(exchange, 200,
				"<" + REDIRECT_TAG + ">" + url("/second") + "</" + REDIRECT_TAG + ">"));
		server.createContext("/second", exchange -> answer(exchange, 200, "status=ok&message=hello%20there"));
		server.createContext("/fail", exchange -> answer(exchange, 500, "server trouble"));
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
		// Each request body is recorded so the test can compare what every path received.
		posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Test
	void postsTheFormFollowsTheRedirectAndReadsTheAnswer() {
		LicenseTransaction transaction = new LicenseTransaction(url("/first"));
		transaction.addFormData("name", "Bob Smith");
		transaction.addFormData("empty", "");
		// These fields are added after the ones already given, so city follows name.
		transaction.setFormData(Map.of("city", "Paris"));
		transaction.addSoftwareInfo();

		assertTrue(transaction.process(new NullProgressMonitor()));

		// The first answer redirects, and the same form is then posted again to /second.
		assertEquals(2, posted.size());
		assertEquals(posted.get(0), posted.get(1));
		assertTrue(posted.get(0).startsWith("name=Bob+Smith&city=Paris&"), posted.get(0));
		// Fields with an empty value are left out.
		assertFalse(posted.get(0).contains("empty"));
		// The answer is form-decoded, so %20 gives a space.
		assertEquals("hello there", transaction.getResponseFormData().get("message"));
		assertEquals("ok", transaction.getResponseFormData().get("status"));
		assertNull(transaction.getErrorMessage());
	}

	@Test
	void aServerErrorSetsTheErrorMessage() {
		LicenseTransaction transaction = new LicenseTransaction(url("/fail"));
		transaction.addFormData("name", "Bob");

		assertFalse(transaction.process(new NullProgressMonitor()));

		// A 500 status fails the transaction; its body is kept as the error response.
		assertTrue(transaction.getErrorMessage().contains("HTTP response code: 500"));
		assertEquals("server trouble", transaction.getErrorResponse());
		assertTrue(transaction.getResponseFormData().isEmpty());
	}

	@Test
	void writesEmailLines() {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		LicenseTransaction.writeEmailFormData(writer, "name", "Bob");
		LicenseTransaction.writeEmailSoftwareInfo(writer);
		writer.flush();

		// Split on any line end, since println writes the platform's separator.
		String[] lines = text.toString().split("\\R");
		assertEquals("name=Bob", lines[0]);
		assertEquals("7U0TMQ4PNMVJWGPERBQAJ856M402F0=" + LicenseInfo.getIDEFullName(), lines[1]);
		assertEquals("7U0TMQ4PNMVJWGPEPBJ9=" + LicenseInfo.getIDENL(), lines[3]);
	}
}
