package com.aliyun.datahub.exception;

/**
 * Stand-in for the streaming service's admin client failure.
 */
public class DatahubClientException extends RuntimeException {
    public DatahubClientException(String message) {
        super(message);
    }
}
