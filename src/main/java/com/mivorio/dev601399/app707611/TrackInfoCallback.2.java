package com.mivorio.dev601399.app707611;

/**
 * Receives the track info looked up for an audio item and shows it in the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio226881 outer;
    final AudioItem item;

    TrackInfoCallback(Audio226881 a, AudioItem i) {
        this.outer = a;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio226881.clearTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked so nothing from an earlier item is
        // shown.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio226881.trackDescription(outer);
        outer.showingTrackInfo = true;
        // The view is refreshed only after all fields are set, so it shows this item.
        Audio226881.refreshTrackInfoView(outer);
        outer.showDialog(2);
    }
}
