/* Stand-in for Google+ Person in Google Play services: a name and a profile image. */
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
