/*
 * Gson model of a 403 error body from the Google API, read to learn why a request was refused.
 */
package com.zenvatix.vkkast.youtube.api.errors;

import java.util.List;

/**
 * Body of a Google API 403 reply: {"code":403,"errors":[{"domain":..,"message":..,"reason":..}],"message":..}
 */
public class YTForbiddenError {

    private int code;
    private String message;
    private List<ErrorItem> errors;

    /**
     * Reason of the first error, or "" when the reply lists none.
     */
    public String getReason() {
        // A null list, an empty list and a first item without a reason all give "", so callers can
        // compare the result without a null check.
        if (errors == null || errors.isEmpty() || errors.get(0).reason == null) {
            return "";
        }
        return errors.get(0).reason;
    }

    public static class ErrorItem {
        String domain;
        String message;
        String reason;
    }
}
