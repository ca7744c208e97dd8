package com.selrelio.zkreader;

import unnamed.SessionHolder;

/**
 * Pauses the background services (LiveService, MonitorService) while the
 * UI uses the shared reader session, and resumes them afterwards.
 */
public final class ServiceUiBridge implements ScannerGate.ScannerCallback {

    @Override
    public void pause(long retryDelaySeconds) {
        // Release any stale session before the UI opens the reader.
        SessionHolder.releaseSession();
        LiveService.pauseForUi(Math.min(retryDelaySeconds, 700));
    }

    @Override
    public void close() {
        SessionHolder.releaseSession();
        LiveService.resumeAfterUi();
    }

    @Override
    public void start() {
        MonitorService.pauseForUi();
    }

    @Override
    public void stop() {
        MonitorService.resumeAfterUi();
    }

    @Override
    public boolean isBusy() {
        return SessionHolder.hasSession();
    }
}
