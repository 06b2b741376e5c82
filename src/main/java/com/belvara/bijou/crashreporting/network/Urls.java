package com.belvara.bijou.crashreporting.network;

/**
 * This class is only used providing endpoints
 */
public class Urls {

    public static final String SLACK_ENDPOINT = "https://hooks.slack.com/services";

    /**
     * This path is appended to SLACK_ENDPOINT. It must start with "/" to join onto the base URL.
     */
    public static final String SLACK_CRASH_CHANNEL = "/YOUR_SLACK_WEBHOOK_PATH";
}
