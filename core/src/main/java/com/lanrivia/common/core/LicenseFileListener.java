/*
 * A callback that receives a LicenseFileEvent through its single changed method.
 */
package com.lanrivia.common.core;

public interface LicenseFileListener {

  void changed(LicenseFileEvent event);

} // LicenseFileListener
