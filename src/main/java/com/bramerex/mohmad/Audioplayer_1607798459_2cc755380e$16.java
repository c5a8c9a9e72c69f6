package com.bramerex.mohmad;

final class Audioplayer_1607798459_2cc755380e$16 implements TrackDataFetcher.TrackInfoCallback {

		/** Declaring a field for the containing type. */
		final Audioplayer_1607796892_601194f0ca audioplayer;

		/** Declaring a field to access to the <code>item</code> variable of the enclosing method. */
		final AudioItem item;

		/**
		 * Constructor.
		 */
		Audioplayer_1607798459_2cc755380e$16(Audioplayer_1607796892_601194f0ca player, AudioItem audioItem)
		{
			audioplayer = player;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackData pTrackInfo)
		{
			// On success, handling is passed back to the enclosing instance along with the
			// captured item.
			audioplayer.handleTrackData(item, pTrackInfo);
		}

		@Override
		public final void onError(String pMsg, int pCode)
		{
			// keep the message only for these error codes
			if (((pCode == TrackDataFetcher.ERROR_IO) || (pCode == TrackDataFetcher.ERROR_NOT_FOUND)))
			{
				// Only these two codes keep their message, overwriting any earlier one; other
				// errors are dropped.
				audioplayer.trackInfoError = pMsg;
			}
		}
	}
