package com.bramerex.mohmad;

import android.widget.Toast;

final class Audioplayer_1607798459_2cc755380e$19 implements Runnable {

					/** Declaring a field for the containing type. */
					final Audioplayer_1607796892_601194f0ca this$0;

					/**
					 * Constructor.
					 */
					Audioplayer_1607798459_2cc755380e$19(Audioplayer_1607796892_601194f0ca pThis)
					{
						this$0 = pThis;
					}

					@Override
					public final void run()
					{
						// remove the waiting dialog
						this$0.removeDialog(3);
						// The enclosing instance serves as the toast's context, after the waiting
						// dialog is removed.
						Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}

	}
