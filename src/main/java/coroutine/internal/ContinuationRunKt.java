package coroutine.internal;

import a1.i_2;
import a1.j_2;

import d1.d_2;
import d1.g_2;

import f1.h_2;

import l1.p_2;

import m1.u_2;

import t1.l0_2;

import app.collections.A_2;
import app.collections.I_2;

public abstract class ContinuationRunKt {
    public static final void runBlock(p_2 block, Object receiver, d_2 completion) {
        d_2 probed = h_2.a(completion);
        Object value;
        try {
            g_2 context = completion.a();
            Object oldState = I_2.c(context, null);
            try {
                value = ((p_2) u_2.a(block, 2)).j(receiver, probed);
            }
            finally {
                I_2.a(context, oldState);
            }
        }
        catch (Throwable e) {
            i_2.a_2 companion = i_2.e;
            probed.q(i_2.a(j_2.a(e)));
            return;
        }
        if (value != e1.b_2.c()) {
            probed.q(i_2.a(value));
        }
    }

    public static final Object runUndispatched(A_2 scope, Object receiver, p_2 block) {
        Object result;
        Object value;
        resolve: {
            try {
                value = ((p_2) u_2.a(block, 2)).j(receiver, scope);
            }
            catch (Throwable e) {
                value = new t1.u_2(e, false, 2, null);
            }
            if (value != e1.b_2.c()) {
                final Object state = scope.k0(value);
                if (state == l0_2.b) {
                    return e1.b_2.c();
                }
                if (state instanceof t1.u_2) {
                    throw sneakyThrow(((t1.u_2) state).a);
                }
                result = l0_2.h(state);
                break resolve;
            }
            result = e1.b_2.c();
        }
        return result;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
