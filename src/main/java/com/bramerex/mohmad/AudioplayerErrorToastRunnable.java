/*
 * Dismisses dialog 3 on the owning activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bramerex.mohmad;

import android.widget.Toast;

final class AudioplayerErrorToastRunnable implements Runnable {

    final Audioplayer_1607796892_601194f0ca owner;

    AudioplayerErrorToastRunnable(Audioplayer_1607796892_601194f0ca activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
