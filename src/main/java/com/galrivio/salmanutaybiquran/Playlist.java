package com.galrivio.salmanutaybiquran;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that move it.
 * Shuffling never reorders the items: it keeps a separate play order, so an index always names
 * the same row of the list.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC: when a track ends the next one is loaded by itself. MANUAL: the player waits for
     * next or previous.
     */
    public enum LoadMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Who asks for the next track: the user (MANUAL) or the end of the current track (AUTOMATIC).
     */
    public enum AdvanceSource {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String name;
    public String description;
    public String imageUrl;
    public String author;
    public String baseUrl;
    public String assetFolder;
    /** Class name of the screen that built the list, and its simple name. */
    public String activityName;
    public String activityNamePart;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Where, in ms, the current track starts playing. */
    public int startPosition;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE: a permutation of the item indexes. */
    private int[] shuffleOrder;

    private static final Random random = new Random();
    /** Every playlist alive, for checkIntegrity. */
    private static final Map<Playlist, Boolean> playlists =
            Collections.synchronizedMap(new WeakHashMap<Playlist, Boolean>());

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
        playlists.put(this, Boolean.TRUE);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return the index of the current track, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * @return false, leaving the current index as it was, when index names no track.
     */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list (same id), perhaps another copy or another version of its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The same list in the same state: tracks, current index, modes and, when shuffling, order.
     */
    public boolean matches(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (!isSameAs(other) || !equal(name, other.name) || size() != other.size()
                || currentIndex != other.currentIndex
                || shuffleMode != other.shuffleMode || repeatMode != other.repeatMode
                || (shuffleMode == ShuffleMode.SHUFFLE && !hasSameShuffle(other))) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameShuffle(Playlist other) {
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /**
     * Makes a new play order holding every track once. The current track comes first, so the
     * tracks after it are all the others.
     */
    public void shuffle() {
        int n = items.size();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        int pos = positionOf(order, currentIndex);
        if (pos > 0) {
            order[pos] = order[0];
            order[0] = currentIndex;
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. At a track's end (AUTOMATIC) ONE_TRACK stays on
     * it, and a MANUAL load mode stays put. After the last track ALL_TRACKS starts again from the
     * first; OFF (and ONE_TRACK on a manual next) stays on the last.
     *
     * @return true when there is a track to play.
     */
    public boolean advance(AdvanceSource source) {
        int n = items.size();
        if (n == 0 || (source == AdvanceSource.AUTOMATIC && loadMode == LoadMode.MANUAL)) {
            return false;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int pos = positionOf(order, currentIndex);
        if (pos + 1 < n) {
            currentIndex = order[pos + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one in the play order. Before the first, ALL_TRACKS
     * goes to the last track; the other modes stay on the first.
     *
     * @return true when the current track changed.
     */
    public boolean previous() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        int pos = positionOf(order, currentIndex);
        if (pos > 0) {
            currentIndex = order[pos - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && n > 1) {
            currentIndex = order[n - 1];
            return true;
        }
        return false;
    }

    /**
     * Repairs every playlist alive: a current index that names no track becomes -1 and a play
     * order that is not a permutation of the tracks is dropped (a new one is made when needed).
     */
    public static void checkIntegrity() {
        List<Playlist> all;
        synchronized (playlists) {
            all = new ArrayList<>(playlists.keySet());
        }
        for (Playlist playlist : all) {
            if (playlist.currentIndex != -1 && !playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = -1;
            }
            if (playlist.shuffleOrder != null && !isPermutation(playlist.shuffleOrder, playlist.size())) {
                playlist.shuffleOrder = null;
            }
        }
    }

    /**
     * @return true when an entry of the arrays is a remote playlist (.m3u or .pls) that the
     * PlaylistExpander has to fetch.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (isRemotePlaylist(at(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemotePlaylist(String typeName, String uri) {
        if (AudioItem.Type.PLAYLIST.name().equals(typeName)) {
            return true;
        }
        if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://"))) {
            return false;
        }
        String path = uri.replaceFirst("[?#].*$", "").toLowerCase();
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!isPermutation(shuffleOrder, n)) {
                shuffle();
            }
            return shuffleOrder;
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isPermutation(int[] order, int n) {
        if (order == null || order.length != n) {
            return false;
        }
        boolean[] seen = new boolean[n];
        for (int index : order) {
            if (index < 0 || index >= n || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    private static String at(String[] values, int i) {
        return (values != null && i < values.length) ? values[i] : null;
    }

    // ------------------------------------------------------------------------------------
    // JSON form, as the PlaylistLoader writes and reads it
    // ------------------------------------------------------------------------------------

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("imageUrl", imageUrl);
        json.put("author", author);
        json.put("baseUrl", baseUrl);
        json.put("assetFolder", assetFolder);
        json.put("activityName", activityName);
        json.put("activityNamePart", activityNamePart);
        json.put("loadMode", loadMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("startPosition", startPosition);
        json.put("currentIndex", currentIndex);
        if (shuffleOrder != null) {
            JSONArray order = new JSONArray();
            for (int index : shuffleOrder) {
                order.put(index);
            }
            json.put("shuffleOrder", order);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("type", item.type.name());
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("description", item.description);
            track.put("author", item.author);
            track.put("pubDate", item.pubDate);
            track.put("durationSeconds", item.durationSeconds);
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                    string(track, "uri"), string(track, "title"), string(track, "description"));
            item.artist = string(track, "artist");
            item.album = string(track, "album");
            item.year = string(track, "year");
            item.author = string(track, "author");
            item.pubDate = string(track, "pubDate");
            item.durationSeconds = track.optInt("durationSeconds");
            items.add(item);
        }
        Playlist playlist = new Playlist(string(json, "id"), string(json, "name"), items);
        playlist.description = string(json, "description");
        playlist.imageUrl = string(json, "imageUrl");
        playlist.author = string(json, "author");
        playlist.baseUrl = string(json, "baseUrl");
        playlist.assetFolder = string(json, "assetFolder");
        playlist.activityName = string(json, "activityName");
        playlist.activityNamePart = string(json, "activityNamePart");
        playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.startPosition = json.optInt("startPosition");
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            playlist.shuffleOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder[i] = order.getInt(i);
            }
        }
        return playlist;
    }

    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    // ------------------------------------------------------------------------------------
    // Builders
    // ------------------------------------------------------------------------------------

    /**
     * Builds a playlist from the track arrays of the resources (files, titles, descriptions and
     * type names); every entry becomes a track as it is.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String baseUrl;
        /** Asset tracks are files in this folder of the app's assets. */
        public String assetFolder = "audio";
        /** Class name of the screen the list belongs to. */
        public String parentName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int startPosition;
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            parentName = (context != null) ? context.getClass().getName() : null;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.Type.valueOf(at(types, i)), files[i],
                        at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        public Playlist build() {
            return build(-1);
        }

        Playlist build(int currentTrack) {
            // The id follows the name, so a list rebuilt by the same screen is the same list.
            Playlist playlist = new Playlist((id != null) ? id : name, name, items);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.baseUrl = baseUrl;
            playlist.assetFolder = assetFolder;
            playlist.activityName = parentName;
            playlist.activityNamePart = (parentName != null) ?
                    parentName.substring(parentName.lastIndexOf('.') + 1) : null;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.startPosition = startPosition;
            playlist.setCurrentIndex(currentTrack);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds the playlist with the given id and name from track arrays in which an entry may be
     * a remote .m3u or .pls playlist: such an entry is fetched over HTTP and the tracks it lists
     * take its place. Any other entry becomes a track as it is. build() returns null when a
     * playlist could not be fetched or the expansion was cancelled.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        /** The current index the expanded playlist starts with. */
        public int currentTrack = -1;

        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            super(null);
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String title = at(titles, i);
                    String description = at(descriptions, i);
                    if (isRemotePlaylist(at(types, i), files[i])) {
                        try {
                            items.addAll(fetch(files[i], title, description));
                        } catch (IOException | RuntimeException e) {
                            // cancel() disconnects from another thread, which the connection
                            // may report as either.
                            if (!cancelled) {
                                e.printStackTrace();
                                failed = true;
                            }
                            break;
                        }
                    } else {
                        items.add(new AudioItem(AudioItem.Type.valueOf(at(types, i)), files[i],
                                title, description));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        @Override
        public Playlist build() {
            finished = true;
            return (cancelled || failed) ? null : build(currentTrack);
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        private List<AudioItem> fetch(String address, String title, String description)
                throws IOException {
            URL url = new URL(address);
            List<String> lines = new ArrayList<>();
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
            } finally {
                c.disconnect();
                connection = null;
            }
            boolean pls = url.getPath().toLowerCase().endsWith(".pls")
                    || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
            return pls ? parsePls(url, lines, title, description) : parseM3u(url, lines, title, description);
        }

        /**
         * Lines FileN=, TitleN= and LengthN= (seconds, -1 for a stream), in the order of N.
         */
        private static List<AudioItem> parsePls(URL url, List<String> lines, String title,
                                                String description) throws IOException {
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : lines) {
                int eq = line.indexOf('=');
                String key = (eq > 0) ? line.substring(0, eq).toLowerCase() : "";
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field == -1) {
                    continue;
                }
                String number = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                if (!number.matches("[0-9]+")) {
                    continue;
                }
                Integer n = Integer.valueOf(number);
                if (!entries.containsKey(n)) {
                    entries.put(n, new String[3]);
                }
                entries.get(n)[field] = line.substring(eq + 1).trim();
            }
            List<AudioItem> result = new ArrayList<>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null) {
                    int length = (entry[2] != null && entry[2].matches("-?[0-9]+")) ? Integer.parseInt(entry[2]) : 0;
                    result.add(track(url, entry[0], entry[1], length, title, description));
                }
            }
            return result;
        }

        /**
         * One address a line; an #EXTINF:seconds,title line describes the address after it.
         */
        private static List<AudioItem> parseM3u(URL url, List<String> lines, String title,
                                                String description) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            String listedTitle = null;
            int length = 0;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    String seconds = ((comma >= 0) ? info.substring(0, comma) : info).trim();
                    length = seconds.matches("-?[0-9]+") ? Integer.parseInt(seconds) : 0;
                    listedTitle = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    result.add(track(url, line, listedTitle, length, title, description));
                    listedTitle = null;
                    length = 0;
                }
            }
            return result;
        }

        /**
         * A track listed with a length is a file, one listed with a negative length is a live
         * stream; without a length an address to an audio file is a file and anything else a
         * stream. A relative address is taken from the playlist's own.
         */
        private static AudioItem track(URL url, String location, String listedTitle, int length,
                                       String title, String description) throws IOException {
            String uri = new URL(url, location).toString();
            String path = uri.replaceFirst("[?#].*$", "").toLowerCase();
            boolean file = (length > 0) || (length == 0
                    && path.matches(".*\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac|wma)$"));
            AudioItem item = new AudioItem(file ? AudioItem.Type.REMOTE_FILE : AudioItem.Type.LIVE_STREAM,
                    uri, (listedTitle != null && listedTitle.length() > 0) ? listedTitle : title, description);
            item.durationSeconds = Math.max(length, 0);
            return item;
        }
    }

    // ------------------------------------------------------------------------------------
    // Loader
    // ------------------------------------------------------------------------------------

    /**
     * Saves a playlist as a JSON file in the app's files folder, with the time it was saved
     * (lastUpdated), and reads it back: open() reads the file and its save time, then
     * readPlaylist() makes the playlist. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED,
            /** The file changed while it was being read. */
            OVERWRITTEN
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, ms since the epoch. */
        public long lastUpdated;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void open(Context context, String fileName) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.READING;
            File file = new File(context.getFilesDir(), fileName);
            long modified = file.lastModified();
            String text;
            try {
                text = readText(file);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            if (file.lastModified() != modified) {
                state = LoadState.OVERWRITTEN;
                return;
            }
            try {
                json = new JSONObject(text);
                lastUpdated = json.getLong("lastUpdated");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file is open");
            }
            try {
                Playlist result = fromJson(json.getJSONObject("playlist"));
                state = LoadState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.WRITING;
            long now = System.currentTimeMillis();
            OutputStream out = null;
            try {
                JSONObject root = new JSONObject();
                root.put("lastUpdated", now);
                root.put("playlist", playlist.toJson());
                out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                out.write(root.toString().getBytes("UTF-8"));
                lastUpdated = now;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Playlist not saved", e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.READING || state == LoadState.WRITING;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isOverwritten() {
            return state == LoadState.OVERWRITTEN;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static String readText(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
