/*
 * Handles a failed track-info lookup on the player: it removes dialog 3 and shows a long toast
 * with the unable_to_get_track_info message, using the player as the toast's context.
 */
package com.bramerex.mohmad;

import android.widget.Toast;

final class Audioplayer$19
    implements Runnable
{

    final Audioplayer_1607796892_601194f0ca audioplayer;

    Audioplayer$19(Audioplayer_1607796892_601194f0ca player)
    {
        audioplayer = player;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
