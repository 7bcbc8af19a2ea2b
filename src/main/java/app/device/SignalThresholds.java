/*
 * Converts a signal level to a bucket 1-6 using descending thresholds, and a bucket back to its
 * lower threshold.
 */
package app.device;

public abstract class SignalThresholds
    {
    private static int[] thresholds = { 20, 15, 10, 5, 1, 0 };


    public static int bucketOf (int level)
        {
        for (int i=0;i<thresholds.length;i++)
            {
            // Level 12 first meets 10 at index 2, giving bucket 3; negative levels reach the
            // fallback, also 3.
            if (level>=thresholds[i]) return (i+1); // 1-6
            }
        return (3);
        }

    public static int thresholdOf (int bucket)
        { // Zwracanie wartości zakresu dla podanego bucketu
        if (bucket>6) return (thresholds[thresholds.length-1]);
        else if (bucket<1) return(thresholds[0]);
        else return(thresholds[bucket-1]);
        }


    public static final String[] rangeKeys = { "tlo", "thi", "rlo", "rhi" };
    public static final String[] locKeys = { "loc_in", "loc_out" };
    }
