/*
 * Calls the coroutine start helper and the context classes from Java. The first test checks that a
 * body that never suspends completes its continuation synchronously with its value. The second
 * checks that EmptyContext and a single ContextElement behave as the identity and as a one-entry
 * context.
 */
package app.coroutine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import org.junit.Test;

public class CoroutineTest {

    /**
     * An anonymous key, so elements can be found only through this one instance.
     */
    static final CoroutineContext.Key<Named> KEY = new CoroutineContext.Key<Named>() {};

    /**
     * A minimal element that does nothing but carry KEY.
     */
    static final class Named extends ContextElement {
        Named() {
            super(KEY);
        }
    }

    @Test
    public void startedCoroutineRunsToItsEnd() {
        final List<Object> done = new ArrayList<>();
        // The body returns its value directly and never suspends.
        Function2<String, Continuation<? super String>, Object> body = (receiver, continuation) -> receiver + " ran";
        CoroutineStartKt.startCoroutine(body, "block", new Continuation<String>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                done.add(result);
            }
        });
        // resumeWith has already run once, before startCoroutine returned, with the raw value
        // rather than a wrapper.
        assertEquals(1, done.size());
        assertEquals("block ran", done.get(0));
    }

    @Test
    public void emptyContextIsTheIdentity() {
        Named element = new Named();
        assertNull(EmptyContext.INSTANCE.get(KEY));
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.minusKey(KEY));
        // Folding an empty context returns the initial value unchanged.
        assertEquals("start", EmptyContext.INSTANCE.fold("start", (acc, e) -> acc + e));
        // Adding an element to the empty context gives the element itself.
        assertSame(element, EmptyContext.INSTANCE.plus(element));
        // An element is a context of its own: found by its key, gone when its key is removed.
        assertSame(element, element.get(KEY));
        assertNull(element.minusKey(KEY).get(KEY));
        // A fold that ignores the element returns the initial value.
        assertEquals(Unit.INSTANCE, element.fold(Unit.INSTANCE, (acc, e) -> acc));
    }
}
