package ru.ralvitor.rtcore.exception;

/**
 * A failure that an API call reports to its client as an error code.
 */
public abstract class ApiException extends Exception {
    public ApiException(String description) {
        super(description);
    }

    public ApiException(String description, Throwable throwable) {
        super(description, throwable);
    }

    public ApiException(Throwable t) {
        super(t);
    }

    public abstract int getErrorCode();
}
