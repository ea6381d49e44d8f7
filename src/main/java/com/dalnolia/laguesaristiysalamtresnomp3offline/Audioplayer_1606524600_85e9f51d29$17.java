package com.dalnolia.laguesaristiysalamtresnomp3offline;

final class Audioplayer_1606524600_85e9f51d29$17 implements CompletionCallback {
	final AudioItem val$item;
	final Audioplayer_1606524600_85e9f51d29 this$0;

	Audioplayer_1606524600_85e9f51d29$17(
			final Audioplayer_1606524600_85e9f51d29 outer,
			final AudioItem paramAudioItem) {
		this$0 = outer;
		val$item = paramAudioItem;
	}

	@Override
	public final void onComplete(TrackInfo trackinfo) {
		// Closes dialog 3, fills the tag fields for the captured item and then opens dialog 2 with
		// them.
		this$0.removeDialog(3);
		Audioplayer_1606524600_85e9f51d29.access$5300(this$0);
		this$0.tagTitle = val$item.title;
		if (trackinfo != null) {
			this$0.tagArtist = trackinfo.artist;
			this$0.tagAlbum = trackinfo.album;
			this$0.tagGenre = trackinfo.genre;
		} else {
			this$0.tagArtist = "";
			this$0.tagAlbum = "";
			this$0.tagGenre = "";
		}
		this$0.tagComment = "";
		this$0.tagPath = val$item.path;
		Audioplayer_1606524600_85e9f51d29.access$5100(this$0);
		this$0.editingTags = true;
		Audioplayer_1606524600_85e9f51d29.access$5500(this$0);
		this$0.showDialog(2);
	}
}
