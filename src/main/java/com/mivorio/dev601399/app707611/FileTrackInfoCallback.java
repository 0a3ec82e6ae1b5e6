package com.mivorio.dev601399.app707611;

/**
 * Receives the track info looked up for an audio item and shows it in the track info dialog.
 */
final class FileTrackInfoCallback implements FileMetadataListener {
    final Audio226881 outer;
    final AudioItem item;

    FileTrackInfoCallback(Audio226881 a, AudioItem i) {
        this.outer = a;
        this.item = i;
    }

    @Override
    public final void onFinished(FileMetadata info, String albumArtUri) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.invalidateOptionsMenu();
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
        outer.showingTrackInfo = true;
        // The list is redrawn only after all fields are set.
        outer.playlistView.invalidate();
        outer.showDialog(2);
    }
}
