/*
 * Starts coroutines through their context's interceptor, so the first step runs on the dispatcher
 * rather than inline. Each entry point resumes the intercepted continuation with Unit as a
 * cancellable resume. If starting fails, the error is sent to the completion and then rethrown to
 * the caller. startCoroutineDefault applies a bit mask to the cancellation handler before
 * delegating.
 */
package coroutine.internal;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStartKt {
    /**
     * Reports the failure to the completion first, then rethrows it, so both the completion and
     * the caller see the error.
     */
    private static final void resumeWithException(Continuation completion, Throwable e) {
        Result.Companion companion = Result.Companion;
        completion.resumeWith(ResultKt.createFailure(e));
        throw sneakyThrow(e);
    }

    /**
     * Resumes an already created continuation with Unit through its interceptor, with no
     * cancellation handler.
     */
    public static final void startIntercepted(Continuation continuation, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        }
        catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            // Creates the coroutine without interception, then wraps it so that the first resume
            // goes through the dispatcher.
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        }
        catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    // Bit 4 of the mask drops the cancellation handler
    public static void startCoroutineDefault(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        // Example: a mask of 4 or 5 starts without the handler, while a mask of 2 keeps it.
        startCoroutine(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write "throw sneakyThrow(e)". The call never returns, because it rethrows the
        // throwable unchecked.
        throw (T) thrown;
    }
}
