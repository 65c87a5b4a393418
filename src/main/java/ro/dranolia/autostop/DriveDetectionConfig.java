/*
 * Holds fixed thresholds for DriveDetectionService: the speed, duration, sample count and distance
 * a drive must reach, plus sample pacing, the accuracy cutoff, slow-sample tolerance and the
 * reminder cooldown.
 */
package ro.dranolia.autostop;

final class DriveDetectionConfig {
    static final double SPEED_THRESHOLD_KMH = 20.0;
    static final long MIN_DURATION_MS = 60_000L;
    static final int MIN_SAMPLES = 5;
    static final long SAMPLE_INTERVAL_MS = 10_000L;
    static final float SAMPLE_DISTANCE_METERS = 50f;
    static final float MIN_DISTANCE_METERS = 250f;
    static final float MAX_ACCURACY_METERS = 100f;
    static final int MAX_CONSECUTIVE_LOW_SAMPLES = 1;
    static final long COOLDOWN_MS = 15L * 60_000L;

    private DriveDetectionConfig() {
    }
}
