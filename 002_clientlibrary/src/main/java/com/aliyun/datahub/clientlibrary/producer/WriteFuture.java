package com.aliyun.datahub.clientlibrary.producer;

import java.util.concurrent.CompletableFuture;

/**
 * Completes when the batch holding the records of one sendAsync call has been written, or has
 * failed.
 */
public class WriteFuture extends CompletableFuture<WriteResult> {
}
