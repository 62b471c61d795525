package com.melvodor.nakamap.sdk;

import org.json.JSONObject;

import java.util.Map;

/** Server calls that wait for their answer, for code already running off the UI thread. */
public final class SyncApiClient {

    private SyncApiClient() {
    }

    /** The call failed: no answer, an error status or an answer that could not be read. */
    public static class ApiException extends Exception {
        public ApiException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A page of the signed-in user's public groups with their visibility levels. */
    public static ApiResponse.OwnPublicGroups getPublicGroups(Map<String, String> params) throws ApiException {
        Api.Response response;
        try {
            response = Api.send("GET", "/1/me/public_groups", params);
            if (response.status / 100 == 2) {
                return new ApiResponse.OwnPublicGroups(new JSONObject(response.body));
            }
        } catch (Exception e) {
            throw new ApiException(String.valueOf(e), e);
        }
        throw new ApiException(response.status + " " + response.body, null);
    }
}
