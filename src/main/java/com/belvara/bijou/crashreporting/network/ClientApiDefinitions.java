/*
 * Retrofit interface that posts a crash message as JSON to the crash channel path, resolved
 * against the configured endpoint, delivering the reply asynchronously to the given callback.
 */
package com.belvara.bijou.crashreporting.network;

import com.belvara.bijou.crashreporting.network.requests.SlackMessageWrapper;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;

public interface ClientApiDefinitions {

    @POST(Urls.SLACK_CRASH_CHANNEL)
    @Headers({"Content-Type: application/json", "Content-Length: 8190"})
    void sendCrash(@Body SlackMessageWrapper notificationBody, Callback<String> callback);

}
