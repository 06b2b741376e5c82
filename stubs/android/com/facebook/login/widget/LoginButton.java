// Stand-in for the Facebook SDK's login button (com.facebook.login.widget, a sign-in and ad service).
// A click starts the login for result; the answer's result code, handed to the CallbackManager, picks the callback.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LoginButton extends Button {

    /** Action of the intent a click starts; the permissions asked for are in EXTRA_PERMISSIONS. */
    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";

    private static final String TAG = "LoginButton";

    private List<String> readPermissions = Collections.emptyList();
    private List<String> publishPermissions = Collections.emptyList();
    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText() == null || getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        // Read and publish permissions can both be set here and are merged into one request; the
        // Facebook SDK's button throws when one kind is set after the other.
        readPermissions = new ArrayList<>(permissions);
    }

    public void setPublishPermissions(List<String> permissions) {
        publishPermissions = new ArrayList<>(permissions);
    }

    /** The login is then started from this fragment, so its onActivityResult gets the answer. */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * When the manager gets the login's answer: RESULT_OK gives onSuccess, RESULT_CANCELED onCancel,
     * any other code onError.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create()");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            // The LoginResult is empty in this stub, without the access token the
                            // SDK's result carries.
                            callback.onSuccess(new LoginResult());
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("Login failed (result code " + resultCode + ")"));
                        }
                    }
                });
    }

    private Set<String> requestedPermissions() {
        Set<String> permissions = new LinkedHashSet<>(readPermissions);
        permissions.addAll(publishPermissions);
        return permissions;
    }

    /**
     * A click only starts an activity for the ACTION_LOGIN intent and logs when none answers,
     * unlike the Facebook SDK, whose button runs its own login through the Facebook app or a web
     * dialog.
     */
    private void startLogin() {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(requestedPermissions()));
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
                return;
            }
            Activity activity = findActivity(getContext());
            if (activity == null) {
                Log.w(TAG, "no activity to start the login from");
                return;
            }
            activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no login screen on this device", e);
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
