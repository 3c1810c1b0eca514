/*
 * Robolectric tests of the settings screen in MainActivity. They pick choices in its dialogs and
 * check that each choice persists. The checks read it back from PrefHelper, from a freshly
 * initialised SourceManager, from a newly started MainActivity, and from a new VideoPlayerActivity
 * whose IjkVideoView fields are read by reflection through TestSupport.field. A last test clears
 * watch history saved through DbHelper.
 */
package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.field;
import static com.cybetix.immovie.legacy.TestSupport.openPlayer;
import static com.cybetix.immovie.legacy.TestSupport.playing;
import static com.cybetix.immovie.legacy.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.db.DbHelper;
import com.cybetix.immovie.legacy.model.HistoryItem;
import com.cybetix.immovie.legacy.source.SourceManager;
import com.cybetix.immovie.legacy.util.PrefHelper;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each call starts a new MainActivity, so its labels show what was stored, not what one screen
     * remembers. The looper runs for 1 s of clock time before the settings tab is clicked.
     */
    private static MainActivity settings() {
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.nav_settings).performClick();
        return main;
    }

    /** Opens the card's dialog, checks its title and picks the choice. */
    private static void choose(MainActivity main, int card, String title, int choice) {
        main.findViewById(card).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title makes sure the card opened the intended dialog before an item is
        // picked by index.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Starts the player with a direct play_url instead of a vod id, so it plays that URL.
     */
    private static IjkVideoView play(String url) {
        VideoPlayerActivity player = start(VideoPlayerActivity.class, new Intent(app(), VideoPlayerActivity.class)
                .putExtra("play_url", url).putExtra("extra_vod_name", "长安三万里"));
        return player.findViewById(R.id.video_view);
    }

    @Test
    public void chosenDefaultSourceIsKeptAndPlayedFrom() throws Exception {
        // Item 4 of the source dialog is 墨斗|点播.
        choose(settings(), R.id.card_setting_source, "设置默认采集源", 4);
        assertEquals("墨斗|点播", text(settings(), R.id.tv_current_source));
        assertEquals("墨斗|点播", PrefHelper.getActiveSourceName(app()));

        // A new SourceManager reads the stored name when it is initialised, as after a restart.
        SourceManager restarted = new SourceManager();
        restarted.init(app());
        assertEquals("墨斗|点播", restarted.getActiveSite().getName());
        // 3001 is on 墨斗 only.
        VideoPlayerActivity player = openPlayer("3001", "消失的她", null);
        assertEquals(StandIns.BASE + "/media/vod/modou/xiaoshideta.m3u8", playing(player));
    }

    @Test
    public void decodeModeAndAspectRatioAreKeptAndReachTheNextPlayer() throws Exception {
        String film = StandIns.BASE + "/media/vod/modou/changan.m3u8";
        // Before any choice, the player's options carry mediacodec=0.
        assertEquals("{4={mediacodec=0}}", field(field(play(film), "mMediaPlayer"), "mOptions").toString());

        MainActivity main = settings();
        // Item 1 of the decode dialog is MediaCodec and item 2 of the ratio dialog is 4:3, as the
        // labels read back below show.
        choose(main, R.id.card_setting_decode, "选择视频解码内核模式", 1);
        choose(main, R.id.card_setting_ratio, "设置默认画面比例", 2);
        MainActivity again = settings();
        assertEquals("MediaCodec 硬件加速", text(again, R.id.tv_current_decode));
        assertEquals("4:3 怀旧画幅", text(again, R.id.tv_current_ratio));

        IjkVideoView view = play(film);
        // The next player picks up both stored choices: mediacodec=1 in its options, and RATIO_4_3
        // in its view and on its ratio button.
        assertEquals("{4={mediacodec=1}}", field(field(view, "mMediaPlayer"), "mOptions").toString());
        assertEquals(PrefHelper.RATIO_4_3, field(view, "mAspectRatio"));
        VideoPlayerActivity player = (VideoPlayerActivity) view.getContext();
        assertEquals("4:3", ((TextView) player.findViewById(R.id.btn_aspect_ratio)).getText().toString());
    }

    @Test
    public void clearingRemovesTheHistory() {
        HistoryItem item = new HistoryItem();
        item.setVodId("1003");
        item.setVodName("流浪的猫鲍勃");
        // The history entry is saved straight through DbHelper, so the clear button is the only
        // thing that can remove it.
        DbHelper.getInstance().saveHistory(item);

        MainActivity main = settings();
        main.findViewById(R.id.card_setting_clear_cache).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("立即清除", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading up to 10 entries gives none, so the saved entry is gone.
        assertTrue(DbHelper.getInstance().getHistoryList(10).isEmpty());
        assertEquals("历史记录与图片缓存已清除", ShadowToast.getTextOfLatestToast());
    }
}
