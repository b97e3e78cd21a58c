/*
 * Pairs a client error type with its message; both are final, set once by the constructor and only
 * read afterwards.
 */
package com.ralderel.sdk.core.observable;

import com.ralderel.sdk.core.errortype.RalderelClientErrorType;

/**
 * Data Holder class that encapsulates data provided on error.
 */
public class ErrorData {
    private final String message;
    private final RalderelClientErrorType errorType;

    /**
     * The arguments come type first, then message, the reverse of the field order.
     */
    public ErrorData(final RalderelClientErrorType errorType, final String message) {

        this.errorType = errorType;
        this.message = message;
    }

    public RalderelClientErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
