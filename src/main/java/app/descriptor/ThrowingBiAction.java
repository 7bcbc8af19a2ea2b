/*
 * Callback taking two objects whose work may fail with an IOException.
 */
package app.descriptor;

import java.io.IOException;

public interface ThrowingBiAction {
    void accept(Object first, Object second) throws IOException;
}
