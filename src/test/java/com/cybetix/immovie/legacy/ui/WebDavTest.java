package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.field;
import static com.cybetix.immovie.legacy.TestSupport.names;
import static com.cybetix.immovie.legacy.TestSupport.press;
import static com.cybetix.immovie.legacy.TestSupport.proxyPrefix;
import static com.cybetix.immovie.legacy.TestSupport.start;
import static com.cybetix.immovie.legacy.TestSupport.startNext;
import static com.cybetix.immovie.legacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.core.IjkVideoView;
import com.cybetix.immovie.legacy.model.WebDavConfig;
import com.cybetix.immovie.legacy.net.WebDavClient;
import com.cybetix.immovie.legacy.util.WebDavStorage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WebDavTest {

    private static final String DAV = StandIns.WEBDAV_URL;

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<String> rows(RecyclerView list, int textId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity webDavTab() {
        MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class));
        // The initial focus, 100 ms after start, lands on the favourites tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(main.findViewById(R.id.nav_webdav));
        return main;
    }

    private static AlertDialog latestDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void fill(AlertDialog form, String name, String url) {
        ((EditText) form.findViewById(R.id.et_webdav_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_webdav_url)).setText(url);
        ((EditText) form.findViewById(R.id.et_webdav_user)).setText(StandIns.WEBDAV_USER);
        ((EditText) form.findViewById(R.id.et_webdav_pass)).setText(StandIns.WEBDAV_PASS);
        click(form.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static WebDavBrowserActivity browse(WebDavConfig config) {
        WebDavBrowserActivity browser = start(WebDavBrowserActivity.class,
                new Intent(app(), WebDavBrowserActivity.class).putExtra("config", config));
        loaded(browser);
        return browser;
    }

    private static void loaded(WebDavBrowserActivity browser) {
        waitFor("the listing", () -> browser.findViewById(R.id.pb_webdav_loading).getVisibility() == View.GONE);
    }

    private static void open(WebDavBrowserActivity browser, String name) {
        RecyclerView files = browser.findViewById(R.id.rv_webdav_files);
        click(files.getChildAt(rows(files, R.id.tv_file_name).indexOf(name)));
        loaded(browser);
    }

    @Test
    public void configsAreAddedEditedAndDeletedBehindTheLocalEntry() {
        MainActivity main = webDavTab();
        RecyclerView list = main.findViewById(R.id.rv_webdav);
        assertEquals("[本地存储]", rows(list, R.id.tv_webdav_name).toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.btn_delete_webdav).getVisibility());

        click(main.findViewById(R.id.btn_add_webdav));
        fill(latestDialog("添加 WebDAV 配置"), "空地址", "  ");
        assertEquals("服务器地址不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());

        click(main.findViewById(R.id.btn_add_webdav));
        fill(latestDialog("添加 WebDAV 配置"), "家里", DAV);
        assertEquals("[本地存储, 家里]", rows(list, R.id.tv_webdav_name).toString());

        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = latestDialog("编辑 WebDAV 配置");
        assertEquals(DAV, ((EditText) edit.findViewById(R.id.et_webdav_url)).getText().toString());
        assertEquals("家里", ((EditText) edit.findViewById(R.id.et_webdav_name)).getText().toString());
        fill(edit, "书房", DAV + "电影/");
        assertEquals("[本地存储, 书房]", rows(list, R.id.tv_webdav_name).toString());
        assertEquals(DAV + "电影/", ((TextView) list.getChildAt(1).findViewById(R.id.tv_webdav_url)).getText());

        click(list.getChildAt(1).findViewById(R.id.btn_delete_webdav));
        click(latestDialog("删除网络盘配置").getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("[本地存储]", rows(list, R.id.tv_webdav_name).toString());
        assertEquals(1, WebDavStorage.loadConfigs(main).size());
    }

    @Test
    public void storageKeepsSavedConfigsByIdAndNeverTheLocalOne() {
        WebDavStorage.saveConfig(app(), WebDavConfig.createLocal());
        WebDavConfig first = new WebDavConfig(null, "甲", DAV, "u", "p", false);
        WebDavStorage.saveConfig(app(), first);
        WebDavStorage.saveConfig(app(), new WebDavConfig("", "乙", DAV, "", "", false));
        assertFalse(first.getId().isEmpty());

        first.setName("甲2");
        WebDavStorage.saveConfig(app(), first);
        WebDavStorage.deleteConfig(app(), WebDavConfig.LOCAL_ID);
        List<WebDavConfig> configs = WebDavStorage.loadConfigs(app());
        assertEquals("[本地存储, 甲2, 乙]", names(configs, WebDavConfig::getName).toString());
        assertTrue(configs.get(0).isLocal());
        assertEquals(first.getId(), configs.get(1).getId());
        assertEquals("p", configs.get(1).getPassword());
        WebDavStorage.deleteConfig(app(), WebDavStorage.loadConfigs(app()).get(2).getId());
        assertEquals("[本地存储, 甲2]", names(WebDavStorage.loadConfigs(app()), WebDavConfig::getName).toString());
    }

    @Test
    public void serverFoldersAreBrowsedAndAFilePlaysThroughTheProxyWithItsLogin() throws Exception {
        WebDavStorage.saveConfig(app(), new WebDavConfig(null, "NAS", DAV, StandIns.WEBDAV_USER, StandIns.WEBDAV_PASS, false));
        MainActivity main = webDavTab();
        click(((RecyclerView) main.findViewById(R.id.rv_webdav)).getChildAt(1));
        WebDavBrowserActivity browser = (WebDavBrowserActivity) startNext(main);
        loaded(browser);
        RecyclerView files = browser.findViewById(R.id.rv_webdav_files);
        assertEquals("[剧集, 电影]", rows(files, R.id.tv_file_name).toString());

        open(browser, "电影");
        assertEquals("NAS: /电影", ((TextView) browser.findViewById(R.id.tv_current_path)).getText().toString());
        assertEquals("[流浪地球.mp4, 满江红.mkv]", rows(files, R.id.tv_file_name).toString());
        click(browser.findViewById(R.id.btn_back_webdav));
        loaded(browser);
        open(browser, "剧集");
        open(browser, "狂飙");
        assertEquals("[第01集.mp4, 第02集.mkv]", rows(files, R.id.tv_file_name).toString());
        press(browser, KeyEvent.KEYCODE_BACK);
        loaded(browser);
        assertEquals("[狂飙, 三体预告.ts]", rows(files, R.id.tv_file_name).toString());
        press(browser, KeyEvent.KEYCODE_BACK);
        loaded(browser);
        assertEquals("[剧集, 电影]", rows(files, R.id.tv_file_name).toString());

        open(browser, "电影");
        open(browser, "流浪地球.mp4");
        Intent play = shadowOf(browser).peekNextStartedActivity();
        assertEquals("http://immovie:webdav-pass@localhost:18766/%E7%94%B5%E5%BD%B1/"
                + "%E6%B5%81%E6%B5%AA%E5%9C%B0%E7%90%83.mp4", play.getStringExtra("play_url"));
        IjkVideoView view = startNext(browser).findViewById(R.id.video_view);
        waitFor("the file to play", view::isPlaying);
        assertTrue(field(field(view, "mMediaPlayer"), "mDataSource").toString().startsWith(proxyPrefix()));
        press(browser, KeyEvent.KEYCODE_BACK);
        press(browser, KeyEvent.KEYCODE_BACK);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aSubfolderAddressListsRelativeToItAndAWrongPasswordShowsTheFailure() {
        WebDavBrowserActivity browser = browse(new WebDavConfig("s", "剧", DAV + "剧集", StandIns.WEBDAV_USER,
                StandIns.WEBDAV_PASS, false));
        open(browser, "狂飙");
        assertEquals("剧: /狂飙", ((TextView) browser.findViewById(R.id.tv_current_path)).getText().toString());
        assertEquals(2, ((RecyclerView) browser.findViewById(R.id.rv_webdav_files)).getChildCount());

        WebDavBrowserActivity denied = browse(new WebDavConfig("w", "W", DAV, StandIns.WEBDAV_USER, "wrong", false));
        TextView empty = denied.findViewById(R.id.tv_webdav_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("加载失败: HTTP 401", empty.getText().toString());
    }

    @Test
    public void localStorageListsFoldersAndVideosOnly() throws Exception {
        File dir = Files.createTempDirectory("webdav-local").toFile();
        assertTrue(new File(dir, "电视剧").mkdir());
        for (String name : new String[] {"b.MKV", "a.mp4", "notes.txt", ".hidden.mp4"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        List<WebDavClient.WebDavItem> listed = new ArrayList<>();
        WebDavClient.list(WebDavConfig.createLocal(), dir.getPath(), new WebDavClient.ListCallback() {
            @Override
            public void onSuccess(List<WebDavClient.WebDavItem> items) {
                listed.addAll(items);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor("the local listing", () -> !listed.isEmpty());
        List<String> names = new ArrayList<>();
        for (WebDavClient.WebDavItem item : listed) names.add(item.getName() + (item.isDirectory() ? "/" : ""));
        assertEquals("[电视剧/, a.mp4, b.MKV]", names.toString());
        assertEquals(new File(dir, "a.mp4").getAbsolutePath(), listed.get(1).getFullUrl());
        assertEquals(new File(dir, "电视剧").getAbsolutePath(), listed.get(0).getPath());
    }
}

