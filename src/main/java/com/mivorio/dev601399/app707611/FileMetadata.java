/*
 * Holds one audio source's tags in final fields. read pulls the tags from a MediaMetadataRetriever
 * whose data source is already set. It turns any embedded picture into a base64 data: uri, and it
 * returns the shared EMPTY object when no tag and no picture was found.
 */
package com.mivorio.dev601399.app707611;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

/**
 * The tags of an audio file or asset, as android.media.MediaMetadataRetriever reads them.
 */
final class FileMetadata {
    /**
     * Every field is null here; read hands back this same object instead of building a new
     * all-null one.
     */
    private static final FileMetadata EMPTY = new FileMetadata(null, null, null, null, null, null);

    final String title;
    final String artist;
    final String album;
    final String year;
    final String description;
    /** A data: uri of the embedded picture, or null when the file has none. */
    final String albumArtUri;

    FileMetadata(String title, String artist, String album, String year, String description,
            String albumArtUri) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.albumArtUri = albumArtUri;
    }

    /** The one instance that stands for "no tags"; the screens recognise it by identity. */
    static FileMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the tags of the retriever's data source, or empty() when it carries none.
     * MediaMetadataRetriever has no comment tag, so the genre stands for the description.
     */
    static FileMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        String albumArtUri = null;
        // getEmbeddedPicture gives null when the source carries no picture, which leaves
        // albumArtUri null.
        byte[] picture = retriever.getEmbeddedPicture();
        if (picture != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding reads just the image header, which is enough to learn its MIME
            // type without building a bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
            albumArtUri = "data:" + (options.outMimeType != null ? options.outMimeType : "image/*")
                    + ";base64," + Base64.encodeToString(picture, Base64.NO_WRAP);
        }
        // A picture alone is enough to keep the result from being EMPTY.
        if (title == null && artist == null && album == null && year == null && description == null
                && albumArtUri == null) {
            return EMPTY;
        }
        return new FileMetadata(title, artist, album, year, description, albumArtUri);
    }
}
