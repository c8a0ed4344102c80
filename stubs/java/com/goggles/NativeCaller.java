// Stands in for the hidden-call runtime: the real one maps a call index to a method through a hidden table;
// this one resolves no index, so it only keeps what setIndex was given and its calls return null, false, 0 or nothing.
package com.goggles;

public class NativeCaller {
    private int index;
    private boolean hasTarget;
    private Object target;

    public void setIndex(int index) {
        setIndex(index, false, null);
    }

    public void setIndex(int index, boolean hasTarget, Object target) {
        this.index = index;
        this.hasTarget = hasTarget;
        this.target = target;
    }

    public Object objectMethod(Object... args) {
        return null;
    }

    public boolean booleanMethod(Object... args) {
        return false;
    }

    public int intMethod(Object... args) {
        return 0;
    }

    public void voidMethod(Object... args) {
    }
}
