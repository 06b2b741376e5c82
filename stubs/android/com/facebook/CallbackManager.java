// Stand-in for the Facebook SDK's CallbackManager (com.facebook, a sign-in and ad service).
// The host hands it its onActivityResult; it passes the answer to the callback registered for that request code.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    /**
     * @return true when a callback was registered for requestCode and has been given the result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
