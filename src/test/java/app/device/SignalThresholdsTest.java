package app.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignalThresholdsTest {

    @Test
    public void levelFallsIntoTheFirstBucketItReaches() {
        // A level lands in the first bucket whose threshold it reaches: 20 reaches bucket 1, and
        // 19 falls to 2.
        assertEquals(1, SignalThresholds.bucketOf(20));
        assertEquals(2, SignalThresholds.bucketOf(19));
        assertEquals(5, SignalThresholds.bucketOf(1));
        assertEquals(6, SignalThresholds.bucketOf(0));
        assertEquals(3, SignalThresholds.bucketOf(-1));
    }

    @Test
    public void bucketOutsideOneToSixIsClamped() {
        // Bucket 0 reads as 1 (threshold 20) and bucket 7 as 6 (threshold 0).
        assertEquals(20, SignalThresholds.thresholdOf(0));
        assertEquals(10, SignalThresholds.thresholdOf(3));
        assertEquals(0, SignalThresholds.thresholdOf(7));
    }
}
