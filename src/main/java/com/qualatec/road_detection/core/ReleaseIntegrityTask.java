/*
 * Runnable that, when run, calls ReleaseIntegrityGuard.terminate with no arguments.
 */
package com.qualatec.road_detection.core;

public final class ReleaseIntegrityTask implements Runnable {

    @Override
    public void run() {
        ReleaseIntegrityGuard.terminate();
    }
}
