/*
 * Stand-in for the Facebook SDK's CallbackManager. No Facebook screen runs here, so no activity
 * result is one of its own: a login completes through LoginManager.completeLogin.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
