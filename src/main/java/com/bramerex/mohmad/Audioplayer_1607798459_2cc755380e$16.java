package com.bramerex.mohmad;

final class Audioplayer_1607798459_2cc755380e$16 implements TrackDataFetcher.TrackInfoCallback {

		/** Declaring a field for the containing type. */
		final Audioplayer_1607796892_601194f0ca this$0;

		/** Declaring a field to access to the <code>item</code> variable of the enclosing method. */
		final AudioItem val$item;

		/**
		 * Constructor.
		 */
		Audioplayer_1607798459_2cc755380e$16(Audioplayer_1607796892_601194f0ca pThis, AudioItem pItem)
		{
			this$0 = pThis;
			val$item = pItem;
		}

		@Override
		public final void onTrackInfo(TrackData pTrackInfo)
		{
			// On success, handling is passed back to the enclosing instance along with the
			// captured item.
			this$0.handleTrackData(val$item, pTrackInfo);
		}

		@Override
		public final void onError(String pMsg, int pCode)
		{
			// keep the message only for these error codes
			if (((pCode == -3) || (pCode == -1)))
			{
				// Only these two codes keep their message, overwriting any earlier one; other
				// errors are dropped.
				this$0.trackInfoError = pMsg;
			}
		}
	}
