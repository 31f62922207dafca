/*
 * Holds one mutable HeroPose that starts at the constructor value; setPose replaces it and getPose
 * returns the latest one.
 */
package com.bratevel.app.ui.components;

final class HeroPoseMemory {
    private HeroPose pose;

    public HeroPoseMemory(HeroPose initial) {
        this.pose = initial;
    }

    public final HeroPose getPose() {
        return this.pose;
    }

    public final void setPose(HeroPose pose) {
        this.pose = pose;
    }
}
