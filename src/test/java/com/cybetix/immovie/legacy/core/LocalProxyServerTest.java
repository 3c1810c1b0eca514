/*
 * Tests the app's local proxy over real HTTP against what StandIns.start() serves at
 * StandIns.BASE. Playlists fetched through the proxy must come back with each segment, key, media
 * and map URI rewritten to a proxied address, and marked as VOD. Byte ranges must pass through,
 * and requests without the token or without a url are refused. getProxyUrl must return local and
 * non-HTTP addresses unchanged.
 */
package com.cybetix.immovie.legacy.core;

import static com.cybetix.immovie.legacy.TestSupport.connectionsReleased;
import static com.cybetix.immovie.legacy.TestSupport.proxyPrefix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyServerTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    /**
     * Builds the address the proxy should hand out: the shared prefix with the token, then the
     * target form-encoded, so ':' and '/' appear as %3A and %2F.
     */
    private static String proxied(String url) throws Exception {
        return proxyPrefix() + URLEncoder.encode(url, "UTF-8");
    }

    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) conn.setRequestProperty("Range", range);
        return conn;
    }

    /**
     * Reads the whole response as UTF-8. HttpURLConnection.getInputStream throws for 4xx and 5xx
     * statuses, so call this only on successful responses.
     */
    private static String body(HttpURLConnection conn) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Fetches through the URL the proxy itself builds, requires status 200, and splits the body
     * into lines so the tests can check lines by index.
     */
    private static List<String> playlist(String path) throws Exception {
        HttpURLConnection conn = get(LocalProxyServer.getInstance().getProxyUrl(StandIns.BASE + path), null);
        assertEquals(200, conn.getResponseCode());
        return Arrays.asList(body(conn).split("\n"));
    }

    @Test
    public void playlistUrisAndKeyGoThroughTheProxyAndItIsMarkedVod() throws Exception {
        String enc = StandIns.BASE + "/media/vod/enc/";
        List<String> lines = playlist("/media/vod/enc/manjianghong.m3u8");
        // In this playlist, index 5 is the key line. The key URI is resolved against the
        // playlist's folder before it is proxied, and the METHOD attribute is kept.
        assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"" + proxied(enc + "key.bin") + "\"", lines.get(5));
        assertEquals(proxied(enc + "e0.ts"), lines.get(7));
        assertEquals(proxied(enc + "e2.ts"), lines.get(11));
        // The VOD type tag must appear exactly once, whether or not the source playlist carried
        // it.
        assertEquals(1, lines.stream().filter("#EXT-X-PLAYLIST-TYPE:VOD"::equals).count());
        assertEquals("#EXT-X-ENDLIST", lines.get(lines.size() - 1));

        List<String> live = playlist("/media/live/hunan.m3u8");
        // The live playlist is also given the VOD type, on the line right after the header, and it
        // ends with a single ENDLIST.
        assertEquals("#EXT-X-PLAYLIST-TYPE:VOD", live.get(1));
        assertEquals(proxied(StandIns.BASE + "/media/live/seg/l0.ts"), live.get(6));
        assertEquals("#EXT-X-ENDLIST", live.get(live.size() - 1));
        assertEquals(1, live.stream().filter("#EXT-X-ENDLIST"::equals).count());

        String fmp4 = StandIns.BASE + "/media/vod/fmp4/";
        // URI attributes inside EXT-X-MEDIA tags of a master playlist are rewritten too, and the
        // other attributes keep their text.
        assertEquals("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",NAME=\"国语\",DEFAULT=YES,URI=\""
                + proxied(fmp4 + "audio.m3u8") + "\"", playlist("/media/vod/fmp4/master.m3u8").get(1));
        assertEquals("#EXT-X-MAP:URI=\"" + proxied(fmp4 + "init.mp4") + "\"",
                playlist("/media/vod/fmp4/video.m3u8").get(4));
    }

    @Test
    public void rangeRequestIsPassedThroughAndOtherRequestsAreRefused() throws Exception {
        HttpURLConnection part = get(proxied(StandIns.BASE + "/media/vod/seg/s1.ts"), "bytes=100-199");
        // The proxy answers 206 and passes on the upstream Content-Range; 100-199 is 100 bytes of
        // the 376-byte file.
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/376", part.getHeaderField("Content-Range"));
        // The file read from disk is the one being served, so the proxied bytes must equal its
        // offsets 100 through 199.
        byte[] segment = Files.readAllBytes(Paths.get("stubs/media/vod/seg/s1.ts"));
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(segment, 100, 200), in.readAllBytes());
        }

        // Only the addresses the proxy handed out are served.
        String foreign = "http://127.0.0.1:" + LocalProxyServer.getInstance().getPort() + "/proxy?url="
                + URLEncoder.encode(StandIns.BASE + "/media/vod/seg/s1.ts", "UTF-8");
        // An address without the token path segment gets 403.
        assertEquals(403, get(foreign, null).getResponseCode());
        // Removing '?url=' from the prefix leaves a proxy path with no target, which gets 400.
        assertEquals(400, get(proxyPrefix().replace("?url=", ""), null).getResponseCode());

        // Upstream 404s, for a segment and for a playlist alike, reach the client as 404.
        assertEquals(404, get(proxied(StandIns.BASE + "/media/vod/seg/none.ts"), null).getResponseCode());
        assertEquals(404, get(proxied(StandIns.BASE + "/media/vod/none.m3u8"), null).getResponseCode());
        // Waits until the app's HTTP client has returned each connection to its pool, so no open
        // response carries over into later tests.
        connectionsReleased();
    }

    @Test
    public void localAddressesAreLeftAlone() throws Exception {
        LocalProxyServer proxy = LocalProxyServer.getInstance();
        for (String url : new String[] {"http://127.0.0.1:9/a.m3u8", "file:///sdcard/a.mp4", "/sdcard/电影/a.mp4"}) {
            // Surrounding spaces are trimmed, and loopback HTTP, file and bare-path addresses come
            // back exactly as given.
            assertEquals(url, proxy.getProxyUrl(" " + url + " "));
        }
        // A null address gives the empty string rather than an exception.
        assertEquals("", proxy.getProxyUrl(null));
        // localhost by name is still proxied, and URLEncoder encodes the space in the path as '+'.
        assertEquals(proxied("http://localhost:18765/a b.m3u8"), proxy.getProxyUrl("http://localhost:18765/a b.m3u8"));
    }
}
