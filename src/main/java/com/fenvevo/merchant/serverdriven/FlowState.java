/*
 * Keeps one process-wide map from a screen ref to a static screen entry. A later put under the
 * same ref replaces the earlier entry, and looking up a ref that was never put returns null.
 */
package com.fenvevo.merchant.serverdriven;

import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;

import java.util.HashMap;
import java.util.Map;

/** The static screens that server directives can open, by their ref. */
public class FlowState {

    private static final Map<String, StaticScreenEntry> sStaticScreens = new HashMap<>();

    public static void putStaticScreen(String screenRef, StaticScreenEntry entry) {
        sStaticScreens.put(screenRef, entry);
    }

    public static StaticScreenEntry getStaticScreenForRef(String screenRef) {
        return sStaticScreens.get(screenRef);
    }
}
