/*
 * Starts a suspend block at once on the calling thread, with no dispatch step. runBlock runs the
 * block inside the completion's thread context and delivers a result that returns at once, or a
 * thrown error, to the completion. runUndispatched runs the block with a scope coroutine as its
 * continuation and finishes that scope straight away when the block does not suspend. In that case
 * it returns the unboxed result, reports suspension, or rethrows the failure.
 */
package coroutine.internal;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class ContinuationRunKt {
    public static final void runBlock(Function2 block, Object receiver, Continuation completion) {
        // The probed continuation is passed to the block and resumed here, so coroutine debug
        // probes can track this start.
        Continuation probed = DebugProbesKt.probeCoroutineCreated(completion);
        Object value;
        try {
            CoroutineContext context = completion.getContext();
            // The previous thread context is restored in the finally block, even if the block
            // throws.
            Object oldState = ThreadContextKt.updateThreadContext(context, null);
            try {
                value = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probed);
            }
            finally {
                ThreadContextKt.restoreThreadContext(context, oldState);
            }
        }
        catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            // A thrown error becomes a failed Result on the completion, not an exception to the
            // caller.
            probed.resumeWith(ResultKt.createFailure(e));
            return;
        }
        // When the block suspends, it resumes the completion itself later, so nothing is sent
        // here.
        if (value != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            probed.resumeWith(value);
        }
    }

    public static final Object runUndispatched(ScopeCoroutine scope, Object receiver, Function2 block) {
        Object result;
        Object value;
        resolve: {
            try {
                value = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, scope);
            }
            catch (Throwable e) {
                // Errors are wrapped so that they go through the same completing path as normal
                // values.
                value = new CompletedExceptionally(e, false);
            }
            if (value != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                final Object state = scope.makeCompletingOnce$kotlinx_coroutines_core(value);
                // The scope still has unfinished children, so the caller is told the call has
                // suspended.
                if (state == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }
                if (state instanceof CompletedExceptionally) {
                    // A scope that ended exceptionally rethrows its cause directly to the caller.
                    throw sneakyThrow(((CompletedExceptionally) state).cause);
                }
                result = JobSupportKt.unboxState(state);
                break resolve;
            }
            result = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        return result;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so a checked throwable passes without a throws
        // clause. Callers write "throw sneakyThrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
