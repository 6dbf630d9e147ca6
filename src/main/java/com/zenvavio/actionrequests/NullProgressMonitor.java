/*
 * Monitor that discards every update, so a request can run with no display. It always reports
 * DORMANT and no current monitorable.
 */
package com.zenvavio.actionrequests;

public class NullProgressMonitor implements ProgressMonitor {

    @Override
    public void setup(@SuppressWarnings("unused") Monitorable action) {
    }

    @Override
    public void startMonitoring() {
    }

    @Override
    public synchronized void setProgressMax(@SuppressWarnings("unused") int max) {
    }

    @Override
    public synchronized void updateProgress(@SuppressWarnings("unused") int count) {
    }

    @Override
    public synchronized void incrementProgress() {
    }

    @Override
    public synchronized void updateMessage(@SuppressWarnings("unused") String text) {
    }

    /**
     * process() calls stopMonitoring() at its end, so this no-op is enough for a request to
     * finish.
     */
    @Override
    public synchronized void stopMonitoring() {
    }

    @Override
    public State getCurrentMonitoringState() {
        return ProgressMonitor.State.DORMANT;
    }

    @Override
    public Monitorable getCurrentMonitorable() {
        return null;
    }

}
