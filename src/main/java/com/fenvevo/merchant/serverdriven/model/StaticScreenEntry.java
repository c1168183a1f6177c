/*
 * Pairs a screen class with a flag saying whether it is a fragment. getActivityClass returns that
 * class in both cases, and toString adds the fragment marker only when the flag is set.
 */
package com.fenvevo.merchant.serverdriven.model;

/** A screen that a directive can open: an activity, or a fragment. */
public class StaticScreenEntry {

    private final Class<?> mScreenClass;
    private final boolean mFragment;

    public StaticScreenEntry(Class<?> screenClass, boolean fragment) {
        mScreenClass = screenClass;
        mFragment = fragment;
    }

    public boolean isFragment() {
        return mFragment;
    }

    public Class<?> getActivityClass() {
        return mScreenClass;
    }

    @Override
    public String toString() {
        return "StaticScreenEntry{" + mScreenClass.getName() + (mFragment ? ", fragment}" : "}");
    }
}
