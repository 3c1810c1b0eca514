package com.cybetix.immovie.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.ui.HistoryActivity;
import com.cybetix.immovie.legacy.ui.LiveTvActivity;
import com.cybetix.immovie.legacy.ui.MainActivity;
import com.cybetix.immovie.legacy.ui.SearchActivity;
import com.cybetix.immovie.legacy.ui.VideoPlayerActivity;
import com.cybetix.immovie.legacy.ui.WebDavBrowserActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, from the manifest's launcher entries, and opens every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherEntriesOpenEveryScreen() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, entries.size());

        // The app's entry is MainActivity; the other launcher entry, labelled 电视直播, is live TV.
        ResolveInfo live = entries.get(0).loadLabel(app.getPackageManager()).toString().equals("电视直播")
                ? entries.get(0) : entries.get(1);
        MainActivity main = (MainActivity) start(entries.get(entries.indexOf(live) ^ 1), launcher);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_favorites).getVisibility());
        main.findViewById(R.id.nav_webdav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_webdav).getVisibility());
        RecyclerView configs = main.findViewById(R.id.rv_webdav);
        configs.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(open(main) instanceof WebDavBrowserActivity);
        main.findViewById(R.id.nav_settings).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_settings).getVisibility());
        main.findViewById(R.id.nav_favorite).performClick();
        main.findViewById(R.id.btn_search).performClick();
        assertTrue(open(main) instanceof SearchActivity);
        main.findViewById(R.id.btn_history).performClick();
        assertTrue(open(main) instanceof HistoryActivity);

        Intent play = new Intent(app, VideoPlayerActivity.class).putExtra("play_url", "http://localhost:1/a.m3u8");
        assertNotNull(Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get());

        assertTrue(start(live, launcher) instanceof LiveTvActivity);
    }

    private static Activity start(ResolveInfo entry, Intent launcher) throws Exception {
        Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(
                entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that the given one asked for. */
    private static Activity open(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
