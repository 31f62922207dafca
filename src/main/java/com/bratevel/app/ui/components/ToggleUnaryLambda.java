/*
 * Wraps one v8.a_2 action. caseId 0 passes the action and the Boolean argument to
 * VerticalVpnToggleKt; any other caseId ignores the argument and returns the action's result cast
 * to v2.a_2.
 */
package com.bratevel.app.ui.components;

public final class ToggleUnaryLambda implements v8.l_2 {
    public final int caseId;
    public final v8.a_2 action;

    @Override
    public final Object invoke(Object value) {
        if (this.caseId != 0) {
            return (v2.a_2) this.action.invoke();
        }
        return VerticalVpnToggleKt.VerticalVpnToggle$lambda$14$lambda$13(this.action, ((Boolean) value).booleanValue());
    }

    public ToggleUnaryLambda(v8.a_2 action, int caseId) {
        this.caseId = caseId;
        this.action = action;
    }
}
