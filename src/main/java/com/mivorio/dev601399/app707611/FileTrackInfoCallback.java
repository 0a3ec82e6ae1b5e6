/*
 * Fills the Audio226881 screen's track info fields from the item and the tags that were read, then
 * opens dialog 2 to show them.
 */
package com.mivorio.dev601399.app707611;

/**
 * Receives the track info looked up for an audio item and shows it in the track info dialog.
 */
final class FileTrackInfoCallback implements FileMetadataListener {
    final Audio226881 audio;
    final AudioItem item;

    FileTrackInfoCallback(Audio226881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFinished(FileMetadata info, String albumArtUri) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.invalidateOptionsMenu();
        // Title and description come from the playlist item, not from the tags; only artist, album
        // and year come from info.
        audio.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked so nothing from an earlier item is
        // shown.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // A file track has no stream server, so the shoutcast field is always blanked here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        // The list is redrawn only after all fields are set.
        audio.playlistView.invalidate();
        audio.showDialog(2);
    }
}
