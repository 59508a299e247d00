/*
 * Collects email addresses from two device sources: the rows of a contacts email cursor, and the
 * names of accounts of the "com.google" type. Both methods return lists in the order found, and an
 * empty list when nothing matches.
 */
package com.elnerix.askapp.dataprovider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Class to fetch emails from the phone
 *
 */

public class ContactsProvider {

    /**
     * A null or empty cursor gives an empty list. Otherwise each row adds its email data column,
     * and the cursor is left after the last row.
     */
    public static List<String> getEmailIds(Cursor cursor) {

        List<String> emailIds = new ArrayList<String>();

        if ( cursor != null && cursor.moveToFirst() ) {
                do {
                   emailIds.add(cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1)));
                } while (cursor.moveToNext());
            }

        return emailIds;
    }

    public static List<String> readAccounts(Context mContext) throws Exception{

        List<String> listAccounts = new ArrayList<String>();

        Pattern gmailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        for (Account account : accounts) {
            // Only names shaped like an email address are kept, and each appears once even if
            // several accounts share it.
            if (gmailPattern.matcher(account.name).matches()) {
                if(!listAccounts.contains(account.name))
                listAccounts.add(account.name);
            }
        }
        return listAccounts;
    }
}
