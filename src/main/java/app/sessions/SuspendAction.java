/*
 * Callback shape taking a map, two values and a coroutine continuation.
 */
package app.sessions;

import java.util.Map;

import kotlin.coroutines.Continuation;

public interface SuspendAction {
    Object invoke(Map map, Object first, Object second, Continuation continuation);
}
