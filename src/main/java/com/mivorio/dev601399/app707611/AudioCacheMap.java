/*
 * Tracks the cache state of each downloaded track, keyed by its source uri, and answers through
 * the CacheSession methods. Setters create entries on demand and tell the listener about state
 * changes; lookups of unknown uris return CacheItem.emptyItem() without adding anything. Each item
 * keeps only a file name, generated from an MD5 of the uri, and full paths are rebuilt under the
 * current cache folder on request. There are two serial forms with the same field order: write and
 * read for the app's file, and writeToParcel with CREATOR for intents.
 */
package com.mivorio.dev601399.app707611;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by the uri each is downloaded from. The files are kept in a cache folder
 * of the app on external storage when it is mounted, else on internal storage. It travels between
 * the cache services as a Parcelable and is kept in a file of the app by write and read.
 */
public class AudioCacheMap implements CacheSession, Parcelable {
    public static final AudioCacheMap EMPTY_INSTANCE = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps items in the order their uris were first seen, and write, read and the
     * parcel code all walk it in that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates and stores an item on first use, so every setter adds the uri to the map, and
     * contains is true for it from then on even before anything is downloaded.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void notifyStatusChanged(String fromUri, CacheItem.CacheState state) {
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.emptyItem();
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getCacheDirPath() {
        Context context = MivorioApplication.getAppContext();
        // The root is chosen on each call, and items keep only their file names, so a path is
        // built under whichever storage is available at that moment.
        File root = (CachePreferences.isStorageAvailable() ? context.getExternalCacheDir() : context.getCacheDir());
        return new File(root, "audio").getPath();
    }

    /**
     * The item's file under the cache folder, or "" when the item has no file name.
     */
    @Override
    public String getFilePath(String fromUri) {
        String fileName = getFileName(fromUri);
        return fileName.length() > 0 ? new File(getCacheDirPath(), fileName).getPath() : "";
    }

    @Override
    public String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    /**
     * The hex MD5 of the uri, so each uri has a file name of its own, with the uri's extension.
     */
    @Override
    public String generateFileName(String fromUri) {
        StringBuilder name = new StringBuilder();
        try {
            // MD5 gives 16 bytes, so the name is 32 hex digits; the mask makes each byte 0 to 255,
            // for example -1 prints as ff.
            byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes(StandardCharsets.UTF_8));
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        // For a uri ending in song.mp3 this is mp3, giving 32 hex digits plus .mp3; with no
        // extension the bare hash is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
        CacheItem item = obtainItem(fromUri);
        item.progress = progress;
        item.state = status;
        // Only setStatus and this method tell the listener; progress, file name and downloaded
        // changes on their own are silent.
        notifyStatusChanged(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        obtainItem(fromUri).state = status;
        notifyStatusChanged(fromUri, status);
    }

    /**
     * Only the file name of path is kept; the file is looked up under the cache folder.
     */
    @Override
    public void setFilePath(String fromUri, String path) {
        // For example, a path ending in audio/ab12.mp3 is kept as ab12.mp3.
        obtainItem(fromUri).fileName = new File(path).getName();
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtainItem(fromUri).downloaded = downloaded;
    }

    /**
     * Writes every item in the form read takes back.
     */
    void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many entries follow; the field order below must
        // match read exactly.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            // valueOf throws IllegalArgumentException on a name that CacheState no longer has,
            // which fails the whole read.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            map.items.put(fromUri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.fileName);
            dest.writeInt(item.progress);
            dest.writeString(item.state.name());
            // Booleans go as 1 or 0 ints; createFromParcel reads any nonzero value as true.
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String fromUri = source.readString();
                CacheItem item = new CacheItem();
                item.fileName = source.readString();
                item.progress = source.readInt();
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
