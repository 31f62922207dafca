/*
 * Maps one zero-argument callback type (a_2) onto four Context actions, so a single class can
 * replace several small lambdas that each capture only a Context. The action is picked by the
 * index given to the constructor.
 */
package com.bratevel.app;

import android.content.Context;

import com.bratevel.app.widget.RumiWidgets;

import v8.a_2;

public final /* synthetic */ class ContextSupplier implements a_2 {
    public final /* synthetic */ int index;
    public final /* synthetic */ Context context;

    public /* synthetic */ ContextSupplier(Context context, int i) {
        this.index = i;
        this.context = context;
    }

    @Override // v8.a_2
    public final Object invoke() {
        // Any index other than 0, 1 or 2, including a negative one, runs the disconnect action.
        switch (this.index) {
            case 0:
                return Graph.currentPhoneLanguage(this.context);
            case 1:
                return RumiWidgets.currentSnapshot(this.context);
            case 2:
                return RumiWidgets.connect(this.context);
            default:
                return RumiWidgets.disconnect(this.context);
        }
    }
}
