package com.lanrivia.common.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of an Eclipse installation, with the build id from its about.mappings when known.
 */
public class EclipseVersion {

	/**
	 * Prints as "0.0.0", since its build id is null.
	 */
	public static final EclipseVersion UNKNOWN = new EclipseVersion(0, 0, 0, null);

	// about.mappings holds the build id under key 0.
	private static final String BUILD_ID_KEY = "0"; //$NON-NLS-1$

	private final int _major;
	private final int _minor;
	private final int _service;
	private final String _buildId;

	public EclipseVersion(int major, int minor, int service, String buildId) {
		_major = major;
		_minor = minor;
		_service = service;
		_buildId = buildId;
	}

	/**
	 * @return the build id of an about.mappings stream, or null when it has none
	 */
	public static String readBuildId(InputStream stream) throws IOException {
		Properties mappings = new Properties();
		// Properties.load leaves the stream open, so the caller closes it. A line "0=" gives ""
		// rather than null.
		mappings.load(stream);
		return mappings.getProperty(BUILD_ID_KEY);
	}

	/**
	 * For example "3.1.2" or "3.1.2 (M20060921-0945)".
	 */
	public String toString() {
		String text = _major + "." + _minor + "." + _service; //$NON-NLS-1$ //$NON-NLS-2$
		return _buildId == null ? text : text + " (" + _buildId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
