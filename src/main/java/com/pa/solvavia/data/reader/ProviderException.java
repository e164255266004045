/*
 * Carries one playlist load failure: an error category, a text held in the public message field
 * rather than passed to Exception, and an HTTP status that stays -1 unless the constructor taking
 * httpCode sets it.
 */
package com.pa.solvavia.data.reader;

import com.pa.solvavia.data.ProviderErrorType;

import java.io.Serializable;

public class ProviderException extends Exception implements Serializable {
    public ProviderErrorType errorType = ProviderErrorType.UNKNOWN;
    public int httpCode = -1;
    public String message = "";

    public ProviderException(ProviderErrorType errorType, String message) {
        this.errorType = errorType;
        this.message = message;
    }

    public ProviderException(ProviderErrorType errorType, String message, int httpCode) {
        this.errorType = errorType;
        this.httpCode = httpCode;
        this.message = message;
    }

    public ProviderException(Throwable cause, ProviderErrorType errorType, String message) {
        super(cause);
        this.errorType = errorType;
        this.message = message;
    }
}
