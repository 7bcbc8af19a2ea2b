/*
 * Declares a contract with two methods that return Play Services Task results.
 */
package callbacks;

import com.google.android.gms.tasks.Task;

public interface PromotionSource {
    Task load(boolean flag);
    Task getCurrent();
}
