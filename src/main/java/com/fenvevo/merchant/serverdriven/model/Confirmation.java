/*
 * Bundles the parts of a confirmation as immutable fields: whether to show it, the notification
 * with its title and message, and the texts for the ok and cancel buttons. The nested Notification
 * holds only title and message, and it is built before the Confirmation that carries it.
 */
package com.fenvevo.merchant.serverdriven.model;

/** What the user is asked before a proposal's directive runs. */
public class Confirmation {

    private final boolean mShow;
    private final Notification mNotification;
    private final String mOkText;
    private final String mCancelText;

    public Confirmation(boolean show, Notification notification, String okText, String cancelText) {
        mShow = show;
        mNotification = notification;
        mOkText = okText;
        mCancelText = cancelText;
    }

    public boolean isShow() {
        return mShow;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public String getOkText() {
        return mOkText;
    }

    public String getCancelText() {
        return mCancelText;
    }

    /**
     * Static nested, so a Notification can be created on its own and then passed to the
     * Confirmation constructor.
     */
    public static class Notification {

        private final String mTitle;
        private final String mMessage;

        public Notification(String title, String message) {
            mTitle = title;
            mMessage = message;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
