/*
 * Unit tests that run the playlist parser on M3U and TXT text and print each channel as one row,
 * so a whole parse can be compared as a single string. They check numbering, groups, how entries
 * with the same name merge into lines, per-line headers, and whether radio channels are kept.
 */
package com.cybetix.immovie.legacy.source;

import static org.junit.Assert.assertEquals;

import com.cybetix.immovie.legacy.model.LiveChannel;
import com.cybetix.immovie.legacy.model.LiveLine;
import com.cybetix.immovie.legacy.model.LiveSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class LivePlaylistParserTest {

    /**
     * Only the radio flag varies between cases. The id "src" becomes the prefix of channel ids, as
     * the getId assertion shows.
     */
    private static LiveSource source(boolean includeRadio) {
        LiveSource source = new LiveSource("src", "测试|网络", "m3u", "", true);
        source.setIncludeRadio(includeRadio);
        return source;
    }

    /** "number name [group] label=url{headers} ..." per channel. */
    private static List<String> describe(List<LiveChannel> channels) {
        List<String> out = new ArrayList<>();
        for (LiveChannel channel : channels) {
            StringBuilder row = new StringBuilder(channel.getNumber() + " " + channel.getName()
                    + " [" + channel.getGroup() + "]");
            for (LiveLine line : channel.getLines()) {
                row.append(' ').append(line.getLabel()).append('=').append(line.getUrl());
                // The headers are copied into a TreeMap so they print in key order whatever map
                // the parser returns, for example {Referer=..., User-Agent=...}.
                if (!line.getHeaders().isEmpty()) row.append(new TreeMap<>(line.getHeaders()));
            }
            out.add(row.toString());
        }
        return out;
    }

    /**
     * The text begins with a byte-order mark. It also holds a blank display name, a name that
     * contains a comma, EXTVLCOPT options, a URL with no EXTINF, a repeated name and URL, a radio
     * entry, a non-URL line and an entry with no group.
     */
    private static final String M3U = "\uFEFF#EXTM3U\n"
            + "#EXTINF:-1 tvg-name=\"甲台\" group-title=\"新闻\",\n"
            + "http://a/1.m3u8\n"
            + "#EXTINF:-1 tvg-name=\"乙\" group-title=\"新闻\",Foo, Bar\n"
            + "#EXTVLCOPT:http-user-agent=UA1\n"
            + "#EXTVLCOPT:http-referrer=http://ref/\n"
            + "http://a/2.m3u8\n"
            + "http://a/5.m3u8\n"
            + "#EXTINF:-1 group-title=\"新闻\",Bar\n"
            + "http://a/3.m3u8\n"
            + "#EXTINF:-1 group-title=\"新闻\",Bar\n"
            + "http://a/2.m3u8\n"
            + "#EXTINF:-1 group-title=\"音乐\",Music FM\n"
            + "http://a/fm.m3u8\n"
            + "#EXTINF:-1,Bar\n"
            + "not a url\n"
            + "rtmp://a/4\n";

    @Test
    public void m3uEntriesBecomeNumberedChannelsWithTheirLines() {
        // Traced through the expected output: the empty display name falls back to tvg-name 甲台,
        // and "Foo, Bar" becomes Bar with UA1 and the referrer as headers. The bare a/5 URL
        // becomes "频道 3". The second Bar adds a/3 as 线路 2, and the third Bar's repeated a/2 adds
        // nothing. The non-URL line is skipped, and rtmp under a Bar with no group forms its own
        // channel in 默认频道. A channel with one line labels it 默认主线.
        assertEquals("[1 甲台 [新闻] 默认主线=http://a/1.m3u8, "
                        + "2 Bar [新闻] 线路 1=http://a/2.m3u8{Referer=http://ref/, User-Agent=UA1} 线路 2=http://a/3.m3u8, "
                        + "3 频道 3 [新闻] 默认主线=http://a/5.m3u8, 4 Bar [默认频道] 默认主线=rtmp://a/4]",
                describe(LivePlaylistParser.parse(M3U, source(false))).toString());
        List<LiveChannel> withRadio = LivePlaylistParser.parse(M3U, source(true));
        // With radio kept, Music FM takes number 4.
        assertEquals("4 Music FM [音乐] 默认主线=http://a/fm.m3u8", describe(withRadio).get(3));
        // A channel id is made of source id, group and name.
        assertEquals("src:新闻:Bar", withRadio.get(1).getId());
    }

    @Test
    public void txtRowsFollowTheirGenreAndSplitUrlsOnHash() {
        // Each "#genre#" row starts a group. URLs split on '#', the non-URL piece "junk" is
        // dropped, and the repeated t/2 is not added twice. The comment row and the row without a
        // URL are skipped, and 音乐广播 is absent while radio is excluded.
        String txt = "央视,#genre#\n"
                + "CCTV1,http://t/1.m3u8#http://t/2.m3u8\n"
                + "CCTV1,http://t/2.m3u8#junk#http://t/3.m3u8\n"
                + "// note\n"
                + "无效,notaurl\n"
                + "卫视,#genre#\n"
                + "湖南,http://t/h.m3u8\n"
                + "音乐广播,http://t/r.m3u8\n";
        assertEquals("[1 CCTV1 [央视] 线路 1=http://t/1.m3u8 线路 2=http://t/2.m3u8 线路 3=http://t/3.m3u8, "
                        + "2 湖南 [卫视] 默认主线=http://t/h.m3u8]",
                describe(LivePlaylistParser.parse(txt, source(false))).toString());
    }
}
