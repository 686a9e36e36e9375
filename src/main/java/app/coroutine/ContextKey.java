/*
 * Key that refines a base key: matches accepts either this key or the root base key, and cast
 * narrows an element through the safe-cast function given at construction.
 */
package app.coroutine;

import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public abstract class ContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
  private final Function1<CoroutineContext.Element, E> castFn;
  private final CoroutineContext.Key<?> topKey;


  public final boolean matches(CoroutineContext.Key<?> key) {
    Intrinsics.checkNotNullParameter(key, "key");
    return key == this || this.topKey == key;
  }

  public final E cast(CoroutineContext.Element element) {
    Intrinsics.checkNotNullParameter(element, "element");
    return this.castFn.invoke(element);
  }

  public ContextKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
    Intrinsics.checkNotNullParameter(baseKey, "baseKey");
    Intrinsics.checkNotNullParameter(safeCast, "safeCast");
    this.castFn = (Function1)safeCast;
    // A base that is itself a ContextKey passes on its root, so a key built on one that was built
    // on K still has topKey K.
    this.topKey = baseKey instanceof ContextKey ? ((ContextKey)baseKey).topKey : baseKey;
  }
}
