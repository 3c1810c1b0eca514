/*
 * UI tests of favourites across VideoPlayerActivity and MainActivity under Robolectric. A video is
 * favourited from the player's button, its card on the home grid reopens the player with the same
 * extras, and a long press with a confirming dialog removes it. The @Before step deletes favourite
 * 1004 so every test starts without it. The player is used only once its video reports a duration.
 */
package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.start;
import static com.cybetix.immovie.legacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.db.DbHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * This API is passed to the player and must come back unchanged in the intent that the card
     * starts.
     */
    private static final String API = StandIns.BASE + "/cms/baofeng/api.php/provide/vod/";

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    @Before
    public void noFavorites() {
        // The database outlives each test, so the favourite added by one test would otherwise show
        // up in the next.
        DbHelper.getInstance().removeFavorite("1004");
    }

    private static VideoPlayerActivity player() {
        // The four extras name the video, its title, its source and its API, and the card must
        // reproduce all four.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("extra_vod_id", "1004").putExtra("extra_vod_name", "狂飙")
                .putExtra("extra_source_name", "暴风").putExtra("extra_source_api", API);
        VideoPlayerActivity player = start(VideoPlayerActivity.class, intent);
        IjkVideoView view = player.findViewById(R.id.video_view);
        // A positive duration means the media has been prepared, so later clicks happen after
        // playback is set up.
        waitFor("the player to prepare", () -> view.getDuration() > 0);
        return player;
    }

    private static MainActivity main() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Checks the button's label before clicking, so the wrong button cannot be pressed silently.
     * Idling the main looper then lets the dialog's posted work, such as the list refresh and the
     * toast, run before the asserts. HistoryTest reuses this helper.
     */
    static void answer(int which, String label) {
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
        assertEquals(label, button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouriteFromThePlayerOpensFromTheHomeGridAndIsRemovedOnLongPress() {
        player().findViewById(R.id.btn_favorite).performClick();

        MainActivity main = main();
        RecyclerView grid = main.findViewById(R.id.rv_favorites);
        // Exactly one card is shown, the one favourited from the player just above.
        assertEquals(1, grid.getChildCount());
        View card = grid.getChildAt(0);
        assertEquals("狂飙", ((TextView) card.findViewById(R.id.tv_title)).getText().toString());
        card.performClick();
        // The started intent is captured rather than launched, so its extras can be checked
        // directly.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1004", opened.getStringExtra("extra_vod_id"));
        assertEquals("狂飙", opened.getStringExtra("extra_vod_name"));
        assertEquals("暴风", opened.getStringExtra("extra_source_name"));
        assertEquals(API, opened.getStringExtra("extra_source_api"));

        // Confirming 移除 removes the card, swaps the grid for the empty view and shows a toast.
        card.performLongClick();
        answer(AlertDialog.BUTTON_POSITIVE, "移除");
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_empty_favorites).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals("已移除收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonShowsTheStoredStateAndTheGridFollowsItOnReturn() {
        // The label reflects the stored state: "+ 收藏" before the click, then "★ 已收藏" in a second
        // player started afterwards, so the state is read from the database rather than held by
        // one activity.
        Button button = player().findViewById(R.id.btn_favorite);
        assertEquals("+ 收藏", button.getText().toString());
        button.performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("★ 已收藏", ((Button) player().findViewById(R.id.btn_favorite)).getText().toString());

        // buildActivity gives a controller, so the home screen can be paused and resumed by hand.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = home.get().findViewById(R.id.rv_favorites);
        // Idling lets the grid load and lay out its card before getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        View card = grid.getChildAt(0);
        // The card's remarks show the episode count, 全3集.
        assertEquals("全3集", ((TextView) card.findViewById(R.id.tv_remarks)).getText().toString());
        card.performLongClick();
        // Cancelling keeps both the card and the database row.
        answer(AlertDialog.BUTTON_NEGATIVE, "取消");
        assertEquals(1, grid.getAdapter().getItemCount());
        assertTrue(DbHelper.getInstance().isFavorite("1004"));

        // The favourite is removed while home is paused. Only after resume does the grid reload
        // and show zero items with the empty view.
        home.pause();
        button.performClick();
        assertEquals("+ 收藏", button.getText().toString());
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        home.resume();
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.ll_empty_favorites).getVisibility());
    }
}
