package app.util2;

/**
 * Writes one register of the hub; the dialogs hand the chosen value to it.
 */
public interface DataPointSender {
    /**
     * One call writes one register; several writes at once go through RequestSubmitter.
     */
    void sendDataPoint(int vid, String tid, String value);
}
