package com.aliyun.datahub.exception;

/**
 * Stand-in for the failure the streaming service gives when a project, topic or connector exists.
 */
public class ResourceExistException extends DatahubClientException {
    public ResourceExistException(String message) {
        super(message);
    }
}
