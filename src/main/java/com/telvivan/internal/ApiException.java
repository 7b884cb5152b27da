/*
 * Checked exception for API failures. getMessage prefixes "[statusCode=N] " only when statusCode
 * is positive; at its initial -1 the plain message is returned.
 */
package com.telvivan.internal;

final class ApiException extends Exception {

    private int statusCode = -1;

    public ApiException(String string) {
        super(string);
    }

    public String getMessage() {
        if (statusCode > 0) {
            return "[statusCode=" + statusCode + "] " + super.getMessage();
        }
        return super.getMessage();
    }

}
