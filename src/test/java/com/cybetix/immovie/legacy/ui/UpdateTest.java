package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.start;
import static com.cybetix.immovie.legacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cybetix.immovie.legacy.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    private MainActivity mMain;

    @Before
    public void openSettings() throws Exception {
        File pkg = File.createTempFile("update", ".apk");
        Files.write(pkg.toPath(), "immovie legacy 1.0.1".getBytes(StandardCharsets.UTF_8));
        StandIns.updatePackage = pkg;
        Context app = RuntimeEnvironment.getApplication();
        // A LAN host that is down comes first, as on a box away from home.
        app.getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit()
                .putString("update_hosts", "http://localhost:1," + StandIns.BASE).commit();
        mMain = start(MainActivity.class, new Intent(app, MainActivity.class));
        mMain.findViewById(R.id.nav_settings).performClick();
        mMain.findViewById(R.id.card_setting_check_update).performClick();
    }

    private static AlertDialog dialogTitled(String title) {
        waitFor(title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalledThroughTheFileProvider() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(mMain.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(mMain.getPackageManager()).addIntentFilterForActivity(installer, filter);

        dialogTitled("发现新版本 v1.0.1").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialogTitled("TV版更新下载完成").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the installer", () -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent install = shadowOf(mMain).getNextStartedActivity();
        assertEquals("com.cybetix.immovie.legacy.fileprovider", install.getData().getAuthority());
        assertEquals("immovie-legacy-v1.0.1-101.apk", install.getData().getLastPathSegment());
    }

    @Test
    public void packageThatFailsTheChecksumIsRefused() throws Exception {
        AlertDialog offer = dialogTitled("发现新版本 v1.0.1");
        // Same size, other bytes: only the sha256 tells them apart.
        Files.write(StandIns.updatePackage.toPath(), "IMMOVIE LEGACY 1.0.1".getBytes(StandardCharsets.UTF_8));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> "所有下载通道均连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals("TV版更新下载完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(mMain).peekNextStartedActivity());
    }
}
