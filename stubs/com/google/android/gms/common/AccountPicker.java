// Stand-in for Google Play services' AccountPicker (common): the intent of an account chooser. No
// activity on this device answers it, so callers find it unresolvable.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.ACCOUNT_PICKER";

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        // Only the account types are passed on and every other argument is dropped, while the
        // library's chooser honours them.
        intent.putExtra("account_types", allowableAccountTypes);
        return intent;
    }
}
