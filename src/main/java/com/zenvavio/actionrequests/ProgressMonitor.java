/*
 * Sink for progress that process() receives; ActionRequest forwards progress and message calls
 * here, then calls stopMonitoring() when process() ends.
 */
package com.zenvavio.actionrequests;

public interface ProgressMonitor {

    int MONITORING_INTERVAL = 250;

    enum State {
        DORMANT, PENDING, MONITORING, STOPPED
    }

    void setup(Monitorable monitorable);

    void startMonitoring();

    void setProgressMax(int max);

    void updateProgress(int count);

    void incrementProgress();

    void updateMessage(String text);

    void stopMonitoring();

    State getCurrentMonitoringState();

    Monitorable getCurrentMonitorable();
}
