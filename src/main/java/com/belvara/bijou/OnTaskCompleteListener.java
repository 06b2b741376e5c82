package com.belvara.bijou;

import android.os.Bundle;

import com.belvara.bijou.data.model.BijouError;

/**
 * Result of a background task. The bundle may be null, and so may both arguments of onError.
 */
public interface OnTaskCompleteListener {
    void onComplete(Bundle b);

    void onError(BijouError error, String message);
}
