package com.nordeno.buildmanager.model;

import java.time.LocalDateTime;

/**
 * The state and log of one background run (a build or a license generation). The worker thread
 * writes it while requests read it.
 */
public class BuildStatus {

    public enum State { RUNNING, COMPLETED, FAILED }

    private final String action;
    private final StringBuilder log = new StringBuilder();
    private volatile State state = State.RUNNING;
    private volatile LocalDateTime finishedAt;

    public BuildStatus(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setFinishedAt(LocalDateTime finishedAt) {
        this.finishedAt = finishedAt;
    }

    public synchronized void appendLog(String line) {
        log.append(line).append('\n');
    }

    public synchronized String getLog() {
        return log.toString();
    }
}
