/*
 * Gives an existing DatahubClientException a distinct type by passing it whole to the base
 * constructor.
 */
package com.aliyun.datahub.clientlibrary.exception;

import com.aliyun.datahub.client.exception.DatahubClientException;

public class InvalidCursorException extends DatahubClientException {
    public InvalidCursorException(DatahubClientException other) {
        super(other);
    }
}
