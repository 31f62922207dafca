/*
 * Runs one of many small actions, picked by caseIndex, against a single untyped target, and
 * returns that action's result. Each instance is a no-argument function, so one class can serve as
 * many different callbacks. Every branch first casts target to the type its action needs. Most
 * branches are one step, but case 19 runs a loop that drains pending change notifications under a
 * lock.
 */
package app.task

import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.RemoteAction
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import com.bratevel.app.Graph
import d2.e2_2
import d2.i2_2
import java.io.IOException
import java.util.concurrent.CancellationException

class SwitchTask(
    val caseIndex: Int,
    val target: Any?,
) : () -> Any? {
    /**
     * A target of the wrong type throws ClassCastException at the cast. A caseIndex outside 0 to
     * 28, even a negative one, falls to the else branch.
     */
    override fun invoke(): Any? = when (caseIndex) {
        // o0 gets the looked-up value. p0 is built from that value's four fields, or set to null
        // when the lookup gives null.
        0 -> { target as a1.w1_2; val value = p3.l_2.h(target, a1.j1_2.a) as a1.n_2?; target.o0 = value; target.p0 = if (value != null) a1.l_2(value.a, value.b, value.c, value.d) else null; Unit }
        1 -> androidx.lifecycle.u0_2.g(target as androidx.lifecycle.f1_2)
        // The result is 1.0 when invoke() is at least 1, and 0.3 otherwise, so an input of 0.5
        // gives 0.3.
        2 -> if ((target as a2.g_2).invoke() >= 1.0f) 1.0f else 0.3f
        // The flag a is set before the optional c callback runs. When c is null, nothing is
        // invoked.
        3 -> { target as c.c_2; target.a = true; (target.c as (() -> Any?)?)?.invoke(); Unit }
        4 -> i9.l_2.a((target as i9.i_2).g()) as c1.z0_2
        5 -> { target as c1.v1_2; target.c0 }
        6 -> target
        7 -> Graph.provide(target as Graph)
        // The awaiter is taken and the state checked while the lock on b is held. State at or
        // below ShuttingDown throws with d as the cause. The awaiter is resumed only after the
        // lock is released, and a null awaiter resumes nothing.
        8 -> { target as i2_2; synchronized(target.b) { val awaiter = target.w(); if ((target.t.value as e2_2).compareTo(e2_2.ShuttingDown) <= 0) { throw (CancellationException("Recomposer shutdown; frame clock awaiter will never resume").apply { initCause(target.d) }) }; awaiter }?.let { (it as g9.k_2<Unit>).resumeWith(Result.success(Unit)) }; Unit }
        // An IOException from m is not thrown to the caller. It is passed to b with PROTOCOL_ERROR
        // as both codes.
        9 -> { target as ea.q_2; try { target.l0.m(2, 0, false) } catch (e: IOException) { target.b(ea.b_2.PROTOCOL_ERROR, ea.b_2.PROTOCOL_ERROR, e) }; Unit }
        10 -> { (target as androidx.compose.foundation.lazy.layout.b_2).j?.let { p3.l_2.k(it) }; Unit }
        11 -> target as v2.b_2
        12 -> (target as Array<*>).iterator()
        // A0 receives the opposite of z0.
        13 -> { (target as k1.b_2).let { it.A0.invoke(!it.z0) }; Unit }
        // 9205357640488583168 packs two NaN floats
        14 -> { target as k4.b_2; val size = target.R; if ((size.value as v2.d_2).a == 9205357640488583168L || v2.d_2.c((size.value as v2.d_2).a)) null else target.x.b((size.value as v2.d_2).a) }
        15 -> { target as c1.g1_2; m1.h1_2(target, 0.0f) }
        16 -> (target as m1.m0_2).d()
        // When S is null, u is called with the message and the result is null.
        17 -> { target as m2.a_2; val saver = target.x; val value = target.S; if (value != null) saver.i(target, value) else { a4.i0_2.u("Value should be initialized"); null } }
        // An empty bundle is handed to y to fill. The result is null if y added nothing.
        18 -> { target as m2.j_2; val bundle: Bundle = ia.g_2.q(*arrayOf<Pair<String, Any?>>()); target.y.c(bundle); if (bundle.isEmpty) null else bundle }
        19 -> {
            target as n2.u_2
            do {
                synchronized(target.g) {
                    // The flag c stops a nested call from starting a second pass while this pass
                    // is notifying.
                    if (!target.c) {
                        target.c = true
                        try {
                            val observers = target.f
                            val content = observers.x
                            val size = observers.R
                            for (index in 0 until size) {
                                val observer = content[index] as n2.t_2
                                val changed = observer.g
                                val onChanged = observer.a
                                val elements = changed.b
                                val metadata = changed.a
                                // walk the metadata groups and report every occupied slot, then clear the set
                                val lastIndex = metadata.size - 2
                                if (lastIndex >= 0) {
                                    var groupIndex = 0
                                    while (true) {
                                        var group = metadata[groupIndex]
                                        // A group that fails this mask test is skipped without
                                        // checking its slots one by one.
                                        if (((group.inv() shl 7) and group and -9187201950435737472L) != -9187201950435737472L) {
                                            // Every group has 8 slots except the last, which has
                                            // 7. For example, groupIndex 0 with lastIndex 1 gives
                                            // 8 - 0 = 8, while groupIndex equal to lastIndex gives
                                            // 8 - 1 = 7.
                                            val slotCount = 8 - ((groupIndex - lastIndex).inv() ushr 31)
                                            for (slot in 0 until slotCount) {
                                                if ((group and 0xffL) < 128L) {
                                                    // The element index is groupIndex times 8 plus slot,
                                                    // so group 2, slot 3 reads element 19.
                                                    onChanged.invoke(elements[(groupIndex shl 3) + slot])
                                                }
                                                // Shifting by 8 brings the next slot's byte into the
                                                // low bits.
                                                group = group shr 8
                                            }
                                            if (slotCount != 8) {
                                                break
                                            }
                                        }
                                        if (groupIndex == lastIndex) {
                                            break
                                        }
                                        groupIndex++
                                    }
                                }
                                changed.b()
                            }
                        } finally {
                            // Clearing c in finally keeps an exception from a callback from
                            // blocking every later pass.
                            target.c = false
                        }
                    }
                }
            } while (target.b())
            Unit
        }
        20 -> (target as t1.d_2).y0()
        21 -> { (target as t1.b_2).close(); Unit }
        // From API 34 the send carries an options bundle, and a CanceledException is only logged.
        // Older versions send without options and let that exception propagate.
        22 -> { (target as RemoteAction).actionIntent.let { pi -> if (Build.VERSION.SDK_INT >= 34) { try { pi.send(b4.a_2.f(ActivityOptions.makeBasic()).toBundle()) } catch (e: PendingIntent.CanceledException) { Log.e("TextClassification", "error sending pendingIntent: $pi error: $e") }} else { pi.send(); }}; Unit }
        23 -> { target as r9.d_2; t9.p0_2.d(target, target.j) }
        24 -> { target as s1.f_2; if (target.c0) y5.u_2.o(target) else p1.c_2.b }
        25 -> { target as s5.g_2; target.lifecycle.a(s5.b_2(target, 0)); Unit }
        26 -> (target as v1.j_2).b.getContext().getSystemService("input_method") as InputMethodManager
        27 -> { target as v1.p_2; BaseInputConnection(target.a_3, false) }
        // The field is cleared before m, l and k run in that order, and the result is always true.
        28 -> (target as w1.h_2).let { it.o0_3 = null; p3.l_2.m(it); p3.l_2.l(it); p3.l_2.k(it); true }
        else -> (target as w1.k_2).let { it.n0 = null; p3.l_2.m(it); p3.l_2.l(it); p3.l_2.k(it); true }
    }
}
