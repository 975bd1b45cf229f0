package com.lanrivia.common.core;

/**
 * A machine seen on the local network: its name, a remark and, when known, its hardware address.
 */
public class LicenseRemoteMachine {

	private final String _name;
	private final String _remark;
	private final String _address;

	/**
	 * Without an address, getAddress gives null.
	 */
	public LicenseRemoteMachine(String name, String remark) {
		this(name, remark, null);
	}

	public LicenseRemoteMachine(String name, String remark, String address) {
		_name = name;
		_remark = remark;
		_address = address;
	}

	public String getName() {
		return _name;
	}

	public String getRemark() {
		return _remark;
	}

	public String getAddress() {
		return _address;
	}
}
