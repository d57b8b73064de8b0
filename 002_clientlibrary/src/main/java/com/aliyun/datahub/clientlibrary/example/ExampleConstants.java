package com.aliyun.datahub.clientlibrary.example;

/**
 * Connection and subscription settings shared by every example; replace the placeholder values
 * before running.
 */
public class ExampleConstants {
	public static final String ENDPOINT = "http://datahub.example";
	public static final String PROJECT_NAME = "proj_tt_migrate";
	public static final String TOPIC_NAME = "demo_blob_01";
	public static final String ACCESS_ID = "<your-access-id>";
	public static final String ACCESS_KEY = "<your-access-key>";
	public static final String SUB_ACCESS_KEY = "<your-sub-access-key>";
	public static final String SUB_ID = "1667888021157HEZXH";
}
