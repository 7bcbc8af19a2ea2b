/*
 * Forwards coroutine exceptions to the thread's uncaught-exception pre-handler, but only on API
 * levels 26 and 27. handleException asks findPreHandler for the reflective getter, calls it with
 * no receiver, and passes the exception with the current thread to the returned handler. The
 * volatile _preHandler field caches the lookup result, whether a Method or null, so the reflection
 * runs on the first call only.
 */
package app.crash;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Passes exceptions to the thread's uncaught exception pre-handler on API levels 26 and 27,
 * looked up reflectively through [findPreHandler].
 */
public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // `this` means not looked up yet; null means unavailable
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        // Registering under CoroutineExceptionHandler.Key is what lets a coroutine context find
        // this element as its exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    private final Method findPreHandler() {
        Object handler = _preHandler;
        // Any value other than the `this` sentinel is a finished lookup, so a cached null is
        // returned as a miss rather than retried.
        if (handler != this) {
            return (Method) handler;
        }
        Method newHandler = null;
        try {
            final Method getter = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // The getter is later invoked with a null receiver, so only a public static method is
            // kept; anything else caches null.
            if (Modifier.isPublic(getter.getModifiers()) && Modifier.isStatic(getter.getModifiers())) {
                newHandler = getter;
            }
        } catch (Throwable ignored) {
        }

        // Two first calls may both run the lookup, but each writes a result of the same kind, and
        // later calls read it without locking.
        _preHandler = newHandler;
        return newHandler;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // The upper bound is exclusive, so API 28 and above skip the lookup entirely.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            final Method handlerGetter = findPreHandler();
            final Object maybeHandler;
            try {
                maybeHandler = handlerGetter != null ? handlerGetter.invoke(null) : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                // The interface declares no checked exception: pass the reflective failure on unchecked.
                throw new UndeclaredThrowableException(e);
            }
            // The instanceof test also covers a null getter or a null return, which leaves no
            // handler to call.
            final Thread.UncaughtExceptionHandler handler = maybeHandler instanceof Thread.UncaughtExceptionHandler
                    ? (Thread.UncaughtExceptionHandler) maybeHandler : null;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
