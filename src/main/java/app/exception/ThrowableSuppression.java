/*
 * Adds a suppressed exception to a throwable by calling Throwable.addSuppressed through
 * reflection, doing nothing if no such method is found. The Method objects are looked up once,
 * when the nested holder class is first used. Any error, including a failed null check or a
 * failure inside the invoked method, is rethrown unchecked through sneakyThrow. createStrategy
 * returns a new random generator.
 */
package app.exception;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class ThrowableSuppression {

  public void addSuppressed(Throwable cause, Throwable exception) {
    try {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      // Reading this field first triggers the holder's static lookup, which runs once per class
      // loader.
      Method addSuppressed = MethodCache.addSuppressedMethod;
      if (addSuppressed != null) {
        addSuppressed.invoke(cause, exception);
      }
    } catch (Throwable thrown) {
      // The call to sneakyThrow throws itself; the throw keyword only tells the compiler this path
      // ends.
      throw sneakyThrow(thrown);
    }
  }

  public Random createStrategy() {
    return new FallbackThreadLocalRandom();
  }

  // Rethrows any throwable without having to declare it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final class MethodCache {
    public static final MethodCache INSTANCE = new MethodCache();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      Method[] throwableMethods = Throwable.class.getMethods();
      Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
      Method add = null;
      int len = throwableMethods.length;
      for (int i = 0; i < len; i++) {
        Method it = throwableMethods[i];
        if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
          Class<?>[] parameterTypes = it.getParameterTypes();
          Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
          // Matches only the overload whose single parameter is Throwable.
          if (Intrinsics.areEqual(ArraysKt.single(parameterTypes), Throwable.class)) {
            add = it;
            break;
          } else {
            continue;
          }
        }
      }
      addSuppressedMethod = add;
      Method get = null;
      int len_1 = throwableMethods.length;
      for (int i_1 = 0; i_1 < len_1; i_1++) {
        Method it_1 = throwableMethods[i_1];
        if (Intrinsics.areEqual(it_1.getName(), "getSuppressed")) {
          get = it_1;
          break;
        }
      }
      // Null if Throwable has no public getSuppressed method.
      getSuppressedMethod = get;
    }
  }
}
