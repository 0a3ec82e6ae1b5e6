package com.mivorio.dev601399.app707611;

final class TrackInfoCallback implements TrackInfoListener
{

    final Audio226880 audio;

    final AudioItem item;

    TrackInfoCallback(Audio226880 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is closed before dialog 2 opens with the new details.
        audio.removeDialog(3);
        audio.refreshMenu();
        audio.trackInfoTitle = item.c;
        // Null info still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.c;
            audio.trackInfoAlbum = trackInfo.d;
            audio.trackInfoYear = trackInfo.e;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.d;
        audio.makeAndShowFacebookButton();
        audio.showingTrackInfo = true;
        audio.invalidateListView();
        audio.showDialog(2);
    }
}
