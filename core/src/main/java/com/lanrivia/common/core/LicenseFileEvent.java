/*
 * An event that holds only its source, passed to LicenseFileListener.changed.
 */
package com.lanrivia.common.core;

import java.util.EventObject;

public class LicenseFileEvent extends EventObject {

  public LicenseFileEvent(Object source) {
    super(source);
  } // LicenseFileEvent(Object)
} // LicenseFileEvent
