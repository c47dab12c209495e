package com.cyratia.stracks;

import android.content.Context;

import net.AuthRequest;
import net.HttpClient;

/**
 * The account request of the password reset: connect() asks the server for the account's e-mail
 * address, send() has it mail a new password there; login() checks the login form. Refusals are
 * shown on the account screen.
 */
class AccountAuthRequest extends AuthRequest {
    final sTracksAccount account;

    AccountAuthRequest(sTracksAccount account, Context context, HttpClient client, float version) {
        super(context, client, version);
        this.account = account;
        command = "account";
    }

    @Override
    public void onLoginMessage(String message) {
        account.showMessage(message);
    }
}
