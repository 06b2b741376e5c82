package com.belvara.bijou.crashreporting.network.requests;

/**
 * Body of a Slack incoming-webhook message. Gson turns it into {"text": "..."}.
 */
public class SlackMessageWrapper {

    private final String text;

    public SlackMessageWrapper(String text) {
        this.text = text;
    }
}
