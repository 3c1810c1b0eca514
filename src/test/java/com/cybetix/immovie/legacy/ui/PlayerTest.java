/*
 * Robolectric tests that drive VideoPlayerActivity against the local server started by StandIns
 * and check what it plays. Each test opens the player with a vod id, a title and a source name,
 * and waits for `playing` to report the URL. It then presses keys or clicks the route panel and
 * the episode drawer. Finally it checks the played URL, the "线路: … | 当前: …" subtitle, toasts and
 * which panels are visible. The helpers below read the same views for every test, and `openMerged`
 * gives the two tests on merged routes the same starting point.
 */
package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.idleFor;
import static com.cybetix.immovie.legacy.TestSupport.openPlayer;
import static com.cybetix.immovie.legacy.TestSupport.pick;
import static com.cybetix.immovie.legacy.TestSupport.playing;
import static com.cybetix.immovie.legacy.TestSupport.press;
import static com.cybetix.immovie.legacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Runs once per class before any test, so the server answers for every test, and every
     * expected URL is built on StandIns.BASE.
     */
    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @Test
    public void detailPlaysTheBestRouteThroughTheProxy() throws Exception {
        VideoPlayerActivity player = openPlayer("3004", "坚如磐石", "墨斗");
        // The route chosen first is the "-bd" playlist, which the subtitle below names 蓝光LZ专线.
        assertEquals(StandIns.BASE + "/media/vod/modou/jianrupanshi-bd.m3u8", playing(player));
        // The proxied playlist reached the player: 3 segments of 10 s.
        assertEquals(30000, ((IjkVideoView) player.findViewById(R.id.video_view)).getDuration());
        assertEquals("线路: 蓝光LZ专线 | 当前: 正片",
                ((TextView) player.findViewById(R.id.tv_player_sub)).getText().toString());
    }

    @Test
    public void dsxPlayCodeIsResolvedAndPlayed() throws Exception {
        VideoPlayerActivity player = openPlayer("5001", "繁花", "大师兄");
        assertEquals(StandIns.BASE + "/media/vod/dsx/fanhua-4k-1.m3u8", playing(player));
    }

    @Test
    public void aLateResolutionDoesNotOverrideTheNewerRoute() throws Exception {
        // A play code on 大师兄 is resolved in the background, so a route picked while an older
        // resolution is still pending must win over that older answer.
        VideoPlayerActivity player = openPlayer("5003", "我的阿勒泰", "大师兄");
        assertEquals(StandIns.BASE + "/media/vod/dsx/aletai.m3u8", playing(player));
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        // Two routes in this order, so index 1 below is 直链.
        assertEquals("[东线, 直链]", routes(player).toString());
        player.findViewById(R.id.btn_toggle_episodes).performClick();
        RecyclerView episodes = player.findViewById(R.id.rv_episodes);
        waitFor("the episodes", () -> episodes.getChildCount() == 1);
        // The play code is resolved anew; its answer waits in the main looper while the viewer
        // takes the other route.
        episodes.getChildAt(0).performClick();
        // Real time, not looper time: the background answer has time to be posted, but it cannot
        // run until the main looper is idled by the calls that follow.
        Thread.sleep(500);
        player.findViewById(R.id.btn_toggle_routes).performClick();
        ((RecyclerView) player.findViewById(R.id.rv_routes)).getChildAt(1).performClick();
        // The route picked last plays, and the resolution queued earlier did not switch back to
        // the 东线 playlist.
        assertEquals(StandIns.BASE + "/media/vod/dsx/aletai-zl.m3u8", playing(player));
        assertEquals("线路: 直链 | 当前: 正片", text(player, R.id.tv_player_sub));
    }

    static String text(VideoPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * Returns the raw visibility constant, to compare with View.VISIBLE or View.GONE.
     */
    static int shown(VideoPlayerActivity player, int id) {
        return player.findViewById(id).getVisibility();
    }

    static List<String> routes(VideoPlayerActivity player) {
        RecyclerView rows = player.findViewById(R.id.rv_routes);
        // The rows are read only once every adapter item has a laid-out child, so the list is
        // never taken from a half-bound RecyclerView.
        waitFor("the routes", () -> rows.getChildCount() == rows.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_route_name)).getText().toString());
        }
        return names;
    }

    /**
     * 1005 (三体) on 暴风 gains a second route from another source carrying the same title. The wait
     * for two adapter items makes sure that merge has landed before a test opens the panel.
     */
    static VideoPlayerActivity openMerged() throws Exception {
        VideoPlayerActivity player = openPlayer("1005", "三体", "暴风");
        // Waits for playback to start first, because the merged route arrives only after the
        // player is running.
        playing(player);
        RecyclerView rows = player.findViewById(R.id.rv_routes);
        waitFor("the merged route", () -> rows.getAdapter().getItemCount() == 2);
        return player;
    }

    @Test
    public void routePanelAndEpisodeDrawerChangeWhatPlays() throws Exception {
        VideoPlayerActivity film = openPlayer("3004", "坚如磐石", "墨斗");
        playing(film);
        press(film, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, shown(film, R.id.ll_route_panel));
        // Picking a route also closes the panel, as the next assertion shows.
        pick(film, R.id.rv_routes, 0);
        assertEquals(View.GONE, shown(film, R.id.ll_route_panel));
        assertEquals(StandIns.BASE + "/media/vod/modou/jianrupanshi.m3u8", playing(film));

        VideoPlayerActivity series = openPlayer("3002", "庆余年", "墨斗");
        playing(series);
        series.findViewById(R.id.btn_toggle_episodes).performClick();
        pick(series, R.id.rv_episodes, 1);
        // Index 1 in the drawer is episode 2.
        assertEquals(StandIns.BASE + "/media/vod/modou/qingyunian-2.m3u8", playing(series));
        // Advancing the looper clock lets episode 2 end, and the player moves on to episode 3 by
        // itself.
        idleFor(22000);
        assertEquals(StandIns.BASE + "/media/vod/modou/qingyunian-3.m3u8", playing(series));
        assertEquals("线路: 墨斗专线 | 当前: 第03集", text(series, R.id.tv_player_sub));
        idleFor(23000);
        // Once the last episode ends, nothing more plays and a toast says all episodes are done.
        assertEquals("全部剧集已播放完毕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingRouteFailsOverToTheNext() throws Exception {
        VideoPlayerActivity player = openPlayer("1001", "流浪地球", "暴风");
        // 暴风's first route fails, so playback lands on the next route, LZ专线, and a toast names it.
        assertEquals(StandIns.BASE + "/media/vod/baofeng/liulangdiqiu.m3u8", playing(player));
        assertEquals("当前线路异常，已自动为您切换至【LZ专线】", ShadowToast.getTextOfLatestToast());
        assertEquals("线路: LZ专线 | 当前: 正片", text(player, R.id.tv_player_sub));
    }

    @Test
    public void aspectRatioCyclesAndIsSaved() throws Exception {
        VideoPlayerActivity player = openPlayer("3001", "消失的她", "墨斗");
        Button ratio = player.findViewById(R.id.btn_aspect_ratio);
        List<String> labels = new ArrayList<>();
        labels.add(ratio.getText().toString());
        // Four clicks go through all four labels and wrap round to 16:9. Two further clicks then
        // give 16:9 → 铺满全屏 → 4:3, and that last choice is what PrefHelper holds.
        for (int i = 0; i < 4; i++) {
            ratio.performClick();
            labels.add(ratio.getText().toString());
        }
        assertEquals("[16:9, 铺满全屏, 4:3, 原始比例, 16:9]", labels.toString());
        ratio.performClick();
        ratio.performClick();
        assertEquals(PrefHelper.RATIO_4_3, PrefHelper.getAspectRatio(player));
    }

    @Test
    public void seekKeysWithinTheCommitDelayMergeIntoOneSeek() throws Exception {
        VideoPlayerActivity player = openPlayer("3001", "消失的她", "墨斗");
        playing(player);
        IjkVideoView view = player.findViewById(R.id.video_view);
        // About 5 s into the 30 s playlist.
        idleFor(5000);
        long from = view.getCurrentPosition();
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(500);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right press adds 10 s, and the two presses are summed into +20 s. The target shown
        // is 5 s + 20 s = 00:25 of 00:30.
        assertEquals("[+00:20]", text(player, R.id.tv_seek_delta));
        assertEquals("00:25 / 00:30", text(player, R.id.tv_seek_time));
        idleFor(500);
        // 500 ms after the second press no seek has happened yet, so ordinary playback alone keeps
        // the position under from + 2 s.
        assertTrue(view.getCurrentPosition() < from + 2000);
        idleFor(200);
        // 700 ms after the last key, one seek of 20 s has been made (300 ms tolerance). So the
        // commit falls between 500 and 700 ms after the last key, not after the first.
        assertEquals(from + 20000, view.getCurrentPosition(), 300);
    }

    @Test
    public void anotherSourcesRoutesForTheSameTitleAreMergedIn() throws Exception {
        VideoPlayerActivity player = openMerged();
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        // The merged route is listed after the source's own and is named with the other source in
        // front.
        assertEquals("[暴风专线, 魔都·魔都专线]", routes(player).toString());
        pick(player, R.id.rv_routes, 1);
        assertEquals(StandIns.BASE + "/media/vod/modu/santi-1.m3u8", playing(player));
    }

    @Test
    public void anotherRouteKeepsTheEpisodeOnlyWhereItHasIt() throws Exception {
        VideoPlayerActivity player = openMerged();
        // DOWN opens the episode drawer and UP the route panel, as the key test below checks.
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        pick(player, R.id.rv_episodes, 1);
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        pick(player, R.id.rv_routes, 1);
        // Episode 2 exists on the merged route, so switching routes keeps it.
        assertEquals(StandIns.BASE + "/media/vod/modu/santi-2.m3u8", playing(player));
        assertEquals("线路: 魔都·魔都专线 | 当前: 第02集", text(player, R.id.tv_player_sub));

        press(player, KeyEvent.KEYCODE_DPAD_UP);
        pick(player, R.id.rv_routes, 0);
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        pick(player, R.id.rv_episodes, 2);
        assertEquals(StandIns.BASE + "/media/vod/baofeng/santi-3.m3u8", playing(player));
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        pick(player, R.id.rv_routes, 1);
        // Episode 3 is not on the merged route, so switching to it plays its first episode
        // instead.
        assertEquals(StandIns.BASE + "/media/vod/modu/santi-1.m3u8", playing(player));
    }

    @Test
    public void keysOpenOneListAtATimeAndBackStepsOutBeforeLeaving() throws Exception {
        VideoPlayerActivity player = openPlayer("3002", "庆余年", "墨斗");
        playing(player);
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, shown(player, R.id.ll_route_panel));
        // With the route panel open, DOWN only closes it; a second DOWN is needed to open the
        // drawer.
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.GONE, shown(player, R.id.ll_route_panel));
        assertEquals(View.GONE, shown(player, R.id.ll_episode_drawer));
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, shown(player, R.id.ll_episode_drawer));
        // While the drawer is open, RIGHT does not start a seek.
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.GONE, shown(player, R.id.ll_seek_hud));
        press(player, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.GONE, shown(player, R.id.ll_episode_drawer));
        assertEquals(View.GONE, shown(player, R.id.ll_route_panel));

        // Opening the episodes by button while the routes are open leaves only the drawer shown.
        player.findViewById(R.id.btn_toggle_routes).performClick();
        player.findViewById(R.id.btn_toggle_episodes).performClick();
        assertEquals(View.GONE, shown(player, R.id.ll_route_panel));
        assertEquals(View.VISIBLE, shown(player, R.id.ll_episode_drawer));
        // BACK first closes the drawer, then hides the bottom bar, and only the third press
        // finishes the activity.
        press(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, shown(player, R.id.ll_episode_drawer));
        press(player, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, shown(player, R.id.ll_bottom_bar));
        assertFalse(player.isFinishing());
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
    }
}
