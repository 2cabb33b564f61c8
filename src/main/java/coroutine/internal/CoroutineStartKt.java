package coroutine.internal;

import a1.i_2;
import a1.j_2;
import a1.n_2;

import d1.d_2;

import l1.l_2;
import l1.p_2;

public abstract class CoroutineStartKt {
    private static final void resumeWithException(d_2 completion, Throwable e) {
        i_2.a_2 companion = i_2.e;
        completion.q(i_2.a(j_2.a(e)));
        throw sneakyThrow(e);
    }

    public static final void startIntercepted(d_2 continuation, d_2 completion) {
        try {
            d_2 intercepted = e1.b_2.b(continuation);
            i_2.a_2 companion = i_2.e;
            y1.j_2.c(intercepted, i_2.a(n_2.a), null, 2, null);
        }
        catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    public static final void startCoroutine(p_2 block, Object receiver, d_2 completion, l_2 onCancellation) {
        try {
            d_2 intercepted = e1.b_2.b(e1.b_2.a(block, receiver, completion));
            i_2.a_2 companion = i_2.e;
            y1.j_2.b(intercepted, i_2.a(n_2.a), onCancellation);
        }
        catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    // Bit 4 of the mask drops the cancellation handler
    public static void startCoroutineDefault(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object marker) {
        startCoroutine(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
