/*
 * Starts the app under Robolectric from its manifest launcher entries and walks through its
 * screens. It resolves the two launcher activities and starts the one that is not live TV as
 * MainActivity. It then checks the database, site list and proxy that the app set up. Next it
 * clicks the navigation and header buttons and starts each activity the app asked for with
 * TestSupport.startNext. The player is started directly, and the live entry is started last.
 */
package com.cybetix.immovie.legacy;

import static com.cybetix.immovie.legacy.TestSupport.startNext;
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

import com.cybetix.immovie.legacy.core.LocalProxyServer;
import com.cybetix.immovie.legacy.db.DbHelper;
import com.cybetix.immovie.legacy.source.SourceManager;
import com.cybetix.immovie.legacy.ui.HistoryActivity;
import com.cybetix.immovie.legacy.ui.LiveTvActivity;
import com.cybetix.immovie.legacy.ui.MainActivity;
import com.cybetix.immovie.legacy.ui.SearchActivity;
import com.cybetix.immovie.legacy.ui.VideoPlayerActivity;
import com.cybetix.immovie.legacy.ui.WebDavBrowserActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher entries: the app sets up its
 * database, site list and local proxy, MainActivity shows the empty favourites, and every screen
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherEntriesOpenEveryScreen() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly two activities answer ACTION_MAIN with CATEGORY_LAUNCHER in the app's package;
        // any other count fails here.
        assertEquals(2, entries.size());

        // The app's entry is MainActivity; the other launcher entry, labelled 电视直播, is live TV.
        ResolveInfo live = entries.get(0).loadLabel(app.getPackageManager()).toString().equals("电视直播")
                ? entries.get(0) : entries.get(1);
        // With two entries, indexOf(live) is 0 or 1, and XOR with 1 gives the other index. For
        // example, live at 1 gives 1 ^ 1 = 0, so MainActivity starts through its own launcher
        // entry.
        MainActivity main = (MainActivity) start(entries.get(entries.indexOf(live) ^ 1), launcher);
        assertNotNull(DbHelper.getInstance());
        // The site list must hold five sites once start-up has finished.
        assertEquals(5, SourceManager.getInstance().getSites().size());
        assertTrue(LocalProxyServer.getInstance().isRunning());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_favorites).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_empty_favorites).getVisibility());

        main.findViewById(R.id.nav_webdav).performClick();
        // Idling the main looper lets the WebDav tab's list lay out, so
        // findViewHolderForAdapterPosition(0) has a holder to return before the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_webdav).getVisibility());
        ((RecyclerView) main.findViewById(R.id.rv_webdav)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // startNext reads the intent that the row click recorded and starts the activity it names.
        assertTrue(startNext(main) instanceof WebDavBrowserActivity);
        main.findViewById(R.id.nav_settings).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_tab_settings).getVisibility());
        main.findViewById(R.id.nav_favorite).performClick();
        main.findViewById(R.id.btn_search).performClick();
        assertTrue(startNext(main) instanceof SearchActivity);
        main.findViewById(R.id.btn_history).performClick();
        assertTrue(startNext(main) instanceof HistoryActivity);
        // The player gets only a play_url extra; the check is that setup returns an activity, not
        // that playback begins.
        assertNotNull(TestSupport.start(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("play_url", "http://localhost:1/a.m3u8")));

        // The live entry is started with a copy of the launcher intent aimed at its component, so
        // it sees the same action and category that the system launcher would send.
        assertTrue(start(live, launcher) instanceof LiveTvActivity);
    }

    /**
     * Loads the entry's activity class by name and starts it with a copy of the launcher intent
     * set to that component.
     */
    private static Activity start(ResolveInfo entry, Intent launcher) throws Exception {
        return TestSupport.start(Class.forName(entry.activityInfo.name).asSubclass(Activity.class),
                new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
    }
}
