/*
 * Captures an id, the model and a subject object, so a check or a completion step can run later
 * with the values seen when it was created.
 */
package com.bratevel.app.ui;

import com.bratevel.app.data.NativeTarget;
import com.bratevel.app.data.PendingLogin;

public final class AppViewModelPredicate implements v8.a_2 {
    public final int selector;
    public final long id;
    public final AppViewModel model;
    public final Object subject;

    public AppViewModelPredicate(long id, AppViewModel model, Object subject, int selector) {
        this.selector = selector;
        this.id = id;
        this.model = model;
        this.subject = subject;
    }

    @Override
    public final Object invoke() {
        // Selector 0 treats subject as a NativeTarget and checks whether the session target is
        // still current for this id. Every other selector treats it as a PendingLogin and
        // completes that login.
        switch (selector) {
            case 0: {
                return AppViewModel$syncSignedInAccount$1.isSessionTargetCurrent(this.id, this.model, (NativeTarget) this.subject);
            }
        }
        return AppViewModel.completePendingLogin2(this.id, this.model, (PendingLogin) this.subject);
    }
}
