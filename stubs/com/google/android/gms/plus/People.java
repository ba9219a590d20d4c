/*
 * Stand-in for Google+ People in Google Play services: the current person is the signed-in
 * account (the client's account name). No profile service is reachable, so it has no photo.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public final class People {

    People() {
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        final String accountName = client.getAccountName();
        if (!client.isConnected() || accountName == null) {
            return null;
        }
        return new Person() {
            @Override
            public String getDisplayName() {
                return accountName;
            }

            @Override
            public Image getImage() {
                return () -> "";
            }
        };
    }
}
