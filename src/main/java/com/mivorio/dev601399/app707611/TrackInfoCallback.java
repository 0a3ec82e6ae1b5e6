/*
 * Callback for file metadata lookups. When a lookup finishes, it copies artist, album and year
 * from the FileMetadata into the audio object's track-info fields, takes title and description
 * from the AudioItem, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev601399.app707611;

final class TrackInfoCallback implements FileMetadataListener
{

    final Audio226880 audio;

    final AudioItem item;

    TrackInfoCallback(Audio226880 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFinished(FileMetadata trackInfo, String albumArtUri)
    {
        audio.removeDialog(3);
        audio.invalidateOptionsMenu();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.recyclerView.invalidate();
        audio.showDialog(2);
    }
}
