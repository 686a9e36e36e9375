package app.coroutine;

import app.kt.Intrinsics;
import app.kt.base.Result;
import app.kt.base.Unit;
import app.kt.functions.Function2;
import app.kt.intrinsics.IntrinsicsKt;

public final class CoroutineStartKt {
  public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> $this$startCoroutine, R receiver, Continuation<? super T> completion) {
    Intrinsics.checkNotNullParameter($this$startCoroutine, "<this>");
    Intrinsics.checkNotNullParameter(completion, "completion");
    // Builds the coroutine without an interceptor, wraps it with the context's interceptor, then
    // resumes it with Unit so it runs until it first suspends.
    IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutine, receiver, completion)).resumeWith(Result.constructorImpl(Unit.INSTANCE));
  }
}
