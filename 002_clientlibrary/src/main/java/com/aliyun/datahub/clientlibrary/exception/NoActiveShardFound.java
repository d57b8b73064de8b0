/*
 * Client exception carrying only a message, as its own type so callers can catch it apart.
 */
package com.aliyun.datahub.clientlibrary.exception;

import com.aliyun.datahub.client.exception.DatahubClientException;

public class NoActiveShardFound extends DatahubClientException {
  public NoActiveShardFound(String msg) {
    super(msg);
  }
}
