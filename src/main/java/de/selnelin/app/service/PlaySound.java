/*
 * For each intent, plays the default notification sound and vibrates for 500 ms on the
 * IntentService worker thread. Any exception is logged, including the NullPointerException thrown
 * when MediaPlayer.create returns null because the sound cannot be loaded.
 */
package de.selnelin.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

import de.selnelin.app.util.Logger;

public class PlaySound extends IntentService {

    public PlaySound() {
        super(PlaySound.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            MediaPlayer mp = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // The player is released once the sound has played.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
            // Vibration starts right after playback begins, so sound and vibration overlap.
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        } catch (final Exception e) {
            Logger.logException(e);
        }
    }

}
