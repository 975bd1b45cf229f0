package com.lanrivia.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The operating system names and command keys are the texts of LicenseHardwareAddress' constants
 * as they stand.
 */
class LicenseHardwareAddressTest {

	private static final String WINDOWS = "EUXT0RNPXM3JXG";
	private static final String LINUX = "Linux";

	@Test
	void parsesLocalAddressesFromCommandOutput() {
		// Colons and dashes are both accepted, lowercase is raised to uppercase, eight-byte
		// addresses are kept, and the loopback line yields nothing.
		String[] addresses = LicenseHardwareAddress.testGetLocalAddresses(LINUX, "7T7TNQTPWMXGMGFEACMAH8768442XX8WSV",
				"eth0  Link encap:Ethernet  HWaddr 00:1a:2b:3c:4d:5e\n"
				+ "wlan0 ether 00-00-11-22-33-44-55-66-77 txqueuelen 1000\n"
				+ "lo    inet 127.0.0.1  mask 255.0.0.0\n");
		// Sorted because the order of the result is not asserted.
		Arrays.sort(addresses);
		assertArrayEquals(new String[] { "00-11-22-33-44-55-66-77", "00-1A-2B-3C-4D-5E" }, addresses);

		assertArrayEquals(new String[] { "AA-BB-CC-DD-EE-FF" }, LicenseHardwareAddress.testGetLocalAddresses(
				WINDOWS, "ZV4TPRZPWMKJMGGE99P847D6B4", "Physical Address. . . : AA-BB-CC-DD-EE-FF"));
		// With a command key that is not known, nothing is parsed, even from valid output.
		assertEquals(0, LicenseHardwareAddress.testGetLocalAddresses(LINUX, "other", "00:1a:2b:3c:4d:5e").length);
	}

	@Test
	void parsesRemoteMachines() {
		LicenseRemoteMachine[] machines = LicenseHardwareAddress.testGetRemoteMachines(LINUX, "7T7TNQTPWMXGCFUEQC77J625",
				"router   00:11:22:33:44:55   ether\nprinter aa-bb-cc-dd-ee-ff\nshort 00:11\n");
		// "short 00:11" is too short to be an address, so only two machines remain.
		assertEquals(2, machines.length);
		assertEquals("router", machines[0].getName());
		assertEquals("00-11-22-33-44-55", machines[0].getAddress());
		assertEquals("AA-BB-CC-DD-EE-FF", machines[1].getAddress());

		machines = LicenseHardwareAddress.testGetRemoteMachines(WINDOWS, "4VTT6RKK4MPJGGZE",
				"\\\\OFFICE      Front desk\r\n\\\\LAB\r\n");
		assertEquals(2, machines.length);
		assertEquals("OFFICE", machines[0].getName());
		assertEquals("Front desk", machines[0].getRemark());
		assertEquals("LAB", machines[1].getName());
		assertNull(machines[1].getAddress());
	}

	@Test
	void looksUpARemoteAddressOnWindowsOnly() {
		String output = "MAC Address = 00-1A-2B-3C-4D-5E\n";
		assertEquals("00-1A-2B-3C-4D-5E",
				LicenseHardwareAddress.testGetRemoteAddress("PC1", WINDOWS, "4VQS6R3P2MEHYGBBPA6955PC1", output));
		// Off Windows the output is not used, so the result is null even when it matches.
		assertNull(LicenseHardwareAddress.testGetRemoteAddress("PC1", LINUX, "4VQS6R3P2MEHYGBBPA6955PC1", output));
	}
}
