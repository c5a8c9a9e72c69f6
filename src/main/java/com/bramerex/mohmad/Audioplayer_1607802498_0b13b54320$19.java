/*
 * Removes dialog 3 from the player and shows the unable_to_get_track_info string as a long toast.
 */
package com.bramerex.mohmad;

import android.widget.Toast;

final class Audioplayer_1607802498_0b13b54320$19 implements Runnable {
    final Audioplayer_1607796892_601194f0ca audioPlayer;

    Audioplayer_1607802498_0b13b54320$19(Audioplayer_1607796892_601194f0ca audioplayer) {
        this.audioPlayer = audioplayer;
    }

    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
