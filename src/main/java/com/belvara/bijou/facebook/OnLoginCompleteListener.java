/*
 * Receives the outcome of a login attempt through three argument-free callbacks.
 */
package com.belvara.bijou.facebook;

public interface OnLoginCompleteListener {
    public void onSuccess();
    public void onCancel();
    public void onError();
}
