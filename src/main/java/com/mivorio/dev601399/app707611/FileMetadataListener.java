package com.mivorio.dev601399.app707611;

/**
 * Receives the tags that FileMetadataTask or AssetMetadataTask read, on the main thread.
 */
interface FileMetadataListener {
    /**
     * track is FileMetadata.empty() when the source could not be read or carries no tags;
     * albumArtUri is null when it has no picture.
     */
    void onFinished(FileMetadata track, String albumArtUri);
}
