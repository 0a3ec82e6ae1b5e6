/*
 * Runnable that fills the audio object's track-info fields from an AudioItem alone, blanking
 * artist, album, year and shoutcast. It then replaces dialog 3 with dialog 2, after refreshing the
 * options menu and the list.
 */
package com.mivorio.dev601399.app707611;

final class ShowTrackInfoTask implements Runnable {

    final Audio226880 audio;

    final AudioItem item;

    ShowTrackInfoTask(Audio226880 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.invalidateOptionsMenu();
        audio.recyclerView.invalidate();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
