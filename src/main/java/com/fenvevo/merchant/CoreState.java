package com.fenvevo.merchant;

import org.greenrobot.eventbus.EventBus;

/** State shared across the merchant SDK's screens. */
public class CoreState {

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
