/*
 * Turns the text of a live playlist into an ordered list of LiveChannel objects for one
 * LiveSource. parse() strips byte-order marks, then picks the M3U reader when the text starts with
 * #EXTM3U or contains #EXTINF:, and otherwise the comma-separated reader with #genre# group lines.
 * Both readers merge entries into MutableChannel records keyed by group and name, keep first-seen
 * order and store one header map per URL. Both then hand off to finalizeChannels, which drops
 * radio channels when the source excludes them, labels the lines and numbers the channels from 1.
 */
package com.cybetix.immovie.legacy.source;

import com.cybetix.immovie.legacy.model.LiveChannel;
import com.cybetix.immovie.legacy.model.LiveLine;
import com.cybetix.immovie.legacy.model.LiveSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LivePlaylistParser {

    /**
     * Matches key="value" attribute pairs in an #EXTINF line; a value cannot contain a double
     * quote but may be empty.
     */
    private static final Pattern ATTR_PATTERN = Pattern.compile("([a-zA-Z0-9_-]+)=\"([^\"]*)\"");

    public static List<LiveChannel> parse(String content, LiveSource source) {
        if (content == null) {
            return new ArrayList<>();
        }

        // U+FEFF is removed anywhere in the text, not only at the start, before the format check
        // runs.
        String clean = content.replace("\uFEFF", "").trim();
        if (clean.isEmpty()) {
            return new ArrayList<>();
        }

        // The contains() test lets a file without the #EXTM3U header still be read as M3U when any
        // entry line is present.
        if (clean.startsWith("#EXTM3U") || clean.contains("#EXTINF:")) {
            return parseM3u(clean, source);
        }

        return parseTxtGenre(clean, source);
    }

    private static List<LiveChannel> parseM3u(String content, LiveSource source) {
        // Parse state carries across lines: an #EXTINF line and any #EXTVLCOPT lines after it set
        // the pending name, group, logo, EPG id and headers that the next URL line uses.
        String[] lines = content.split("\r?\n");

        Map<String, MutableChannel> channelMap = new HashMap<>();
        List<String> order = new ArrayList<>();

        String pendingName = "";
        String pendingGroup = "默认频道";
        String pendingLogo = "";
        String pendingEpgId = "";

        Map<String, String> pendingHeaders = baseHeaders(source);

        for (String rawLine : lines) {
            String line = rawLine != null ? rawLine.trim() : "";
            if (line.isEmpty()) {
                continue;
            }

            if (line.startsWith("#EXTINF:")) {
                pendingGroup = extractAttr(line, "group-title");
                if (pendingGroup == null || pendingGroup.trim().isEmpty()) {
                    pendingGroup = "默认频道";
                }

                pendingLogo = extractAttr(line, "tvg-logo");
                if (pendingLogo == null) {
                    pendingLogo = "";
                }

                pendingEpgId = extractAttr(line, "tvg-id");
                if (pendingEpgId == null) {
                    pendingEpgId = "";
                }

                // The display name is the text after the last comma, so commas inside quoted
                // attributes before it do not cut it; for example, '#EXTINF:-1
                // group-title="News",Channel A' gives the name Channel A in group News.
                int comma = line.lastIndexOf(',');
                pendingName = comma >= 0 ? line.substring(comma + 1).trim() : "";

                String attrName = extractAttr(line, "tvg-name");
                if (attrName == null) {
                    attrName = "";
                }

                // tvg-name is used only as a fallback, when nothing follows the last comma.
                if (pendingName.isEmpty()) {
                    pendingName = attrName.trim();
                }

                // Each new #EXTINF resets the headers to the source defaults, so options from an
                // earlier entry never carry over.
                pendingHeaders = baseHeaders(source);
                continue;
            }

            // Only the user agent and referrer options are used. The key is lowercased, both
            // referrer spellings are accepted, empty values are ignored and all other options are
            // dropped.
            if (line.startsWith("#EXTVLCOPT:")) {
                String payload = line.substring("#EXTVLCOPT:".length()).trim();
                int idx = payload.indexOf('=');
                if (idx > 0) {
                    String key = payload.substring(0, idx).trim().toLowerCase();
                    String value = payload.substring(idx + 1).trim();
                    if (!value.isEmpty()) {
                        if ("http-user-agent".equals(key)) {
                            pendingHeaders.put("User-Agent", value);
                        } else if ("http-referrer".equals(key) || "http-referer".equals(key)) {
                            pendingHeaders.put("Referer", value);
                        }
                    }
                }
                continue;
            }

            if (line.startsWith("#")) {
                continue;
            }

            // Lines that are neither tags nor a recognised stream scheme are skipped, and the
            // pending entry stays in place for the next URL line.
            if (!isStreamUrl(line)) {
                continue;
            }

            // An unnamed entry gets a fixed prefix plus the count of distinct channels so far plus
            // one; with two channels already stored, its number is 3.
            int autoIndex = order.size() + 1;
            String channelName = pendingName.isEmpty() ? "频道 " + autoIndex : pendingName;
            String group = pendingGroup.trim();
            // The key group::name merges repeated entries of one channel in one group into a
            // single channel with several lines; the same name in different groups stays separate.
            String key = group + "::" + channelName.trim();

            MutableChannel channel = channelMap.get(key);
            if (channel == null) {
                boolean radio = inferRadio(group, channelName);
                channel = new MutableChannel(channelName, group, pendingLogo, pendingEpgId, radio);
                channel.urls.add(line);
                channel.headersList.add(new HashMap<>(pendingHeaders));
                channelMap.put(key, channel);
                order.add(key);
            } else {
                // A URL the channel already has is ignored, which keeps urls and headersList the
                // same length and aligned by index.
                if (!channel.urls.contains(line)) {
                    channel.urls.add(line);
                    channel.headersList.add(new HashMap<>(pendingHeaders));
                    // A later entry can supply a logo only if the channel has none yet; the EPG id
                    // always stays the one from the first entry.
                    if (channel.logo.isEmpty() && !pendingLogo.isEmpty()) {
                        channel.logo = pendingLogo;
                    }
                }
            }

            // Only the name and headers are cleared here. A second URL line with no #EXTINF of its
            // own therefore becomes an auto-numbered channel, while the group, logo and EPG id
            // carry on.
            pendingName = "";
            pendingHeaders = baseHeaders(source);
        }

        return finalizeChannels(order, channelMap, source);
    }

    /**
     * Reads 'name,url' lines. A 'name,#genre#' line sets the group for the lines that follow it,
     * and one entry may list several URLs separated by '#'.
     */
    private static List<LiveChannel> parseTxtGenre(String content, LiveSource source) {
        String[] lines = content.split("\r?\n");

        Map<String, MutableChannel> channelMap = new HashMap<>();
        List<String> order = new ArrayList<>();

        String group = "默认频道";
        for (String rawLine : lines) {
            String line = rawLine != null ? rawLine.trim() : "";
            if (line.isEmpty()) {
                continue;
            }

            if (line.startsWith("#") || line.startsWith("//")) {
                continue;
            }

            // The test comma <= 0 skips lines with no comma and lines that start with a comma and
            // so have an empty name.
            int comma = line.indexOf(',');
            if (comma <= 0) {
                continue;
            }

            String name = line.substring(0, comma).trim();
            String second = line.substring(comma + 1).trim();
            if ("#genre#".equalsIgnoreCase(second)) {
                group = name.isEmpty() ? "默认频道" : name;
                continue;
            }

            String[] parts = second.split("#");
            List<String> urls = new ArrayList<>();
            for (String part : parts) {
                String url = part != null ? part.trim() : "";
                if (isStreamUrl(url)) {
                    urls.add(url);
                }
            }

            if (urls.isEmpty()) {
                continue;
            }

            String key = group + "::" + name;
            // Text entries carry no per-entry options, so every line they add gets the source's
            // base headers.
            Map<String, String> headers = baseHeaders(source);

            MutableChannel channel = channelMap.get(key);
            if (channel == null) {
                boolean radio = inferRadio(group, name);
                channel = new MutableChannel(name, group, "", "", radio);
                for (String url : urls) {
                    channel.urls.add(url);
                    channel.headersList.add(new HashMap<>(headers));
                }
                channelMap.put(key, channel);
                order.add(key);
            } else {
                for (String url : urls) {
                    if (!channel.urls.contains(url)) {
                        channel.urls.add(url);
                        channel.headersList.add(new HashMap<>(headers));
                    }
                }
            }
        }

        return finalizeChannels(order, channelMap, source);
    }

    /**
     * Builds LiveChannel objects in first-seen key order. Numbers count only the channels that are
     * kept, so a dropped radio channel leaves no gap.
     */
    private static List<LiveChannel> finalizeChannels(List<String> order,
                                                      Map<String, MutableChannel> map,
                                                      LiveSource source) {
        List<LiveChannel> channels = new ArrayList<>();
        int number = 1;
        for (String key : order) {
            MutableChannel mutable = map.get(key);
            if (mutable == null) {
                continue;
            }

            // The source is dereferenced here, so this step needs a non-null source, unlike
            // baseHeaders.
            if (mutable.isRadio && !source.isIncludeRadio()) {
                continue;
            }

            List<LiveLine> lines = new ArrayList<>();
            for (int i = 0; i < mutable.urls.size(); i++) {
                // A single URL gets a fixed main-line label; with several URLs, each line gets a
                // fixed prefix and its 1-based index, so the second of three lines gets 2.
                String label = mutable.urls.size() == 1 ? "默认主线" : "线路 " + (i + 1);
                // Lines built from playlists are never dynamic, so resolveLineUrl returns their
                // URL unchanged; the radio flag also serves as the audio-only flag.
                LiveLine line = new LiveLine(
                        label,
                        mutable.urls.get(i),
                        mutable.headersList.get(i),
                        false,
                        mutable.isRadio
                );
                lines.add(line);
            }

            // The id is sourceId:group:name and matches the merge key, so it is unique within a
            // source and comes out the same on each reload as long as the names and groups stay
            // the same.
            String channelId = source.getId() + ":" + mutable.group + ":" + mutable.name;
            LiveChannel channel = new LiveChannel(
                    channelId,
                    number++,
                    mutable.name,
                    mutable.group,
                    mutable.isRadio,
                    source.getId(),
                    source.getShortName()
            );
            channel.setLogo(mutable.logo);
            channel.setEpgChannelId(mutable.epgId);
            channel.setLines(lines);
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Returns a new mutable map on each call, so callers can add per-entry headers without
     * touching shared state; a null source or blank values give an empty map.
     */
    static Map<String, String> baseHeaders(LiveSource source) {
        Map<String, String> map = new HashMap<>();
        if (source != null) {
            if (source.getUserAgent() != null && !source.getUserAgent().isEmpty()) {
                map.put("User-Agent", source.getUserAgent());
            }
            if (source.getReferer() != null && !source.getReferer().isEmpty()) {
                map.put("Referer", source.getReferer());
            }
        }
        return map;
    }

    /**
     * Attribute names are compared case-insensitively and the first match wins; returns null when
     * the attribute is absent, so each caller picks its own default.
     */
    private static String extractAttr(String line, String key) {
        Matcher matcher = ATTR_PATTERN.matcher(line);
        while (matcher.find()) {
            String attrName = matcher.group(1);
            if (key.equalsIgnoreCase(attrName)) {
                return matcher.group(2);
            }
        }
        return null;
    }

    /**
     * The scheme check is case-insensitive, and only these five prefixes count, so relative paths
     * and file paths are rejected.
     */
    public static boolean isStreamUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://")
                || lower.startsWith("https://")
                || lower.startsWith("rtmp://")
                || lower.startsWith("rtsp://")
                || lower.startsWith("shantou://");
    }

    /**
     * Searches the lowercased group and name, joined by a space, for two fixed Chinese keywords,
     * "radio" or "fm"; the "fm" test is a plain substring match, so any name containing those two
     * letters counts as radio.
     */
    public static boolean inferRadio(String group, String name) {
        String g = group != null ? group.toLowerCase() : "";
        String n = name != null ? name.toLowerCase() : "";
        String all = g + " " + n;
        return all.contains("广播")
                || all.contains("电台")
                || all.contains("radio")
                || all.contains("fm");
    }

    /**
     * Collects one channel during parsing. urls and headersList are parallel lists, so entry i of
     * one belongs to entry i of the other, and finalizeChannels relies on that.
     */
    private static class MutableChannel {
        final String name;
        final String group;
        String logo;
        final String epgId;
        final boolean isRadio;
        final List<String> urls = new ArrayList<>();
        final List<Map<String, String>> headersList = new ArrayList<>();

        MutableChannel(String name, String group, String logo, String epgId, boolean isRadio) {
            this.name = name;
            // An empty or null group falls back to the same default group name the parsers use.
            this.group = group == null || group.isEmpty() ? "默认频道" : group;
            this.logo = logo != null ? logo : "";
            this.epgId = epgId != null ? epgId : "";
            this.isRadio = isRadio;
        }
    }
}
