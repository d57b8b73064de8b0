package com.aliyun.odps.account;

/**
 * Stand-in for the table service's credentials type; the stand-in server checks none.
 */
public interface Account {
}
