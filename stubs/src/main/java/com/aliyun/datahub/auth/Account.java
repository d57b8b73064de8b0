package com.aliyun.datahub.auth;

/**
 * Stand-in for the streaming service's credentials type; the stand-in server checks none.
 */
public interface Account {
}
