// Stand-in for the Facebook SDK's login result (com.facebook.login, a sign-in and ad service).
package com.facebook.login;

public class LoginResult {
}
