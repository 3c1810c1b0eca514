/*
 * Drives LiveTvActivity with D-pad keys and drawer clicks against the local live sources. The
 * tests cover switching lines and channels, a channel with no lines, the last channel coming back
 * on reopening, and the category drawer with favourites. Reflection reads the activity's
 * mVideoView and the player's mMediaPlayer and mDataSource to find out which URL is prepared.
 */
package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.field;
import static com.cybetix.immovie.legacy.TestSupport.press;
import static com.cybetix.immovie.legacy.TestSupport.start;
import static com.cybetix.immovie.legacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.source.LiveSourceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {

    private static final String LIVE = StandIns.BASE + "/media/live/";

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    private static LiveTvActivity open() {
        LiveTvActivity live = start(LiveTvActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveTvActivity.class));
        // A non-empty OSD name means the channels have loaded and one has been selected.
        waitFor("the channels", () -> !text(live, R.id.tv_osd_name).isEmpty());
        return live;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(LiveTvActivity live, int id) {
        // Looks the view up through the window's decor view.
        return text(live.getWindow().getDecorView(), id);
    }

    /** Waits until the player is prepared on a URL that starts with the given one. */
    private static void playing(LiveTvActivity live, String url) throws Exception {
        IjkVideoView view = (IjkVideoView) field(live, "mVideoView");
        // The check requires a prepared player. Matching on a prefix lets dynamic URLs carry any
        // token.
        waitFor(url, () -> view.getDuration() > 0 && source(view).startsWith(url));
    }

    private static String source(IjkVideoView view) {
        try {
            // Wraps field's checked exception so this can run inside the waitFor condition.
            return (String) field(field(view, "mMediaPlayer"), "mDataSource");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads only the rows that are laid out, in on-screen order.
     */
    private static List<String> rows(LiveTvActivity live, int listId, int textId) {
        RecyclerView list = live.findViewById(listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), textId));
        return rows;
    }

    /**
     * Clicks the row whose text matches, then idles the main looper so the click's effects run.
     */
    private static void click(LiveTvActivity live, int listId, int textId, String row) {
        RecyclerView list = live.findViewById(listId);
        list.getChildAt(rows(live, listId, textId).indexOf(row)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysSwitchChannelsAndLinesAndTheLastChannelComesBack() throws Exception {
        // Clearing the saved channel makes the first channel the starting point.
        LiveSourceManager.getInstance().setLastChannelId("");
        LiveTvActivity live = open();
        assertEquals("汕头综合", text(live, R.id.tv_osd_name));
        // The line OSD shows the label and its place as (n/total).
        assertEquals("高清 (1/2)", text(live, R.id.tv_osd_line));
        playing(live, LIVE + "shantou-zh-hd.m3u8?token=");

        // Right cycles through lines and wraps from 2/2 back to 1/2, and left goes back to 2/2.
        press(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("标清 (2/2)", text(live, R.id.tv_osd_line));
        playing(live, LIVE + "shantou-zh.m3u8");
        press(live, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("高清 (1/2)", text(live, R.id.tv_osd_line));
        press(live, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("标清 (2/2)", text(live, R.id.tv_osd_line));

        // Down moves to the next channel, whose dynamic line resolves to a tokenised URL.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("汕头经济生活", text(live, R.id.tv_osd_name));
        playing(live, LIVE + "shantou-jj.m3u8?token=");
        // The offline channel shows its reason, and no media player is left.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, live.findViewById(R.id.tv_live_error).getVisibility());
        assertEquals("信号维护中，暂停直播", text(live, R.id.tv_live_error));
        Object view = field(live, "mVideoView");
        assertNull(field(view, "mMediaPlayer"));
        // Up starts resolving 汕头经济生活's line; its answer waits in the main looper until the
        // key back down to the channel without lines has been handled.
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        Thread.sleep(500);
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        // Still no player after that answer arrives, so the result resolved for the previous
        // channel is not played here.
        assertNull(field(view, "mMediaPlayer"));

        // From 汕头文旅体育, the first two ups reach 汕头经济生活 and then 汕头综合. The third wraps to the last
        // channel, 08 湖南卫视.
        for (int i = 0; i < 3; i++) press(live, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("湖南卫视", text(live, R.id.tv_osd_name));
        assertEquals("08", text(live, R.id.tv_osd_number));
        playing(live, LIVE + "hunan.m3u8");
        // Down from the last channel wraps to 汕头综合, and up returns to 湖南卫视 so that it is the last
        // channel watched.
        press(live, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("汕头综合", text(live, R.id.tv_osd_name));
        press(live, KeyEvent.KEYCODE_DPAD_UP);

        // Reopening the activity restores channel 08 and plays it again.
        LiveTvActivity next = open();
        assertEquals("08", text(next, R.id.tv_osd_number));
        playing(next, LIVE + "hunan.m3u8");
    }

    @Test
    public void drawerListsCategoriesAndTheFavourites() throws Exception {
        // Favourites are keyed by channel id. M3U ids read source:group:name, while Shantou ones
        // read shantou:stjj.
        LiveSourceManager.getInstance().toggleFavorite("m3u:央视频道:CCTV-1 综合");
        LiveSourceManager.getInstance().toggleFavorite("shantou:stjj");
        LiveTvActivity live = open();
        // Center opens the drawer with 全部 and 收藏 ahead of the groups.
        press(live, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[全部, 收藏, 汕头台, 广播, 央视频道, 卫视频道]",
                rows(live, R.id.rv_categories, R.id.tv_live_cat_name).toString());

        click(live, R.id.rv_categories, R.id.tv_live_cat_name, "收藏");
        // Favourites follow channel order: CCTV-1 was favourited first but is listed after the
        // Shantou channel.
        assertEquals("[汕头经济生活, CCTV-1 综合]", rows(live, R.id.rv_channels, R.id.tv_live_ch_name).toString());
        assertEquals("线路 1 (2条线)", text(((RecyclerView) live.findViewById(R.id.rv_channels)).getChildAt(1),
                R.id.tv_live_ch_line));
        click(live, R.id.rv_channels, R.id.tv_live_ch_name, "CCTV-1 综合");
        assertEquals(View.GONE, live.findViewById(R.id.ll_channel_drawer).getVisibility());
        assertEquals("05", text(live, R.id.tv_osd_number));
        assertEquals("线路 1 (1/2)", text(live, R.id.tv_osd_line));
        playing(live, LIVE + "cctv1.m3u8");
    }
}
