package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

class LogContextTest {

	@Test
	void logsTheMessageAndTheException() {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before it is read.
		System.setErr(new PrintStream(captured, true));
		try {
			new LogContext("com.lanrivia.common.core").log(
					new Status(IStatus.ERROR, "com.lanrivia.common.core", "license check failed", new IllegalStateException("no file")));
		} finally {
			// Restored in finally so that a failure does not leave later output going into the
			// buffer.
			System.setErr(err);
		}
		String text = captured.toString();
		assertTrue(text.startsWith("license check failed"), text);
		assertTrue(text.contains("java.lang.IllegalStateException: no file"), text);
		// An empty plug-in id is refused.
		assertThrows(IllegalArgumentException.class, () -> new LogContext(""));
	}
}
