package coroutine.internal;

import static org.junit.Assert.*;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.internal.ScopeCoroutine;
import org.junit.Test;

public class CoroutineInternalTest {
    /** Captures what resumeWith receives: the value itself, or a Result.Failure. */
    static class Capture implements Continuation<Object> {
        final CoroutineContext context;
        Object result = "not resumed";
        Capture(CoroutineContext context) { this.context = context; }
        Capture() { this(EmptyCoroutineContext.INSTANCE); }
        @Override public CoroutineContext getContext() { return context; }
        @Override public void resumeWith(Object r) { result = r; }
        Throwable failure() { return ((Result.Failure) result).exception; }
    }

    private static final RuntimeException BOOM = new RuntimeException("boom");
    private static final Function2<Object, Object, Object> GREET = (r, c) -> "hi " + r;
    private static final Function2<Object, Object, Object> THROW = (r, c) -> { throw BOOM; };

    @Test public void startCoroutineRunsBlockAndResumesCompletionWithItsValue() {
        Capture completion = new Capture();
        CoroutineStartKt.startCoroutine(GREET, "x", completion, null);
        assertEquals("hi x", completion.result);
    }

    /** On a cancelled job the handler is called, unless bit 4 of the mask drops it. */
    @Test public void startCoroutineDefaultPassesHandlerUnlessMaskHasBit4() {
        assertEquals(1, cancellationsSeen(0));
        assertEquals(0, cancellationsSeen(4));
    }

    private static int cancellationsSeen(int mask) {
        CompletableJob job = JobKt.Job(null);
        job.cancel((CancellationException) null);
        Capture completion = new Capture(Dispatchers.getUnconfined().plus(job));
        int[] calls = {0};
        Function1<Throwable, Unit> handler = e -> { calls[0]++; return Unit.INSTANCE; };
        CoroutineStartKt.startCoroutineDefault(GREET, "x", completion, handler, mask, null);
        assertTrue(completion.failure() instanceof CancellationException);
        return calls[0];
    }

    @Test public void startInterceptedResumesAndReportsAThrowToCompletion() {
        AtomicReference<Object> resumedWith = new AtomicReference<>();
        Continuation<Object> cont = new Capture() {
            @Override public void resumeWith(Object r) { resumedWith.set(r); throw BOOM; }
        };
        Capture completion = new Capture();
        try {
            CoroutineStartKt.startIntercepted(cont, completion);
            fail("expected rethrow");
        } catch (RuntimeException e) {
            assertSame(BOOM, e);
        }
        assertSame(Unit.INSTANCE, resumedWith.get());
        assertSame(BOOM, completion.failure());
    }

    @Test public void runBlockResumesCompletionWithValue() {
        Capture completion = new Capture();
        ContinuationRunKt.runBlock(GREET, "x", completion);
        assertEquals("hi x", completion.result);
    }

    @Test public void runBlockResumesCompletionWithException() {
        Capture completion = new Capture();
        ContinuationRunKt.runBlock(THROW, "x", completion);
        assertSame(BOOM, completion.failure());
    }

    @Test public void runUndispatchedReturnsValue() {
        ScopeCoroutine<Object> scope = new ScopeCoroutine<>(Dispatchers.getUnconfined(), new Capture());
        assertEquals("hi x", ContinuationRunKt.runUndispatched(scope, "x", GREET));
    }

    @Test public void runUndispatchedRethrowsException() {
        ScopeCoroutine<Object> scope = new ScopeCoroutine<>(Dispatchers.getUnconfined(), new Capture());
        try {
            ContinuationRunKt.runUndispatched(scope, "x", THROW);
            fail("expected rethrow");
        } catch (RuntimeException e) {
            assertSame(BOOM, e);
        }
    }
}
