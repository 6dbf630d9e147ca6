/*
 * Wraps an outer monitor so a nested task reports through it. Progress, message and state queries
 * are forwarded, while setup, startMonitoring and stopMonitoring do nothing, leaving the outer
 * monitor's lifecycle alone.
 */
package com.zenvavio.actionrequests;

public class NestedProgressMonitor implements ProgressMonitor {

    private ProgressMonitor _delegate;

    public NestedProgressMonitor(ProgressMonitor delegate) {
        _delegate = delegate;
    }

    @Override
    public void setup(Monitorable action) {
        //do nothing
    }

    @Override
    public void startMonitoring() {
        //do nothing
    }

    @Override
    public void setProgressMax(int max) {
        _delegate.setProgressMax(max);
    }

    @Override
    public void updateProgress(int count) {
        _delegate.updateProgress(count);
    }

    @Override
    public void incrementProgress() {
        _delegate.incrementProgress();
    }

    @Override
    public void updateMessage(String text) {
        _delegate.updateMessage(text);
    }

    /**
     * ActionRequest.process() calls stopMonitoring() when it ends; leaving this empty keeps a
     * nested request from stopping the delegate.
     */
    @Override
    public void stopMonitoring() {
        //do nothing
    }

    @Override
    public State getCurrentMonitoringState() {
        return _delegate.getCurrentMonitoringState();
    }

    @Override
    public Monitorable getCurrentMonitorable() {
        return _delegate.getCurrentMonitorable();
    }
}
