/*
 * Runs off the main thread to turn one asset descriptor into FileMetadata, then hands the result
 * and its album art uri to the listener on the main thread. A failure inside the retriever yields
 * the empty metadata, so a failed read still reaches the listener.
 */
package com.mivorio.dev601399.app707611;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, opened by the caller, with MediaMetadataRetriever; the descriptor is
 * closed once read.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, FileMetadata> {
    private final FileMetadataListener listener;

    AssetMetadataTask(FileMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected FileMetadata doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the larger file the descriptor
            // points into; without them the whole file would be read.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return FileMetadata.read(retriever);
        } catch (RuntimeException e) {
            return FileMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                asset.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(FileMetadata track) {
        listener.onFinished(track, track.albumArtUri);
    }
}
