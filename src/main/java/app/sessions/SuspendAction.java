package app.sessions;

import java.util.Map;

import kotlin.coroutines.Continuation;

import m9.p_2;

/**
 * Suspending callback taking a map and two values of the same type; the continuation receives the
 * result when the call suspends.
 */
public interface SuspendAction {
    Object invoke(Map map, p_2 first, p_2 second, Continuation continuation);
}
