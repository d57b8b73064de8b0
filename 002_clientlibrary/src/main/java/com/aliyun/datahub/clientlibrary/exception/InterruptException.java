/*
 * Wraps an InterruptedException and sets the current thread's interrupt flag again, so callers
 * further up still see the interrupt.
 */
package com.aliyun.datahub.clientlibrary.exception;

import com.aliyun.datahub.client.exception.DatahubClientException;

public class InterruptException extends DatahubClientException {
  public InterruptException(InterruptedException exc) {
    super("Interrupt", exc);
    Thread.currentThread().interrupt();
  }
}
