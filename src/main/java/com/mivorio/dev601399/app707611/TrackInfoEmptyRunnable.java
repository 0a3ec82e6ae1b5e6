package com.mivorio.dev601399.app707611;

/** Shows the track info dialog without looked-up details. */
final class TrackInfoEmptyRunnable implements Runnable {
    final Audio226881 outer;
    final AudioItem item;

    TrackInfoEmptyRunnable(Audio226881 a, AudioItem i) {
        this.outer = a;
        this.item = i;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.invalidateOptionsMenu();
        outer.playlistView.invalidate();
        // Only the item's own title and description are shown. Every looked-up field is blank,
        // matching TrackInfoCallback when no info is found.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
