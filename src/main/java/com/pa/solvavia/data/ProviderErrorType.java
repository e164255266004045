/*
 * Lists the kinds of playlist loading failure, whose names ActivationManager sends in reports and
 * passes to its listener.
 */
package com.pa.solvavia.data;

public enum ProviderErrorType {
    INVALID_URL,
    HTTP,
    CONNECTION_TIMEOUT,
    CONNECTION,
    PARSE,
    FORMAT,
    EMPTY,
    UNKNOWN_HOST,
    INVALID_URL_ERROR_POLL_QUEUE,
    UNKNOWN
}
