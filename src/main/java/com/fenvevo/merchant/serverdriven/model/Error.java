package com.fenvevo.merchant.serverdriven.model;

/** A server error; its proposal says how the app may go on. */
public class Error {

    public static class Proposal {

        private final Confirmation mConfirmation;
        private final Directive mDirective;

        public Proposal(Confirmation confirmation, Directive directive) {
            mConfirmation = confirmation;
            mDirective = directive;
        }

        public Confirmation getConfirmation() {
            return mConfirmation;
        }

        public Directive getDirective() {
            return mDirective;
        }
    }
}
