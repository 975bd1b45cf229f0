/*
 * Web request run by process under a progress monitor, which returns a success flag; message,
 * response, error texts and server address are exposed alongside.
 */
package com.lanrivia.common.core;

public interface IWebTransaction
{
    boolean process(IWebProgressMonitor monitor);

    String getMessage();
    String getResponse();
    String getErrorMessage();
    String getErrorResponse();

    boolean isInstantActivation();

    String getWebServerAddress();
}
