package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.widget.Toast;

final class Audioplayer_1606524600_85e9f51d29$19 implements Runnable {
	final Audioplayer_1606524600_85e9f51d29 this$0;

	Audioplayer_1606524600_85e9f51d29$19(
			final Audioplayer_1606524600_85e9f51d29 outer) {
		this$0 = outer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
