/*
 * Applies one of three IntroKt updates to an x_2 argument using the captured LaunchFrame: case 0
 * for the astronaut transform and case 1 for the title opacity.
 */
package com.bratevel.app.ui.components;

import w2.x_2;

public final class IntroUnaryLambda implements v8.l_2 {
    public final int caseId;
    public final LaunchFrame frame;

    @Override
    public final Object invoke(Object value) {
        int caseId = this.caseId;
        LaunchFrame launchFrame = this.frame;
        switch (caseId) {
            case 0:
                return IntroKt.applyAstronautTransform(launchFrame, (x_2) value);
            case 1:
                return IntroKt.applyTitleOpacity(launchFrame, (x_2) value);
            // Any caseId other than 0 and 1, negatives included, selects applySceneOpacity.
            default:
                return IntroKt.applySceneOpacity(launchFrame, (x_2) value);
        }
    }

    public IntroUnaryLambda(LaunchFrame launchFrame, int caseId) {
        this.caseId = caseId;
        this.frame = launchFrame;
    }
}
