/*
 * Robolectric tests of SearchActivity against the StandIns server. `search` types a keyword,
 * clicks search and waits for the progress bar to be gone. The other helpers read the tab rows as
 * "name count", the status line and the titles in the result grid. The tests cover filtering by
 * tab and opening a result in the player, blank and unmatched keywords, and the Enter key. The
 * last test counts tasks in UnifiedSourceService's private thread pool to check how many sources
 * were asked.
 */
package com.cybetix.immovie.legacy.ui;

import static com.cybetix.immovie.legacy.TestSupport.press;
import static com.cybetix.immovie.legacy.TestSupport.start;
import static com.cybetix.immovie.legacy.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cybetix.immovie.legacy.R;
import com.cybetix.immovie.legacy.source.UnifiedSourceService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    static SearchActivity search(String keyword) {
        SearchActivity search = start(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        ((EditText) search.findViewById(R.id.et_search_keyword)).setText(keyword);
        search.findViewById(R.id.btn_do_search).performClick();
        // The wait also passes at once if the bar was never shown, as with a blank keyword.
        waitFor("the search to finish", () -> search.findViewById(R.id.pb_search).getVisibility() == View.GONE);
        return search;
    }

    /** Each tab row's name and count, as shown. */
    static List<String> tabs(SearchActivity search) {
        RecyclerView tabs = search.findViewById(R.id.rv_source_tabs);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so a row scrolled off screen would be missing.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View row = tabs.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_tab_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_tab_count)).getText());
        }
        return rows;
    }

    static String text(SearchActivity search, int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }

    /** Clicks the row at the position in the list, then lets the screen settle. */
    static void click(SearchActivity search, int list, int position) {
        RecyclerView rows = search.findViewById(list);
        // The position must be laid out, or findViewHolderForAdapterPosition gives null. The idle
        // then runs whatever the click posted.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The titles shown in the result grid. */
    static List<String> results(SearchActivity search) {
        RecyclerView grid = search.findViewById(R.id.rv_search_results);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void tabFiltersTheResultsAndAResultOpensThePlayer() {
        SearchActivity search = search("的");
        // "的" matches 1 + 2 + 1 + 1 + 1 = 6 titles. The tabs are 全部 followed by one per source, so
        // position 2 is 大师兄 and position 5 is 墨斗.
        assertEquals("[全部 6, 荐片 1, 大师兄 2, 暴风 1, 魔都 1, 墨斗 1]", tabs(search).toString());
        assertEquals("全部来源 · 共 6 条结果", text(search, R.id.tv_search_status));
        click(search, R.id.rv_source_tabs, 2);
        assertEquals("大师兄 · 共 2 条结果", text(search, R.id.tv_search_status));
        assertEquals("[去有风的地方, 我的阿勒泰]", results(search).toString());

        click(search, R.id.rv_source_tabs, 5);
        assertEquals("[消失的她]", results(search).toString());
        // Opening a result passes its id, title, source name and poster as extras to
        // VideoPlayerActivity.
        click(search, R.id.rv_search_results, 0);
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("3001", play.getStringExtra("extra_vod_id"));
        assertEquals("消失的她", play.getStringExtra("extra_vod_name"));
        assertEquals("墨斗", play.getStringExtra("extra_source_name"));
        assertEquals(StandIns.BASE + "/media/img/poster.png", play.getStringExtra("extra_vod_pic"));

        // The 全部 tab brings back all six results.
        click(search, R.id.rv_source_tabs, 0);
        assertEquals(6, results(search).size());
    }

    @Test
    public void emptyOrUnmatchedKeywordIsAnswered() {
        // A keyword of spaces counts as empty: a toast asks for a title and the source sidebar
        // stays hidden.
        SearchActivity search = search("  ");
        assertEquals("请输入片名进行搜索", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, search.findViewById(R.id.ll_search_sidebar).getVisibility());

        search = search("无此片");
        assertEquals("未搜索到 \"无此片\" 相关影片", text(search, R.id.tv_search_status));
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_search_empty).getVisibility());
        assertEquals("未找到相关影视内容\n可尝试更换其他片名关键词", text(search, R.id.tv_search_empty));
        // With no match, every tab is still listed, each with a count of 0.
        assertEquals("[全部 0, 荐片 0, 大师兄 0, 暴风 0, 魔都 0, 墨斗 0]", tabs(search).toString());
    }

    @Test
    public void enterSearchesOnceAndTheEarlierKeywordsLateResultsAreDropped() throws Exception {
        // The pool is a private static field, reached by reflection. The count taken before
        // starting excludes tasks left over from earlier tests.
        Field pool = UnifiedSourceService.class.getDeclaredField("sThreadPool");
        pool.setAccessible(true);
        ThreadPoolExecutor sources = (ThreadPoolExecutor) pool.get(null);
        long asked = sources.getCompletedTaskCount();
        SearchActivity search = start(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        EditText keyword = search.findViewById(R.id.et_search_keyword);
        keyword.setText("的");
        search.findViewById(R.id.btn_do_search).performClick();
        // The sources of "的" answer only once the search for the next keyword has started.
        keyword.setText("无此片");
        keyword.requestFocus();
        // The second search is started by Enter on the focused field, not by the button.
        press(search, KeyEvent.KEYCODE_ENTER);
        waitFor("the search to finish", () -> search.findViewById(R.id.pb_search).getVisibility() == View.GONE);
        // The bar can hide before the late "的" tasks finish, so the count is read only once the
        // pool is idle and its queue empty.
        waitFor("the sources to be asked", () -> sources.getActiveCount() == 0 && sources.getQueue().isEmpty());
        // Five sources for each keyword.
        assertEquals(10, sources.getCompletedTaskCount() - asked);
        // Every count is 0, so the late answers for "的" did not reach the tabs of "无此片".
        assertEquals("[全部 0, 荐片 0, 大师兄 0, 暴风 0, 魔都 0, 墨斗 0]", tabs(search).toString());
    }
}
