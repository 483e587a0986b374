// Stand-in for Google Play services' Status: every call to the in-process stand-in succeeds, so
// RESULT_SUCCESS is the only status there is.
package com.google.android.gms.common.api;

public final class Status implements Result {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int mStatusCode;

    private Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /** A success carries no message. */
    public String getStatusMessage() {
        return null;
    }
}
