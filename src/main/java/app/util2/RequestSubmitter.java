package app.util2;

import com.teldevio.android.app.api.DeviceApi;

/**
 * Sends a batch of register writes to the hub in one request.
 */
public interface RequestSubmitter {
    /**
     * All writes in the batch travel in one request, unlike DataPointSender's one register per
     * call.
     */
    void submit(DeviceApi.RegisterBatch batch);
}
