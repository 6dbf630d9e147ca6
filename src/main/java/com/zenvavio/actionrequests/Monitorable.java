/*
 * What a progress monitor needs to label, cancel and run a task.
 */
package com.zenvavio.actionrequests;

public interface Monitorable {

    String getTitle();

    String getInitialMessage();

    boolean isCancellable();

    void requestCancellation();

    void process(ProgressMonitor monitor);
}
