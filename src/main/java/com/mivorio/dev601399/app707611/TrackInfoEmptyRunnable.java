/*
 * Shows track info for the item without any looked-up details: it removes dialog 3, refreshes the
 * options menu and playlist view, copies the item's title and description into audio, blanks the
 * other fields, then shows dialog 2.
 */
package com.mivorio.dev601399.app707611;

/** Shows the track info dialog without looked-up details. */
final class TrackInfoEmptyRunnable implements Runnable {
    final Audio226881 audio;
    final AudioItem item;

    TrackInfoEmptyRunnable(Audio226881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.invalidateOptionsMenu();
        audio.playlistView.invalidate();
        audio.trackInfoTitle = item.title;
        // These fields are set to empty strings, not null.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
