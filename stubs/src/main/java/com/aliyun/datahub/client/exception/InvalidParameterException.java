package com.aliyun.datahub.client.exception;

/**
 * Stand-in for the streaming service client's failure on a bad argument.
 */
public class InvalidParameterException extends DatahubClientException {
    public InvalidParameterException(String message) {
        super(message);
    }
}
