package com.aliyun.datahub.clientlibrary.common;

import com.aliyun.datahub.client.exception.DatahubClientException;

import java.io.IOException;

public class ExceptionChecker {
  /**
   * Throttling and server-side failures may pass on a retry, and so may a request that never got
   * an answer (refused, reset or timed out). A bad argument or a missing resource will not.
   */
  public static boolean isRetryableException(DatahubClientException e) {
    int status = e.getHttpStatus();
    // The 5xx range is 500 to 599. Every other 4xx status, and any other failure with an answer,
    // is final.
    return status == 429 || (status >= 500 && status < 600) || e.getCause() instanceof IOException;
  }
}
