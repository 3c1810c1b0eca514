/*
 * Turns a folder path into entries the app can open. list hands the work to an IO thread, picks
 * listLocal or listRemote by the config, sorts the result and posts it to the main thread.
 * listRemote builds the folder URL from the config address plus the path, sends a PROPFIND, and
 * walks the XML answer with a pull parser, one WebDavItem per DAV response. segments lets remote
 * URLs be compared and cut back to paths relative to the config address.
 */
package com.cybetix.immovie.legacy.net;

import android.util.Xml;

import com.cybetix.immovie.legacy.model.WebDavConfig;
import com.cybetix.immovie.legacy.util.Base64Util;
import com.cybetix.immovie.legacy.util.ThreadHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.xmlpull.v1.XmlPullParser;

/**
 * Lists a folder of a WebDAV server (PROPFIND, Depth 1) or, for the local config, of the device's
 * storage. Only folders and video files are listed, folders first.
 */
public class WebDavClient {

    /**
     * Matched as lower-case suffixes, so "Clip.MKV" counts.
     */
    private static final String[] VIDEO_EXTENSIONS = {
            ".mp4", ".mkv", ".avi", ".mov", ".flv", ".wmv", ".ts", ".m3u8", ".rmvb", ".rm",
            ".webm", ".mpg", ".mpeg", ".m4v", ".3gp"
    };

    /**
     * Asks only for the three properties the parser reads; a collection child inside resourcetype
     * is what marks a folder.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:displayname/><d:resourcetype/>"
            + "<d:getcontentlength/></d:prop></d:propfind>";

    /**
     * list delivers one of these per call: the sorted items, or the exception thrown while listing
     * or sorting.
     */
    public interface ListCallback {
        void onSuccess(List<WebDavItem> items);
        void onError(Exception e);
    }

    /**
     * path is relative to the config's address and is what list takes back for a folder. fullUrl
     * is what the player opens: an absolute URL that authenticates for a remote file, the absolute
     * path for a local one.
     */
    public static class WebDavItem {
        private final String name;
        private final String path;
        private final boolean isDirectory;
        private final long size;
        private final String fullUrl;

        public WebDavItem(String name, String path, boolean isDirectory, long size, String fullUrl) {
            this.name = name;
            this.path = path;
            this.isDirectory = isDirectory;
            this.size = size;
            this.fullUrl = fullUrl;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public boolean isDirectory() {
            return isDirectory;
        }

        public long getSize() {
            return size;
        }

        public String getFullUrl() {
            return fullUrl;
        }
    }

    /**
     * Lists on a background thread; both callbacks run on the main thread.
     */
    public static void list(final WebDavConfig config, final String path, final ListCallback callback) {
        ThreadHelper.postIo(() -> {
            try {
                final List<WebDavItem> items = config.isLocal() ? listLocal(path) : listRemote(config, path);
                // Folders sort first, then names compare ignoring case: folder "Z" with files
                // "b.mkv" and "A.mp4" gives "Z", "A.mp4", "b.mkv".
                Collections.sort(items, (a, b) -> a.isDirectory() != b.isDirectory()
                        ? (a.isDirectory() ? -1 : 1)
                        : a.getName().compareToIgnoreCase(b.getName()));
                // A null callback still lets the listing run, but its outcome is dropped.
                ThreadHelper.postOnMain(() -> {
                    if (callback != null) callback.onSuccess(items);
                });
            } catch (final Exception e) {
                ThreadHelper.postOnMain(() -> {
                    if (callback != null) callback.onError(e);
                });
            }
        });
    }

    private static List<WebDavItem> listLocal(String path) throws IOException {
        // listFiles gives null when the path is no readable directory; the exception makes the
        // caller get onError, not an empty list.
        File[] files = new File(path).listFiles();
        if (files == null) throw new IOException("无法读取目录: " + path);
        List<WebDavItem> items = new ArrayList<>();
        for (File file : files) {
            if (file.isHidden()) continue;
            if (file.isDirectory() || isVideo(file.getName())) {
                // Path and fullUrl are both the absolute path, so a folder item goes straight back
                // into list; folders get size 0.
                items.add(new WebDavItem(file.getName(), file.getAbsolutePath(), file.isDirectory(),
                        file.isDirectory() ? 0 : file.length(), file.getAbsolutePath()));
            }
        }
        return items;
    }

    private static List<WebDavItem> listRemote(WebDavConfig config, String path) throws Exception {
        HttpUrl base = HttpUrl.parse(config.getUrl());
        if (base == null) throw new IOException("无效的服务器地址: " + config.getUrl());
        // Kept to cut each item's URL back to a path relative to the config address.
        List<String> baseSegments = segments(base);
        HttpUrl.Builder folder = base.newBuilder();
        // Empty pieces are skipped, so "/Movies/", "Movies" and "" all work; each piece is added
        // as one encoded segment.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) folder.addPathSegment(segment);
        }
        folder.addPathSegment("");
        HttpUrl folderUrl = folder.build();

        // Depth 1 returns the folder and its direct children only.
        Request.Builder request = new Request.Builder()
                .url(folderUrl)
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(
                        MediaType.parse("application/xml; charset=utf-8"), PROPFIND_BODY));
        // Authorization is sent only when a username is set.
        if (!config.getUsername().isEmpty()) {
            String credentials = config.getUsername() + ":" + config.getPassword();
            request.header("Authorization",
                    "Basic " + Base64Util.encode(credentials.getBytes(StandardCharsets.UTF_8)));
        }

        String body = ApiClient.readBody(ApiClient.getClient().newCall(request.build()).execute());

        List<WebDavItem> items = new ArrayList<>();
        // Compared with each response's segments to skip the folder's own entry.
        List<String> folderSegments = segments(folderUrl);
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives local names, so any prefix the server binds to "DAV:"
        // matches.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(body));
        // Per-response values, reset at each response start tag; text holds the last trimmed text
        // since the latest DAV tag.
        String href = null, displayName = null, text = "";
        boolean isCollection = false;
        long size = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "DAV:".equals(parser.getNamespace())) {
                if ("response".equals(parser.getName())) {
                    href = null;
                    displayName = null;
                    isCollection = false;
                    size = 0;
                } else if ("collection".equals(parser.getName())) {
                    isCollection = true;
                }
                // Clearing here keeps an earlier value from being taken by an empty element such
                // as an empty displayname.
                text = "";
            } else if (event == XmlPullParser.TEXT) {
                text = parser.getText().trim();
            } else if (event == XmlPullParser.END_TAG && "DAV:".equals(parser.getNamespace())) {
                String tag = parser.getName();
                if ("href".equals(tag)) {
                    href = text;
                } else if ("displayname".equals(tag)) {
                    displayName = text;
                } else if ("getcontentlength".equals(tag) && !text.isEmpty()) {
                    // A non-numeric length throws and ends the whole listing through onError.
                    size = Long.parseLong(text);
                } else if ("response".equals(tag) && href != null) {
                    // An href may be an absolute path or a full URL; "/dav/Movies/a.mkv" gives
                    // segments [dav, Movies, a.mkv].
                    HttpUrl itemUrl = folderUrl.resolve(href);
                    if (itemUrl == null) continue;
                    List<String> itemSegments = segments(itemUrl);
                    // The listed folder itself comes back as the first response.
                    if (itemSegments.equals(folderSegments)) continue;
                    // Without a display name the last non-empty segment is used, which for a
                    // folder href ending in "/" is the folder's name. The video filter checks this
                    // name, not the href.
                    String name = displayName != null && !displayName.isEmpty()
                            ? displayName : itemSegments.get(itemSegments.size() - 1);
                    if (!isCollection && !isVideo(name)) continue;
                    StringBuilder itemPath = new StringBuilder();
                    // Dropping the base segments gives the path list takes back: base [dav] and
                    // item [dav, Movies, a.mkv] give "/Movies/a.mkv".
                    for (String segment : itemSegments.subList(baseSegments.size(), itemSegments.size())) {
                        itemPath.append('/').append(segment);
                    }
                    String fullUrl = itemUrl.newBuilder()
                            .username(config.getUsername())
                            .password(config.getPassword())
                            .build().toString();
                    items.add(new WebDavItem(name, itemPath.toString(), isCollection, size, fullUrl));
                }
                // Cleared after each DAV end tag so text between elements does not carry into the
                // next one.
                text = "";
            }
        }
        return items;
    }

    /**
     * The decoded, non-empty path segments, so "/a/b/" and "/a/b" compare equal.
     */
    private static List<String> segments(HttpUrl url) {
        List<String> list = new ArrayList<>();
        for (String segment : url.pathSegments()) {
            if (!segment.isEmpty()) list.add(segment);
        }
        return list;
    }

    private static boolean isVideo(String name) {
        // Locale.ROOT keeps case folding independent of the device language.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lower.endsWith(extension)) return true;
        }
        return false;
    }
}
