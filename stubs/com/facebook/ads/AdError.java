// Stand-in for the Audience Network SDK, which is not available here: no ad network is reached,
// every load reports an error and nothing is shown.
package com.facebook.ads;

public final class AdError {

    static final AdError NETWORK_ERROR = new AdError("Network Error");

    private final String errorMessage;

    AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
