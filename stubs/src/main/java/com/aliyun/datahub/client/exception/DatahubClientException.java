package com.aliyun.datahub.client.exception;

/**
 * Stand-in for the streaming service client's failure: a message and, for an answer of the
 * service, its HTTP status (0 where there was none).
 */
public class DatahubClientException extends RuntimeException {
    private final int httpStatus;

    public DatahubClientException(String message) {
        this(message, null);
    }

    public DatahubClientException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = 0;
    }

    public DatahubClientException(DatahubClientException other) {
        super(other.getMessage(), other.getCause());
        this.httpStatus = other.httpStatus;
    }

    public DatahubClientException(int httpStatus, String requestId, String errorCode, String errorDetail,
                                  String errorMessage) {
        super(errorCode == null ? errorMessage : errorCode + ": " + errorMessage);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
