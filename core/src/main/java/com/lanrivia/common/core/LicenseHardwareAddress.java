/*
 * Finds network hardware addresses by running operating-system commands chosen from the OS name
 * and scanning their text output, and lists nearby machines the same way. The public no-argument
 * entry points read the OS name from a system property, call an OS-specific routine that runs
 * commands through execute, and parse the collected output with a character-state scanner. Each
 * command and its output are also copied into a trace buffer, which logTrace appends to
 * cachedTrace and writes to a file in the license state location. When testCmdMap is set, execute
 * returns canned output instead of starting a process, which is how the test methods drive the
 * parsers.
 */
package com.lanrivia.common.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LicenseHardwareAddress {
	
	
	// High-level methods.
	// --------------------
	
	public static String[] getLocalAddresses() {
		// The result is cached after the first call, and an empty array counts as cached too, so a
		// failed lookup is not retried for the life of the class.
		if (cachedHardwareAddress != null)
			return cachedHardwareAddress;
		
		StringBuffer traceBuf = new StringBuffer(1000);
		// The trace is written out only when no address was found, so successful lookups leave no
		// trace file.
		cachedHardwareAddress = getLocalAddresses(System.getProperty(OS_NAME_KEY), traceBuf);
		if (cachedHardwareAddress.length == 0)
			logTrace(traceBuf);
		return cachedHardwareAddress;
	}
	
	/**
	 * Adds the new trace to everything traced so far and rewrites the whole file with it, so the
	 * file always holds the full accumulated trace rather than just the latest run.
	 */
	private static void logTrace(StringBuffer traceBuf) {
		if (traceBuf == null || traceBuf.length() == 0)
			return;
		if (cachedTrace == null)
			cachedTrace = traceBuf.toString();
		else
			cachedTrace = cachedTrace + traceBuf.toString();
		
		File traceFile = LicenseInfo.getStateLocation().append(TRACE_LOG_NAME).toFile();
		FileWriter fileWriter = null;
		try {
			// FileWriter opened this way replaces the file's contents, which is why the full
			// cachedTrace is written each time.
			fileWriter = new FileWriter(traceFile);
			fileWriter.write(cachedTrace);
		}
		catch (IOException e) {
			ProductLog.logError(e);
		}
		finally {
			try {
				if (fileWriter != null)
					fileWriter.close();
			}
			catch (IOException e) {
				ProductLog.logError(e);
			}
		}
	}
	
	/**
	 * Stays null until logTrace has received a non-empty trace buffer.
	 */
	public static String getTrace() {
		return cachedTrace;
	}
	
	/**
	 * Windows names get IPCONFIG_CMD, with IPCONFIG_NT_CMD as a second try only when the name
	 * equals OS_NAME_WINDOWS_NT exactly; OS/2 and Mac names other than Mac OS X get no addresses;
	 * all other systems get IFCONFIG_CMD and then IFCONFIG2_CMD.
	 */
	public static String[] getLocalAddresses(String osName, StringBuffer traceBuf) {
		String[] addresses = NO_HWADDRS;
		StringBuffer outputBuf = new StringBuffer();

		if (osName.startsWith(OS_NAME_WINDOWS)) {
			if (execute(IPCONFIG_CMD, traceBuf, outputBuf))
				addresses = findMacAddresses(outputBuf.toString());
			if (addresses.length == 0) {
				// Clears the first command's output so the second scan sees only the NT command's
				// text.
				outputBuf.setLength(0);
				if (osName.equals(OS_NAME_WINDOWS_NT))
					if (execute(IPCONFIG_NT_CMD, traceBuf, outputBuf))
						addresses = findMacAddresses(outputBuf.toString());
			}
		} else if (osName.startsWith(OS_NAME_OS2)) {
			// These OS families return NO_HWADDRS without running anything.
			;				// Nothing to do.
		} else if (osName.startsWith(OS_NAME_MAC) && !osName.startsWith(OS_NAME_MAC_OS_X)) {
			;				// Nothing to do.
		} else {
			if (execute(IFCONFIG_CMD, traceBuf, outputBuf))
				addresses = findMacAddresses(outputBuf.toString());
			// The second command runs only when the first produced no usable address.
			if (addresses.length == 0 
					&& execute(IFCONFIG2_CMD, traceBuf, outputBuf))
				addresses = findMacAddresses(outputBuf.toString());
		}
		
		return addresses;
	}
	
	public static LicenseRemoteMachine[] getRemoteMachines() {
		StringBuffer traceBuf = new StringBuffer(1000);
		LicenseRemoteMachine[] remoteMachines = getRemoteMachines(System.getProperty(OS_NAME_KEY), traceBuf);
		// Unlike getLocalAddresses, the trace is logged on every call, whatever the result.
		logTrace(traceBuf);
		return remoteMachines;
	}
	
	private static LicenseRemoteMachine[] getRemoteMachines(String osName, StringBuffer traceBuf) {
		LicenseRemoteMachine[] machines = null;
		StringBuffer outputBuf = new StringBuffer();

		if (osName.startsWith(OS_NAME_WINDOWS)) {
			if (execute(NET_VIEW_CMD, traceBuf, outputBuf))
				machines = findRemoteMachinesNetView(outputBuf.toString());
		} else if (osName.startsWith(OS_NAME_OS2)) {
			;				// Nothing to do.
		} else if (osName.startsWith(OS_NAME_MAC) && !osName.startsWith(OS_NAME_MAC_OS_X)) {
			;				// Nothing to do.
		} else {
			// ARP2_ALL_CMD is tried only when ARP_ALL_CMD fails to run, not when it runs but lists
			// no machines.
			if (execute(ARP_ALL_CMD, traceBuf, outputBuf))
				machines = findRemoteMachinesArp(outputBuf.toString());
			else
				if (execute(ARP2_ALL_CMD, traceBuf, outputBuf))
					machines = findRemoteMachinesArp(outputBuf.toString());
		}
		
		// Callers always get an array, empty when nothing ran or nothing parsed.
		if (machines == null)
			machines = new LicenseRemoteMachine[0];
		return machines;
	}
	
	public static String getRemoteAddress(String remoteMachine) {
		StringBuffer traceBuf = new StringBuffer(1000);
		String remoteAddress = getRemoteAddress(remoteMachine, System.getProperty(OS_NAME_KEY), traceBuf);
		logTrace(traceBuf);
		return remoteAddress;
	}
	
	private static String getRemoteAddress(String remoteMachine, String osName, StringBuffer traceBuf) {
		String[] addresses = NO_HWADDRS;
		StringBuffer outputBuf = new StringBuffer();

		// Only Windows runs NBTSTAT_CMD, with the machine name appended; every other OS returns
		// null.
		if (osName.startsWith(OS_NAME_WINDOWS)) {
			if (execute(NBTSTAT_CMD +remoteMachine, traceBuf, outputBuf))
				addresses = findMacAddresses(outputBuf.toString());
		}
		
		// The addresses come from a HashSet, so when several are found, which one is returned is
		// not defined.
		return addresses.length > 0 ? addresses[0] : null;
	}
	
	
	// Low-level methods.
	// -------------------
	
	private static boolean execute(String commandName, StringBuffer traceBuf, StringBuffer outputBuf) {
		InputStream input = null;
		try {
			// In test mode no process is started, and a command with no canned output reports
			// failure just as a failed launch would.
			if (testCmdMap != null) {
				String testInput = (String)testCmdMap.get(commandName);
				if (testInput == null)
					return false;
				traceBuf.append(testInput);
				outputBuf.append(testInput);
				return true;
			}
			else {
				// Each real command is framed in the trace by line breaks so its output can be
				// told apart from the previous one.
				traceBuf.append(LicenseUtil.LINE_END);
				traceBuf.append(commandName);
				traceBuf.append(LicenseUtil.LINE_END);
				traceBuf.append(LicenseUtil.LINE_END);

				Process p = Runtime.getRuntime().exec(commandName);
				input = p.getInputStream();
				LineNumberReader lnr = new LineNumberReader(new InputStreamReader(input));
				// Polls every 100 ms until the first output is readable; after 10 seconds the
				// process is destroyed and the timeout takes the IOException path below.
				long startTime = System.currentTimeMillis();
				String line;
				// Wait up to 10 seconds for the command to produce output.
				for (;;) {
					if (lnr.ready())
						break;
					try {
						Thread.sleep(100);
					}
					catch(InterruptedException e) {}
					if ((System.currentTimeMillis() - startTime) > 10000) {
						p.destroy();
						throw new IOException("Input stream never ready: " +commandName);
					}
				}
				// Readiness is only awaited for the first output; after that readLine blocks until
				// the process closes its output. Lines are rejoined with LicenseUtil.LINE_END
				// whatever the command used.
				for (line = lnr.readLine(); line != null; line = lnr.readLine()) {
					traceBuf.append(line);
					traceBuf.append(LicenseUtil.LINE_END);
					outputBuf.append(line);
					outputBuf.append(LicenseUtil.LINE_END);
				}
			}
		}
		catch(IOException e) {
			// Failures whose message contains "not found" past its first character leave no stack
			// trace in the trace; every other IOException records one.
			if (e.getMessage().indexOf("not found") > 0)
				;
			else {
				StringWriter writer = new StringWriter(1000);
				e.printStackTrace(new PrintWriter(writer));
				traceBuf.append(writer.toString());
				traceBuf.append(LicenseUtil.LINE_END);
			}
			return false;
		}
		finally {
			try {
				if (input != null)
					input.close();
			}
			catch(IOException ignored) {}
		}
		return true;
	}

	// Collects runs of hex byte pairs separated by '-' or ':'.
	public static String[] findMacAddresses(String s) {
		// A HashSet, so an address printed several times is returned once and the order is not
		// defined.
		Collection result = new HashSet();
		int lastPos = 0, pos = 0;
		// States 0 and 1 count the hex digits of the current pair, state 2 means a pair is
		// complete, and lastPos marks where the current run began.
		int state = 0;
		while (pos < s.length()) {
			char c = s.charAt(pos++);
			switch (state) {
				case 0:
				case 1: {
					if (((c >= '0') && (c <= '9')) || 
						((c >= 'A') && (c <= 'F')) || 
						((c >= 'a') && (c <= 'f'))) {
						state++;
					} else {
						lastPos = pos;
						state = 0;
					}
					break;
				}
				case 2: {
					if ((c == '-') || (c == ':')) {
						state = 0;
						break;
					}
					// A run is kept only when it spans at least six pairs: "00-1A-2B-3C-4D-5E" is
					// 17 characters, so the character ending it leaves pos - lastPos at 18.
					if ((pos - lastPos) > 17) {
						String addr = trimHWAddr(s.substring(lastPos, pos - 1));
						if (!ignoreAddress(addr))
							result.add(addr);
					}
					// A third hex digit in a row also ends the run here, and that digit is not
					// carried into a new run.
					lastPos = pos;
					state = 0;
					break;
				}
				default: {
					lastPos = pos;
					state = 0;
				}
			}
		}
		// At the end of the text no terminating character was read, so the test is >= 17 on the
		// run length itself.
		if ((state == 2) && (pos - lastPos >= 17)) {
			String addr = trimHWAddr(s.substring(lastPos, pos));
			if (!ignoreAddress(addr))
				result.add(addr);
		}
		return (String[])result.toArray(new String[result.size()]);
	}
	
	/**
	 * Turns ':' into '-' and uppercases; only values longer than HWADDR_MAX_LEN are cut down,
	 * first by stripping "00-" groups from the front and "-00" groups from the back, then by
	 * dropping dashes, then by keeping the last HWADDR_MAX_LEN characters.
	 */
	private static String trimHWAddr(String input) {
		String s = input.replace(':', '-').toUpperCase();
		if (s.length() > HWADDR_MAX_LEN) {
			// For example, "00-00-11-22-33-44-55-66-77" has 26 characters, and dropping one
			// leading "00-" brings it to 23, which stops the loops.
			while ((s.length() > HWADDR_MAX_LEN) && s.startsWith("00-"))
				s = s.substring(3);
			while ((s.length() > HWADDR_MAX_LEN) && s.endsWith("-00"))
				s = s.substring(0, s.length() - 3);
			if (s.length() > HWADDR_MAX_LEN) {
				s = LicenseUtil.replace(s, "-", "");
				if (s.length() > HWADDR_MAX_LEN)
					s =	s.substring(s.length() - HWADDR_MAX_LEN, s.length());
			}
		}
		return s;
	}

	// Parses lines of the form "\\NAME   remark".
	private static LicenseRemoteMachine[] findRemoteMachinesNetView(String s) {
		// Lines must start with two backslashes; anything else resets to state 0 and is skipped.
		List remotes = new ArrayList();
		int lastPos = 0, pos = 0;
		int state = 0;
		String name = null;
		String remark = null;
		while (pos < s.length()) {
			char c = s.charAt(pos++);
			switch (state) {
				case 0:
				case 1: {
					if (c == '\\') {
						state++;
					} else {
						lastPos = pos;
						state = 0;
					}
					break;
				}
				case 2: {
					if (Character.isWhitespace(c)) {
						// lastPos still points at the first backslash, so for "\\PC1  Office" the
						// name is substring(2, 5), "PC1".
						name = s.substring(lastPos + 2, pos - 1);
						lastPos = pos;
						if (c == '\r' || c == '\n') {
							remotes.add(new LicenseRemoteMachine(name, ""));
						state = 0;
						} else {
							state = 3;
						}
					}
					break;
				}
				case 3: {
					if (c == '\r' || c == '\n') {
						// The remark is whatever follows the name up to the line break, trimmed,
						// such as "Office"; a last line with no line break after it is not added.
						remark = s.substring(lastPos, pos).trim();
						remotes.add(new LicenseRemoteMachine(name, remark));
						lastPos = pos;
						state = 0;
						break;
					}
					break;
				}
				default: {
					lastPos = pos;
					state = 0;
				}
			}
		}
		return (LicenseRemoteMachine[])remotes.toArray(new LicenseRemoteMachine[remotes.size()]);
	}
	
	// Parses lines starting with a host name followed by a hardware address.
	private static LicenseRemoteMachine[] findRemoteMachinesArp(String s) {
		// The first non-blank token on each line becomes the name, and the rest of the line is
		// searched for an address with the same pair states as findMacAddresses, shifted up by
		// two.
		List remotes = new ArrayList();
		int lastPos = 0, pos = 0;
		int state = 0;
		String name = null;
		String hwAddr = null;
		while (pos < s.length()) {
			char c = s.charAt(pos++);
			switch (state) {
				case 0: {
					if (!Character.isWhitespace(c)) {
						lastPos = pos - 1;
						state = 1;
					}
					break;
				}
				case 1: {
					// A line that ends inside the name is dropped, and the name is left unchanged.
					if (c == '\r' || c == '\n') {
						state = 0;
						break;
					}
					if (Character.isWhitespace(c)) {
						name = s.substring(lastPos, pos - 1);
						lastPos = pos;
						state = 2;
					}
					break;
				}
				case 2:
				case 3:
				{
					if (c == '\r' || c == '\n') {
						state = 0;
						break;
					}
					if ((c >= '0') && (c <= '9') || 
						(c >= 'A') && (c <= 'F') || 
						(c >= 'a') && (c <= 'f')) {
						state++;
					} else {
						lastPos = pos;
						state = 2;
					}
					break;
				}
				case 4: {
					if ((c == '-') || (c == ':')) {
						state = 2;
						break;
					}
					// The same six-pair minimum as findMacAddresses applies; the address is
					// normalized to uppercase with dashes but is not shortened by trimHWAddr.
					if ((pos - lastPos) > 17) {
						hwAddr = s.substring(lastPos, pos - 1).replace(':', '-').toUpperCase();
						if (!ignoreAddress(hwAddr))
							remotes.add(new LicenseRemoteMachine(name, "", hwAddr));
					}
					// Once two hex digits are followed by anything other than '-' or ':', the rest
					// of the line is skipped in state 5, whether or not an address was taken.
					if (c == '\r' || c == '\n')
						state = 0;
					else
						state = 5;
					break;
				}
				case 5: {
					if (c == '\r' || c == '\n') {
						state = 0;
						break;
					}
					break;
				}
				default: {
					lastPos = pos;
					state = 0;
				}
			}
		}
		return (LicenseRemoteMachine[])remotes.toArray(new LicenseRemoteMachine[remotes.size()]);
	}

	/**
	 * Exact string match, so callers must pass the uppercase, dash-separated form that the parsers
	 * produce.
	 */
	public static boolean ignoreAddress(String addr) {
		return IGNORED_MAC_ADDRS.contains(addr);
	}

    
	// Test methods.
	// --------------
	
	public static String[] testGetLocalAddresses(String osName, String testCommand, String testOutput) {
		try {
			// Installs one command-output pair for the duration of the call and clears it in
			// finally, so real commands run again once the test call returns or throws.
			testCmdMap = new HashMap();
			testCmdMap.put(testCommand, testOutput);
			return getLocalAddresses(osName, new StringBuffer());
		}
		finally {
			testCmdMap = null;
		}
	}
	
	public static LicenseRemoteMachine[] testGetRemoteMachines(String osName, String testCommand, String testOutput) {
		try {
			testCmdMap = new HashMap();
			testCmdMap.put(testCommand, testOutput);
			return getRemoteMachines(osName, new StringBuffer());
		}
		finally {
			testCmdMap = null;
		}
	}
	
	public static String testGetRemoteAddress(String remoteMachine, String osName, String testCommand, String testOutput) {
		try {
			testCmdMap = new HashMap();
			testCmdMap.put(testCommand, testOutput);
			return getRemoteAddress(remoteMachine, osName, new StringBuffer());
		}
		finally {
			testCmdMap = null;
		}
	}
	

	// Data members.
	// --------------
	private static final int HWADDR_MAX_LEN = 25;
	/**
	 * A shared empty result, so tests like addresses.length == 0 treat "nothing found" uniformly.
	 */
	private static final String[] NO_HWADDRS = new String[0];
	private static final String OS_NAME_KEY  =		LicenseUtil.decode("5V7T2PYPGKTJGG");
	private static final String OS_NAME_WINDOWS =	LicenseUtil.decode("EUXT0RNPXM3JXG");
	private static final String OS_NAME_WINDOWS_NT =LicenseUtil.decode("EUXT0RNPXM3JXGBBPBT9");
	private static final String OS_NAME_OS2 =		LicenseUtil.decode("6U8S3P4M");
	private static final String OS_NAME_MAC_OS_X =	LicenseUtil.decode("4UPSPRKKYK0HDD1D");
	private static final String OS_NAME_MAC =		LicenseUtil.decode("4UPSPR");
	private static final String IPCONFIG_CMD =		LicenseUtil.decode("ZV4TPRZPWMKJMGGE99P847D6B4");
	private static final String IPCONFIG_NT_CMD =	LicenseUtil.decode("DV2T6RTPYMGJHGGE99P847D6B4");
	private static final String IFCONFIG_CMD =		LicenseUtil.decode("7T7TNQTPWMXGMGFEACMAH8768442XX8WSV");
	private static final String IFCONFIG2_CMD =		LicenseUtil.decode("7T7TNQTPWMXGMGFEACMAH8768442");
	private static final String ARP_ALL_CMD =		LicenseUtil.decode("7T7TNQTPWMXGCFUEQC77J625");
	private static final String ARP2_ALL_CMD =		LicenseUtil.decode("7T9T5R2PZJZJDFJENCP847K6F4ZZAYUX");
	private static final String NET_VIEW_CMD =		LicenseUtil.decode("4VTT6RKK4MPJGGZE");
	private static final String NBTSTAT_CMD =		LicenseUtil.decode("4VQS6R3P2MEHYGBBPA6955");
	/**
	 * Matched against normalized addresses by ignoreAddress; any address in this list is left out
	 * of every result.
	 */
	private static final Collection IGNORED_MAC_ADDRS = 
		Arrays.asList(new String[] {
			LicenseUtil.decode("8T6R1P2M0JVGWEUCPAQ8N6G4H2F0AYBW9U"),
			LicenseUtil.decode("8T6R1P2M0JVGWEUCPAQ8N6G4H2F0AYBWAU"),
			LicenseUtil.decode("8T6R1P2M3JVG4EBCPAQ8N6G4H2F0AYCWAU"),
			LicenseUtil.decode("8T6R1P2M4JVGWEFDPAC9A7G46341AY0XYV"),
			LicenseUtil.decode("8T6R1P2M5JVG5EBCPAT877G4R2Q0AYBW9U"),
			LicenseUtil.decode("8T6R1P2M7JVG3E1CPAW8S6G4H2R0AYEWBU"),
			LicenseUtil.decode("8T6R1P2M7JVGFFCDPAQ8N6G4H2F0AY0XYV"),
			LicenseUtil.decode("8T6R1P7M0JVG1E0CPA99N6G4H2F0AYBW9U"),
			LicenseUtil.decode("8T6R1P7M0JVG1E0CPA99N6G4H2F0AYBWAU"),
			LicenseUtil.decode("8T6R1P7M0JVG1E0CPA99N6G4H2F0AYBWHU"),
			LicenseUtil.decode("8T6R1P7M3JVG0EZCPAQ8N6G4H2F0AYBW9U"),
			LicenseUtil.decode("8T6R1PNN0JVG0EZCPAQ8N6G4H2F0AYBWAU"),
			LicenseUtil.decode("8T6R1PNN0JVG0EZCPAQ8N6G4H2F0AYBWBU"),
			LicenseUtil.decode("8T8R1P2M0JVG0EDDPAU8A7G4N241AYGW9U"),
			LicenseUtil.decode("CTAR1P6M5JVG1EXCPAV8S6G4N2H0AYBW9U"),
			LicenseUtil.decode("CTAR1P6M5JVG1EXCPAV8S6G4H2F0AYBW9U"),
			LicenseUtil.decode("CTAR1P6M5JVG1EXCPAV8S6G4H2F0AYBWAU"),
			LicenseUtil.decode("CTAR1P6M5JVG1EXCPAV8S6G4R2P0AYJWGU"),
			LicenseUtil.decode("CTAR1P6MNKVG0EZCPAQ8N6G4H2F0AYBWBU"),
			LicenseUtil.decode("XUVS1PRNPKVGJFGDPAQ8N6G4H2F0AYBW9U"),
			LicenseUtil.decode("8T6R1P2M0JVGWEUCPAQ8N6G4H2F0AYBW9U4S5Q3NYKZHXF"),
			LicenseUtil.decode("XUVS1PRNPKVGJFGDPAC9A7G46341AY0XYV4SURSPYKNJKG")
		});
	private static final String TRACE_LOG_NAME = LicenseUtil.decode("YVBT7Q2PGKGJGGSCKCMAA8");
	
	// Cache values.
	private static String[] cachedHardwareAddress;
	/**
	 * Grows with every non-empty trace that logTrace receives and is never cleared.
	 */
	private static String cachedTrace;
	
	// For unit tests.
	private static Map testCmdMap = null;
	
	/**
	 * Only static members are used, so instances are never needed.
	 */
	private LicenseHardwareAddress() {}
	
}
