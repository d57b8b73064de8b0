/*
 * Deprecated holder for one fixed tt access id string constant.
 */
package com.aliyun.datahub.clientlibrary.internal.tt.common;

@Deprecated
public class Constant {
    public static final String TT_ACCESS_ID = "00000000";
}
