/*
 * Deprecated client error whose constructor always hands the base class the value 5002, three
 * nulls and the message.
 */
package com.aliyun.datahub.clientlibrary.exception;

import com.aliyun.datahub.client.exception.DatahubClientException;

/**
 * client exception
 */
@Deprecated
public class ClientException extends DatahubClientException {
    public ClientException(String msg) {
        super(5002, null, null, null, msg);
    }
}
