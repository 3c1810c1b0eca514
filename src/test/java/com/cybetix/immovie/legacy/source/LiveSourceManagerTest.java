/*
 * Robolectric tests of live sources. Custom sources stored as JSON in preferences join the sources
 * read from assets, and a reload numbers every channel across all sources. The Shantou service
 * lists its channels from the local server and resolves tokenised URLs for dynamic lines, caching
 * each URL until a refresh is forced.
 */
package com.cybetix.immovie.legacy.source;

import static com.cybetix.immovie.legacy.TestSupport.connectionsReleased;
import static com.cybetix.immovie.legacy.TestSupport.names;
import static com.cybetix.immovie.legacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cybetix.immovie.legacy.model.LiveChannel;
import com.cybetix.immovie.legacy.model.LiveLine;
import com.cybetix.immovie.legacy.model.LiveSource;
import com.cybetix.immovie.legacy.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LiveSourceManagerTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @Test
    public void customSourcesFromPreferencesFollowTheAssetSources() {
        // There are five entries: c1 with inline M3U, one with no id, c3 with only an id, c4
        // disabled, and c5 pointing at a playlist that does not exist.
        PrefHelper.putString("live_custom_sources_json", "[{\"id\":\"c1\",\"name\":\"自定义|网络\","
                + "\"content\":\"#EXTM3U\\n#EXTINF:-1,本地台\\nhttp://x/1.m3u8\"},"
                + "{\"name\":\"无 id\",\"content\":\"a,http://x/2.m3u8\"},{\"id\":\"c3\"},"
                + "{\"id\":\"c4\",\"name\":\"停用\",\"enabled\":false},"
                + "{\"id\":\"c5\",\"name\":\"失效\",\"url\":\"" + StandIns.BASE + "/media/live/none.m3u\"}]");
        LiveSourceManager manager = LiveSourceManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<>();
        for (LiveSource source : manager.getSources()) ids.add(source.getId());
        // The entry with no id and the bare c3 are dropped, while disabled c4 and broken c5 stay
        // listed after the asset sources.
        assertEquals("[shantou, m3u, txt, c1, c4, c5]", ids.toString());

        List<LiveChannel> channels = new ArrayList<>();
        // The reload answers asynchronously, so the callback fills the list and waitFor polls
        // until it is no longer empty.
        manager.reloadChannels(new LiveSourceManager.Callback<List<LiveChannel>>() {
            @Override
            public void onSuccess(List<LiveChannel> data) {
                channels.addAll(data);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor("the channels", () -> !channels.isEmpty());
        LiveChannel last = channels.get(channels.size() - 1);
        // Nine channels load even though c5's playlist is missing. c1's 本地台 comes last as number
        // 9, so custom channels are numbered after the asset ones.
        assertEquals(9, channels.size());
        assertEquals("c1:默认频道:本地台", last.getId());
        assertEquals(9, last.getNumber());
        connectionsReleased();
    }

    @Test
    public void shantouDynamicLineIsResolvedOnceUntilRefreshed() throws Exception {
        // The source is built directly on the local server's shantou path rather than loaded from
        // assets.
        LiveSource source = new LiveSource("st", "汕头橄榄台|地方", "shantou_olive", StandIns.BASE + "/shantou/", true);
        List<LiveChannel> channels = ShantouLiveService.getInstance().fetchChannels(source);
        assertEquals("[汕头综合, 汕头经济生活, 汕头文旅体育, 汕头新闻广播 FM102.5]",
                names(channels, LiveChannel::getName).toString());
        // The third channel is offline: it carries a reason and has no lines.
        assertEquals("信号维护中，暂停直播", channels.get(2).getOfflineReason());
        assertTrue(channels.get(2).getLines().isEmpty());

        LiveLine hd = channels.get(0).getLines().get(0);
        assertTrue(hd.isDynamic());
        // Passing false reuses a resolved URL and passing true forces a new one. The second call
        // returns the first URL, the refresh returns a different one, and later non-forced calls
        // return the refreshed URL.
        String url = ShantouLiveService.getInstance().resolveDynamicLineUrl(hd, false);
        assertTrue(url, url.startsWith(StandIns.BASE + "/media/live/shantou-zh-hd.m3u8?token="));
        assertEquals(url, ShantouLiveService.getInstance().resolveDynamicLineUrl(hd, false));
        String refreshed = ShantouLiveService.getInstance().resolveDynamicLineUrl(hd, true);
        assertNotEquals(url, refreshed);
        assertEquals(refreshed, ShantouLiveService.getInstance().resolveDynamicLineUrl(hd, false));
    }
}
