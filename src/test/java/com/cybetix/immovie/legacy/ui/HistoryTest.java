/*
 * Tests watch history. The player saves progress when it is paused or left. HistoryActivity lists
 * entries with their progress and source, reopens a video where it stopped, and deletes one entry
 * or clears them all. A saved position is restored only inside a window. The @Before step clears
 * all history, and save() writes entries through DbHelper directly for tests that don't need
 * playback.
 */
package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.press;
import static com.cybetix.immovie.legacy.TestSupport.start;
import static com.cybetix.immovie.legacy.TestSupport.startNext;
import static com.cybetix.immovie.legacy.ui.FavoritesTest.answer;
import static com.cybetix.immovie.legacy.TestSupport.idleFor;
import static com.cybetix.immovie.legacy.TestSupport.openPlayer;
import static com.cybetix.immovie.legacy.TestSupport.pick;
import static com.cybetix.immovie.legacy.TestSupport.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.db.DbHelper;
import com.cybetix.immovie.legacy.model.HistoryItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @Before
    public void noHistory() {
        DbHelper.getInstance().clearAllHistory();
    }

    private static HistoryActivity history() {
        return start(HistoryActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
    }

    /**
     * Searches only the cards that are laid out and fails loudly when the title is absent.
     */
    private static View card(HistoryActivity history, String title) {
        RecyclerView grid = history.findViewById(R.id.rv_history);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (title.equals(text(card, R.id.tv_title))) return card;
        }
        throw new AssertionError("no card " + title);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static long position(VideoPlayerActivity player) {
        return ((IjkVideoView) player.findViewById(R.id.video_view)).getCurrentPosition();
    }

    /**
     * Each call writes one history entry for the id. A blank source name is shown as "历史" in the
     * list.
     */
    private static void save(String id, String name, String source, int episode, String episodeName,
            long position, long duration) {
        HistoryItem item = new HistoryItem();
        item.setVodId(id);
        item.setVodName(name);
        item.setSourceName(source);
        item.setEpisodeIndex(episode);
        item.setEpisodeName(episodeName);
        item.setPositionMs(position);
        item.setDurationMs(duration);
        DbHelper.getInstance().saveHistory(item);
    }

    @Test
    public void leavingThePlayerIsListedWithItsProgressAndOpeningItResumesThere() throws Exception {
        // Down reveals the episode list, where index 1, 第02集, is picked and played for 8.9 s
        // before leaving with back.
        VideoPlayerActivity player = openPlayer("1004", "狂飙", "暴风");
        playing(player);
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        pick(player, R.id.rv_episodes, 1);
        playing(player);
        idleFor(8900);
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());

        HistoryActivity history = history();
        View card = card(history, "狂飙");
        // The remark combines the episode name with the percentage watched.
        assertEquals("第02集 (40%)", text(card, R.id.tv_remarks));
        assertEquals("暴风", text(card, R.id.tv_source_tag));
        card.performClick();
        VideoPlayerActivity resumed = (VideoPlayerActivity) startNext(history);
        assertEquals(StandIns.BASE + "/media/vod/baofeng/kuangbiao-2.m3u8", playing(resumed));
        // The position comes back within 200 ms of 8900. The toast shows 00:08 for 8900 ms, so the
        // seconds are cut rather than rounded.
        assertEquals(8900, position(resumed), 200);
        assertEquals("已为您恢复至上次播放进度 00:08", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pausingSavesTheSpotAndBackSavesAPendingSeekTarget() throws Exception {
        // Built through a controller so pause and resume can be called. Only the source name is
        // given, with no API extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("extra_vod_id", "1004").putExtra("extra_vod_name", "狂飙")
                .putExtra("extra_source_name", "暴风");
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity player = controller.get();
        playing(player);
        idleFor(12000);
        // Pausing alone saves episode 0, its name, about 12000 ms and the 21000 ms duration.
        controller.pause();
        HistoryItem saved = DbHelper.getInstance().getHistory("1004");
        assertEquals(0, saved.getEpisodeIndex());
        assertEquals("第01集", saved.getEpisodeName());
        assertEquals(12000, saved.getPositionMs(), 200);
        assertEquals(21000, saved.getDurationMs());

        controller.resume();
        // Left moves the target from about 12000 to 2000. After two back presses finish the
        // activity, that target is what gets stored.
        press(player, KeyEvent.KEYCODE_DPAD_LEFT);
        press(player, KeyEvent.KEYCODE_BACK);
        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        assertEquals(2000, DbHelper.getInstance().getHistory("1004").getPositionMs(), 200);
    }

    @Test
    public void longPressDeletesOneEntryAndClearEmptiesTheList() {
        save("1004", "狂飙", "暴风", 1, "第02集", 0, 22000);
        save("3002", "庆余年", "", 0, "第01集", 10500, 21000);
        HistoryActivity history = history();
        // A position of 0 shows "看至:" and the episode name instead of a percentage. 10500 of 21000
        // is shown as 50%, and the empty source appears as 历史.
        assertEquals("看至: 第02集", text(card(history, "狂飙"), R.id.tv_remarks));
        assertEquals("第01集 (50%)", text(card(history, "庆余年"), R.id.tv_remarks));
        assertEquals("历史", text(card(history, "庆余年"), R.id.tv_source_tag));

        card(history, "狂飙").performLongClick();
        // Cancelling the dialog keeps both entries.
        answer(AlertDialog.BUTTON_NEGATIVE, "取消");
        assertEquals(2, ((RecyclerView) history.findViewById(R.id.rv_history)).getAdapter().getItemCount());
        card(history, "狂飙").performLongClick();
        answer(AlertDialog.BUTTON_POSITIVE, "删除");
        assertNull(DbHelper.getInstance().getHistory("1004"));
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.rv_history)).getAdapter().getItemCount());

        history.findViewById(R.id.btn_clear_history).performClick();
        // Confirming 清空 empties the table, hides the list and shows the empty text.
        answer(AlertDialog.BUTTON_POSITIVE, "清空");
        assertTrue(DbHelper.getInstance().getHistoryList(100).isEmpty());
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_empty_history).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.rv_history).getVisibility());
        assertEquals("播放历史已清空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSavedPositionIsRestoredOnlyPastFiveSecondsAndBeforeTheLastTen() throws Exception {
        // With a 30000 ms duration, 5000 restarts at 0, 5001 and 19999 are restored, and 20000,
        // which is 30000 minus 10000, restarts at 0. Restoring needs position > 5000 and position
        // < duration - 10000.
        long[][] savedAndExpected = {{5000, 0}, {5001, 5001}, {19999, 19999}, {20000, 0}};
        for (long[] c : savedAndExpected) {
            // Each round overwrites the entry for 3001 before opening the player again.
            save("3001", "消失的她", "墨斗", 0, "正片", c[0], 30000);
            VideoPlayerActivity player = openPlayer("3001", "消失的她", "墨斗");
            playing(player);
            assertEquals("saved " + c[0], c[1], position(player), 100);
        }

        // The saved episode index 1 opens episode 2 at 8000 ms.
        save("3002", "庆余年", "墨斗", 1, "第02集", 8000, 22000);
        VideoPlayerActivity series = openPlayer("3002", "庆余年", "墨斗");
        assertEquals(StandIns.BASE + "/media/vod/modou/qingyunian-2.m3u8", playing(series));
        assertEquals(8000, position(series), 100);
        // 8000 + 14000 reaches 22000, the duration saved for this episode, and playback moves on
        // to episode 3 from 0.
        idleFor(14000);
        assertEquals(StandIns.BASE + "/media/vod/modou/qingyunian-3.m3u8", playing(series));
        assertEquals(0, position(series), 100);
    }
}
