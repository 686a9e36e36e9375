/*
 * Context with no elements, held as one shared instance: adding a context returns that context,
 * lookups give null, folds give back the initial value and removing any key returns the same
 * instance.
 */
package app.coroutine;

import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import java.io.Serializable;

public final class EmptyContext implements CoroutineContext, Serializable {
  public static final EmptyContext INSTANCE = new EmptyContext();

  private EmptyContext() {}

  public CoroutineContext plus(CoroutineContext context) {
    Intrinsics.checkNotNullParameter(context, "context");
    // Returning the argument unchanged makes the empty context an identity for plus.
    return context;
  }

  public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
    Intrinsics.checkNotNullParameter(key, "key");
    return null;
  }

  public int hashCode() {
    // A fixed zero, as the single instance holds no elements.
    return 0;
  }

  public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
    Intrinsics.checkNotNullParameter(operation, "operation");
    return initial;
  }

  public String toString() {
    return "EmptyCoroutineContext";
  }

  public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
    Intrinsics.checkNotNullParameter(key, "key");
    return this;
  }

  // A deserialized copy stands for the one instance.
  private Object readResolve() {
    return INSTANCE;
  }
}
