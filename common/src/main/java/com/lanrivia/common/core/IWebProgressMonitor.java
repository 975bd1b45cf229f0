/*
 * Progress callback for web transactions: begin with a total amount of work, report increments,
 * poll for cancellation, then finish with done.
 */
package com.lanrivia.common.core;

public interface IWebProgressMonitor
{
    void beginTask(String taskName, int totalWork);
    void worked(int work);
    boolean isCanceled();
    void done();
}
