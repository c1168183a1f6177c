/*
 * Carries one server request as immutable fields: the action, the ref of the screen it targets,
 * and string params. getParamsAsBundle copies those params into a fresh Bundle for the screen that
 * opens.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.os.Bundle;

import java.util.Map;

/** What the server asks the app to do, e.g. open a static screen with some params. */
public class Directive {

    public enum Action {
        OPEN_STATIC_SCREEN
    }

    private final Action mAction;
    private final String mScreenRef;
    private final Map<String, String> mParams;

    public Directive(Action action, String screenRef, Map<String, String> params) {
        mAction = action;
        mScreenRef = screenRef;
        mParams = params;
    }

    public Action getAction() {
        return mAction;
    }

    public String getScreenRef() {
        return mScreenRef;
    }

    /**
     * Each param becomes a string extra under its own key. mParams must not be null, and an empty
     * map gives an empty Bundle.
     */
    public Bundle getParamsAsBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            bundle.putString(param.getKey(), param.getValue());
        }
        return bundle;
    }
}
