// Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == SUCCESS;
    }

    public int getErrorCode() {
        return mStatusCode;
    }

    /**
     * This stub prints the bare number, whereas Play services' ConnectionResult names the code, as
     * in statusCode=SUCCESS.
     */
    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + mStatusCode + "}";
    }
}
