package com.evronor.hiphop;

import com.evronor.hiphop.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by url, kept in last-use order. When more than capacity entries are
 * held, the least recently used one is dropped and its file deleted; deleteCallback hears of it.
 * Status changes go to statusListener. The files live in one directory under java.io.tmpdir,
 * which Android points at the app's cache directory, so the system may clear them.
 *
 * The entries are written to and read from a cache file as plain text, one entry a line:
 * state, finished (0 or 1), file name and url, separated by tabs. Partial paths and progress
 * belong to downloads in flight and are not written.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * A shared placeholder that holds nothing and takes no writes.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String HEADER = "AudioCacheMap 1";

    public DeleteCallback deleteCallback;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items;
    private final Map<String, String> partialPaths = new HashMap<>();
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        this.directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    evict(eldest.getKey(), eldest.getValue());
                }
                return false;
            }
        };
    }

    private void evict(final String key, CacheItem item) {
        items.remove(key);
        partialPaths.remove(key);
        progress.remove(key);
        final String path = pathOf(item.fileName);
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean deleted) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The name of a url's file: a url gets the hash of the whole url before its last path
     * segment, so two urls ending alike do not share a file. A string with no '/' is taken to be a
     * file name already and is kept.
     */
    private static String fileNameFor(String key) {
        if (key == null) {
            return "";
        }
        if (key.indexOf('/') < 0) {
            return key;
        }
        String name = AudioCacheService.fileNameOf(key);
        int end = name.length();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        name = name.substring(0, end).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    private String pathOf(String fileName) {
        return new File(directory, fileName).getAbsolutePath();
    }

    /**
     * The key's entry, made when missing. Null for EMPTY.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null && this != EMPTY) {
            item = CacheItem.empty();
            item.fileName = fileNameFor(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * The key's entry, or a new empty one when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Takes in the other map's entries; where both hold a key, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        Map<String, String> otherPartialPaths;
        Map<String, Integer> otherProgress;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
            otherPartialPaths = new HashMap<>(other.partialPaths);
            otherProgress = new HashMap<>(other.progress);
        }
        if (this == EMPTY) {
            return;
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = CacheItem.empty();
                item.finished = entry.getValue().finished;
                item.fileName = entry.getValue().fileName;
                item.state = entry.getValue().state;
                items.put(entry.getKey(), item);
            }
            partialPaths.putAll(otherPartialPaths);
            progress.putAll(otherProgress);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's file is recorded as complete.
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.finished;
    }

    /**
     * The full path of the key's file. A key with no entry gets the path its entry would have; a
     * bare file name gets its path in the directory.
     */
    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        return pathOf(item != null ? item.fileName : fileNameFor(key));
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Where the key's download is written until it is complete: FileDownloader writes to the
     * cache path plus FileDownloader.PARTIAL_SUFFIX.
     */
    public String createPartialPath(String key) {
        return getCachePath(key) + FileDownloader.PARTIAL_SUFFIX;
    }

    public synchronized String getPartialPath(String key) {
        String path = partialPaths.get(key);
        return path != null ? path : "";
    }

    public synchronized void setPartialPath(String key, String path) {
        if (obtain(key) != null) {
            partialPaths.put(key, path);
        }
    }

    /**
     * The key's state, NONE when it has no entry.
     */
    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * Sets the state, making the entry when missing; statusListener hears of a change.
     */
    public void setStatus(String key, CacheState state) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.state != state) {
                item.state = state;
                changed = true;
            }
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setFinished(String key, boolean finished) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.finished = finished;
        }
    }

    public synchronized void setProgress(String key, int value) {
        if (obtain(key) != null) {
            progress.put(key, value);
        }
    }

    public void setProgressAndStatus(String key, int value, CacheState state) {
        setProgress(key, value);
        setStatus(key, state);
    }

    /**
     * Writes the entries in the cache file format, least recently used first.
     */
    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(HEADER + "\n");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(item.state.name() + "\t" + (item.finished ? "1" : "0") + "\t"
                    + item.fileName + "\t" + entry.getKey() + "\n");
        }
        writer.flush();
    }

    /**
     * Reads a map written by write. A line it cannot read fails the whole read.
     */
    static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        if (!HEADER.equals(reader.readLine())) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", 4);
            if (fields.length < 4) {
                throw new IOException("Bad audio cache line: " + line);
            }
            CacheItem item = CacheItem.empty();
            try {
                item.state = CacheState.valueOf(fields[0]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad audio cache state: " + fields[0]);
            }
            item.finished = "1".equals(fields[1]);
            item.fileName = fields[2];
            map.items.put(fields[3], item);
        }
        return map;
    }
}
