/*
 * Wraps Facebook login: the constructor initializes the SDK and creates the CallbackManager that
 * the host feeds results into, and LoginBuilder configures a given LoginButton step by step. Each
 * builder method changes the button it was given at once and returns the builder for chaining, so
 * the order of calls is the order the settings are applied. build hands back that same button
 * instance rather than creating one. Login outcomes arrive through the OnLoginCompleteListener
 * registered with withCallback.
 */
package com.belvara.bijou.facebook;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * The host must forward onActivityResult to this object's CallbackManager, or registered login
 * callbacks never fire; LoginBuilder.withCallback is given that same manager.
 */
public class FacebookAuth{

    public CallbackManager callbackManager;
    LoginButton loginButton;

    public FacebookAuth(Context context) {
        // The SDK is initialized here, before the callback manager is created and before any
        // button is configured.
        FacebookSdk.sdkInitialize(context);
        callbackManager = CallbackManager.Factory.create();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static class LoginBuilder {
        LoginButton loginButton;

        public LoginBuilder(LoginButton loginButton) {
            this.loginButton = loginButton;
        }

        public LoginBuilder withReadPermissions(ReadPermission permissions) {
            // Passes the permission object's own backing list, not a copy.
            loginButton.setReadPermissions(permissions.getPermissions());
            return this;
        }

        public LoginBuilder withPublishPermissions(PublishPermission permissions) {
            loginButton.setPublishPermissions(permissions.getPermissions());
            return this;
        }

        public LoginBuilder withFragment(Fragment f) {
            loginButton.setFragment(f);
            return this;
        }

        public LoginBuilder withCallback(CallbackManager callbackManager, final OnLoginCompleteListener onLoginCompleteListener) {
            // Adapts the SDK callback to the listener; the LoginResult and the FacebookException
            // are discarded, so the listener learns only which of the three outcomes happened.
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    onLoginCompleteListener.onSuccess();
                }

                @Override
                public void onCancel() {
                    onLoginCompleteListener.onCancel();
                }

                @Override
                public void onError(FacebookException e) {
                    onLoginCompleteListener.onError();
                }
            });
            return this;
        }

        /**
         * Returns the same button passed to the constructor, now carrying every setting applied so
         * far.
         */
        public LoginButton build() {
            return loginButton;
        }
    }
}
