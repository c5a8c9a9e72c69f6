package com.bramerex.mohmad;

import android.widget.Toast;

final class Audioplayer_1607798459_2cc755380e$19 implements Runnable {

					/** Declaring a field for the containing type. */
					final Audioplayer_1607796892_601194f0ca audioplayer;

					/**
					 * Constructor.
					 */
					Audioplayer_1607798459_2cc755380e$19(Audioplayer_1607796892_601194f0ca player)
					{
						audioplayer = player;
					}

					@Override
					public final void run()
					{
						// remove the waiting dialog
						audioplayer.removeDialog(3);
						// The enclosing instance serves as the toast's context, after the waiting
						// dialog is removed.
						Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}

	}
