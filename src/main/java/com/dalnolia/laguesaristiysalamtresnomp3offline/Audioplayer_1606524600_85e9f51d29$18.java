package com.dalnolia.laguesaristiysalamtresnomp3offline;

/**
 * Used when no track info is available: only title and path come from the item, and the other tag
 * fields are emptied before dialog 2 opens.
 */
final class Audioplayer_1606524600_85e9f51d29$18 implements Runnable {
	final AudioItem val$item;
	final Audioplayer_1606524600_85e9f51d29 this$0;

	Audioplayer_1606524600_85e9f51d29$18(
			final Audioplayer_1606524600_85e9f51d29 outer,
			final AudioItem paramAudioItem) {
		this$0 = outer;
		val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1606524600_85e9f51d29.access$5300(this$0);
		Audioplayer_1606524600_85e9f51d29.access$5500(this$0);
		this$0.tagTitle = val$item.title;
		this$0.tagArtist = "";
		this$0.tagAlbum = "";
		this$0.tagGenre = "";
		this$0.tagComment = "";
		this$0.tagPath = val$item.path;
		Audioplayer_1606524600_85e9f51d29.access$5100(this$0);
		this$0.editingTags = true;
		this$0.showDialog(2);
	}
}
