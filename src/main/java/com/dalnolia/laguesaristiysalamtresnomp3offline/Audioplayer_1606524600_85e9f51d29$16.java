package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * Hands the load result for the captured item on to the outer object.
 */
final class Audioplayer_1606524600_85e9f51d29$16 implements TrackLoader.ResultCallback {
	final Audioplayer_1606524600_85e9f51d29 this$0;
	final AudioItem val$item;

	Audioplayer_1606524600_85e9f51d29$16(
			final Audioplayer_1606524600_85e9f51d29 outer,
			final AudioItem paramAudioItem) {
		this$0 = outer;
		val$item = paramAudioItem;
	}

	@Override
	public final void onResult(final LoadResult result) {
		Audioplayer_1606524600_85e9f51d29.access$3300(this.this$0, this
				.val$item, result);
	}

	@Override
	public final void onStatus(final String value, final int i) {
		// Only codes -3 and -1 overwrite errorMessage; any other code leaves it unchanged.
		if (i == -3 || i == -1) {
			this$0.errorMessage = value;
		}
	}
}
