/*
 * Base for coroutine context elements that keep their key in a field and answer plus, get, fold
 * and minusKey through the standard library's default Element implementations, so a subclass only
 * supplies its key.
 */
package app.coroutine;

import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public abstract class ContextElement implements CoroutineContext.Element {
  /**
   * Returned by getKey; the default get and minusKey match requested keys against it.
   */
  private final CoroutineContext.Key<?> key;

  public ContextElement(CoroutineContext.Key<?> key) {
    Intrinsics.checkNotNullParameter(key, "key");
    this.key = key;
  }

  @Override
  public CoroutineContext plus(CoroutineContext context) {
    return CoroutineContext.Element.DefaultImpls.plus(this, context);
  }

  @Override
  public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
    return CoroutineContext.Element.DefaultImpls.get(this, key);
  }

  @Override
  public CoroutineContext.Key<?> getKey() {
    return this.key;
  }

  @Override
  public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
    return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
  }

  @Override
  public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
    return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
  }
}
