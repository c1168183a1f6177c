package com.fenvevo.merchant.events;

/** Posted sticky on CoreState.getBus() when the server asks for the verification screen. */
public class StartVerificationEvent {
}
