/*
 * Robolectric tests of the update check started from the settings screen in MainActivity. Before
 * each test, a temporary file with known text becomes StandIns.updatePackage, a host list with a
 * dead local host first is stored in the "upgrade" preferences, and the check is clicked. The
 * tests then follow the offer dialog through download, checksum and signature checks, to the
 * install intent through the FileProvider and the file modes on disk. They also cover refusal of a
 * bad or foreign package and a host that accepts but never answers. `refused` is the shared check
 * that nothing was installed.
 */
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
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.cybetix.immovie.legacy.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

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
        // 20 bytes of text. The checksum test below replaces them with 20 other bytes.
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

    /** Where the app keeps the downloaded package: under its cache, as Robolectric reports no external storage. */
    private File updateFile(String suffix) {
        // The final name of the downloaded package. The same name with ".part" is registered below
        // for the archive check.
        return new File(mMain.getCacheDir(), "updates/immovie-legacy-v1.0.1-101.apk" + suffix);
    }

    private static String mode(File f) throws Exception {
        // Gives a string like "rw-r--r--".
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
    }

    private void refused(AlertDialog offer) {
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused package ends with the same toast as a download that never connected, with no
        // completion dialog and no activity started.
        waitFor("the refusal", () -> "所有下载通道均连接失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals("TV版更新下载完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(mMain).peekNextStartedActivity());
    }

    /** Robolectric cannot read an archive's signatures: the download is given this app's name and certificate. */
    private void downloadSignedAsThisApp() {
        // Giving the installed app and the archive the same Signature makes their certificates
        // match. The archive info is registered on the ".part" path, which is where the check
        // reads it.
        Signature cert = new Signature("308201a0");
        shadowOf(mMain.getPackageManager()).getInternalMutablePackageInfo(mMain.getPackageName()).signatures = new Signature[] {cert};
        PackageInfo apk = new PackageInfo();
        apk.packageName = mMain.getPackageName();
        apk.signatures = new Signature[] {cert};
        shadowOf(mMain.getPackageManager()).setPackageArchiveInfo(updateFile(".part").getPath(), apk);
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalledThroughTheFileProvider() throws Exception {
        downloadSignedAsThisApp();
        File cache = mMain.getCacheDir();
        // Registers an activity that handles VIEW of a content: APK, so the install intent
        // resolves to something.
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
        // The package reaches the installer as a content URI from the app's FileProvider, not as a
        // file path.
        assertEquals("com.cybetix.immovie.legacy.fileprovider", install.getData().getAuthority());
        assertEquals("immovie-legacy-v1.0.1-101.apk", install.getData().getLastPathSegment());
        // Readable for the installer, writable by no one else; the cache and data folders can be
        // passed through, not listed.
        waitFor("the package readable", () -> {
            try {
                // The package is rw-r--r-- and its folder rwxr-xr-x. The cache folder is rwxrwx--x
                // and its parent rwxr-x--x, both passable but not listable by others.
                return mode(updateFile("")).equals("rw-r--r--") && mode(updateFile("").getParentFile()).equals("rwxr-xr-x")
                        && mode(cache).equals("rwxrwx--x") && mode(cache.getParentFile()).equals("rwxr-x--x");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void packageThatFailsTheChecksumIsRefused() throws Exception {
        downloadSignedAsThisApp();
        AlertDialog offer = dialogTitled("发现新版本 v1.0.1");
        // Same size, other bytes: only the sha256 tells them apart.
        Files.write(StandIns.updatePackage.toPath(), "IMMOVIE LEGACY 1.0.1".getBytes(StandardCharsets.UTF_8));
        refused(offer);
    }

    @Test
    public void packageThatIsNotThisAppSignedIsRefusedDownloadedOrCached() throws Exception {
        // Size and sha256 match the manifest, but the package is the stand-in's text, not this app signed.
        refused(dialogTitled("发现新版本 v1.0.1"));
        // Clears the toast so the second refusal waits for a fresh one, not the first.
        ShadowToast.reset();
        // Places the unsigned package under its final name, so a copy already in the cache must be
        // refused too.
        Files.copy(StandIns.updatePackage.toPath(), updateFile("").toPath());
        mMain.findViewById(R.id.card_setting_check_update).performClick();
        refused(dialogTitled("发现新版本 v1.0.1"));
    }

    @Test
    public void hostThatNeverAnswersIsGivenUpForTheNext() throws Exception {
        AlertDialog first = dialogTitled("发现新版本 v1.0.1");
        // Port 0 binds a free port. Connections are accepted but nothing is ever sent back.
        try (ServerSocket silent = new ServerSocket(0)) {
            mMain.getSharedPreferences("upgrade", Context.MODE_PRIVATE).edit()
                    .putString("update_hosts", "http://localhost:" + silent.getLocalPort() + "," + StandIns.BASE).commit();
            mMain.findViewById(R.id.card_setting_check_update).performClick();
            Thread.sleep(15000); // the silent host is given up after the client's 20 s read timeout
            // Compared by identity with the first offer, so only a new dialog from the next host
            // ends the wait.
            waitFor("the offer from the next host", () -> ShadowAlertDialog.getLatestAlertDialog() != first
                    && "发现新版本 v1.0.1".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        }
    }
}
