/*
 * Holds a plug-in identifier that must be non-empty, and writes a status's message and exception
 * stack trace to standard error; the identifier is not used when logging.
 */
package com.lanrivia.common.core;

import org.eclipse.core.runtime.IStatus;

/**
 * LogContext is a simple object that handles logging.
 */
public class LogContext {
  private final String _pluginId;

  public LogContext(String pluginId) {
    if (pluginId == null || pluginId.length() == 0)
      throw new IllegalArgumentException("invalid plugin identifier");
    _pluginId = pluginId;
  }

  public String getPluginId() {
    return _pluginId;
  }

  /**
   * The message and the stack trace are printed independently, so either may appear alone.
   */
  public void log(IStatus status) {
    if (status == null)
      return;
    String message = status.getMessage();
      if (message != null) {
        System.err.println(message);
      }
    Throwable exception = status.getException();
      if (exception != null) {
        exception.printStackTrace();
      }
  }

}
