/*
 * Runs the shell commands chosen by MachineCodeId.collectCodes, giving their output back to the
 * caller and logging each command with its output or stack trace into a separate buffer.
 * parseCodes then scans that output for hex pairs separated by dashes or colons and builds
 * MachineCodeId objects from them. An override map, present only during withOverride, replaces
 * real execution with fixed text for one command. persist accumulates logged text in a static
 * string across calls and writes all of it to a file in the debug plugin's state location.
 */
package com.lanrivia.common.machinecode;

import com.lanrivia.common.core.IMachineCode;
import com.lanrivia.common.core.Machines;
import com.lanrivia.common.codec.Base32Util;
import com.lanrivia.eclipse.debug.DebugPlugin;
import com.lanrivia.eclipse.debug.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Runs the commands that print machine codes and parses their output into MachineCodeId objects.
 */
public class MachineCodeLoader {

	private static final String cacheFileName = Base32Util.decodeKeepingOthers("YVBT7Q2PGKGJGGSCKCMAA8"); //$NON-NLS-1$

	private static String cachedOutput;

	/**
	 * Non-null only inside withOverride; while it is set, runCommand looks commands up here and
	 * starts no process.
	 */
	private static Map overrides = null;

	private MachineCodeLoader() {
		// empty
	}

	static void persist(StringBuffer outputBuffer) {
		if (outputBuffer == null || outputBuffer.length() == 0) {
			return;
		}
		// Each call appends to the text kept from earlier calls, and the file is rewritten with
		// the whole accumulation.
		if (cachedOutput == null) {
			cachedOutput = outputBuffer.toString();
		} else {
			cachedOutput = new StringBuffer(cachedOutput).append(outputBuffer.toString()).toString();
		}
		DebugPlugin plugin = DebugPlugin.getDefault();
		// Without a running plugin the text is kept only in memory, where getCachedOutput can read
		// it.
		if (plugin == null) {
			return;
		}
		File f = plugin.getStateLocation().append(cacheFileName).toFile();
		FileWriter fout = null;
		try {
			fout = new FileWriter(f);
			fout.write(cachedOutput);
		} catch (IOException e) {
			Logger.log(e);
		} finally {
			try {
				if (fout != null) fout.close();
			} catch (IOException e) {
				Logger.log(e);
			}
		}
	}

	public static String getCachedOutput() {
		return cachedOutput;
	}

	static boolean runCommand(final String command, final StringBuffer outputBuffer, final StringBuffer outputCollector) {
		if (overrides != null) {
			final String override = (String)overrides.get(command);
			// A command absent from the map counts as failed, so collectCodes moves on to its next
			// step.
			if (override == null) {
				return false;
			}
			outputBuffer.append(override);
			outputCollector.append(override);
			return true;
		}
		// The header is a blank line, the command and another blank line, which separates the
		// output of successive commands in the log.
		outputBuffer.append(Base32Util.LINE_SEPARATOR);
		outputBuffer.append(command);
		outputBuffer.append(Base32Util.LINE_SEPARATOR);
		outputBuffer.append(Base32Util.LINE_SEPARATOR);
		InputStream inputStream = null;
		try {
			final Process p = Runtime.getRuntime().exec(command);
			inputStream = p.getInputStream();
			LineNumberReader in = new LineNumberReader(new InputStreamReader(inputStream));
			final long startTime = System.currentTimeMillis();
			// Polls every 100 ms; after 10 seconds with nothing readable the process is destroyed,
			// and the IOException thrown here is handled by the catch below like any read error.
			while (!in.ready()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
				if (System.currentTimeMillis() - startTime > 10000) {
					p.destroy();
					throw new IOException("Input stream never ready: " + command);
				}
			}
			// Reads to the end of the stream, copying each line plus a separator into both the log
			// and the parse buffer.
			String line = in.readLine();
			while (line != null) {
				outputBuffer.append(line);
				outputBuffer.append(Base32Util.LINE_SEPARATOR);
				outputCollector.append(line);
				outputCollector.append(Base32Util.LINE_SEPARATOR);
				line = in.readLine();
			}
		} catch (IOException ex) {
			// A message containing "not found" after its first character ends the call as a
			// failure with nothing logged; other errors add their stack trace to outputBuffer
			// before failing.
			if (ex.getMessage().indexOf("not found") > 0) {
				return false;
			}
			final StringWriter exceptionBuffer = new StringWriter(1000);
			ex.printStackTrace(new PrintWriter(exceptionBuffer));
			outputBuffer.append(exceptionBuffer.toString());
			outputBuffer.append(Base32Util.LINE_SEPARATOR);
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					// do nothing - cleanup
				}
			}
		}
		// True means the command ran and its stream was read, even if it printed nothing.
		return true;
	}

	public static IMachineCode[] withOverride(final String propertyValue, final String overrideKey, final String overrideValue) {
		try {
			overrides = new HashMap();
			overrides.put(overrideKey, overrideValue);
			// A fresh buffer is passed, so the log of this run is discarded; the finally clears
			// overrides so that later calls run real commands again.
			return MachineCodeId.collectCodes(propertyValue, new StringBuffer());
		} finally {
			overrides = null;
		}
	}

	/**
	 * Uses three states: 0 and 1 expect the two hex digits of a pair, and 2 expects a dash or
	 * colon. Any other character resets the start, and in state 2 it also ends the code. A code of
	 * at least 17 characters, six pairs such as "AA-BB-CC-DD-EE-FF", is kept unless
	 * Machines.ignoreCode rejects it.
	 */
	static IMachineCode[] parseCodes(final String input) {
		final Collection codes = new HashSet();
		int startIndex = 0;
		int endIndex = 0;
		int state = 0;
		while (true) {
			if (endIndex >= input.length()) {
				// At the end of input endIndex is just past the last character, so the length test
				// here is >= 17.
				if (state == 2 && endIndex - startIndex >= 17) {
					MachineCodeId code = new MachineCodeId(input.substring(startIndex, endIndex));
					if (!Machines.ignoreCode(code)) {
						codes.add(code);
					}
				}
				break;
			}
			char ch = input.charAt(endIndex++);
			switch (state) {
				case 0: // expecting the first hex digit of a pair
				case 1: // expecting the second hex digit of a pair
					if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f')) {
						state++;
					} else {
						startIndex = endIndex;
						state = 0;
					}
					break;
				case 2: // a pair is complete, expecting a separator
					if (ch == '-' || ch == ':') {
						// separator: continue with the next pair
						state = 0;
					} else {
						// the code ends here; keep it if it is long enough
						if (endIndex - startIndex > 17) {
							// endIndex - 1 drops the terminating character, which the > 17 test
							// above counted.
							MachineCodeId code = new MachineCodeId(input.substring(startIndex, endIndex - 1));
							if (!Machines.ignoreCode(code)) {
								codes.add(code);
							}
						}
						startIndex = endIndex;
						state = 0;
					}
					break;
				default:
					startIndex = endIndex;
					state = 0;
					break;
			}
		}
		// The HashSet keeps one entry per equal code, so a code printed twice appears once.
		return (IMachineCode[])codes.toArray(new IMachineCode[codes.size()]);
	}

}
