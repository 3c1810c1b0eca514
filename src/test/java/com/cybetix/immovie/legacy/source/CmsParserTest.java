/*
 * Tests CmsParser and UnifiedSourceService's detail lookup against CMS data at StandIns.BASE. It
 * covers paged home lists, splitting play data into named routes, the route-naming rules, the JSON
 * shapes a video list may take, and the fallback of a detail lookup to a search by name. Answers
 * are collected in TestSupport.Result, whose await runs the main looper until onSuccess or onError
 * has been called.
 */
package com.cybetix.immovie.legacy.source;

import static com.cybetix.immovie.legacy.TestSupport.connectionsReleased;
import static com.cybetix.immovie.legacy.TestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.cybetix.immovie.legacy.TestSupport.Result;
import com.cybetix.immovie.legacy.model.Episode;
import com.cybetix.immovie.legacy.model.PlayGroup;
import com.cybetix.immovie.legacy.model.VodItem;
import com.cybetix.immovie.legacy.model.VodSite;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CmsParserTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    /**
     * Asks for a detail and waits for the answer. An error delivered off the main thread is
     * replaced by IllegalStateException("worker thread"), so any test that reads the error message
     * fails if errors arrive on a worker.
     */
    static Result<VodItem> detail(VodSite site, String id, String name) {
        Result<VodItem> result = new Result<>();
        UnifiedSourceService.getInstance().getDetail(site, id, name, new UnifiedSourceService.DetailCallback() {
            @Override
            public void onSuccess(VodItem detail) {
                result.onSuccess(detail);
            }

            @Override
            public void onError(Exception e) {
                // The player touches its views here, so only the main thread may call it.
                result.onError(Looper.myLooper() == Looper.getMainLooper() ? e : new IllegalStateException("worker thread"));
            }
        });
        return result.await();
    }

    /**
     * Looks a site up by name in SourceManager's list.
     */
    static VodSite site(String name) {
        return SourceManager.getInstance().getSiteByName(name);
    }

    /**
     * Fetches one page and returns its items; Result.get throws AssertionError if the callback got
     * an error.
     */
    static List<VodItem> home(VodSite site, int page) {
        Result<List<VodItem>> result = new Result<>();
        CmsParser.getHomeList(site, page, result);
        return result.get();
    }

    /** Routes as "name[title=url, ...]". */
    static String groups(String playFrom, String playUrl) {
        List<String> routes = new ArrayList<>();
        for (PlayGroup group : CmsParser.parsePlayGroups(playFrom, playUrl)) {
            List<String> episodes = new ArrayList<>();
            for (Episode e : group.getEpisodes()) episodes.add(e.getName() + "=" + e.getUrl());
            // Each route prints as its name followed by its episode list, for example 暴风专线[正片=a].
            routes.add(group.getFromName() + episodes);
        }
        return routes.toString();
    }

    static String route(String playFrom) {
        // Uses a one-episode URL so only the first group's route name matters.
        return CmsParser.parsePlayGroups(playFrom, "u").get(0).getFromName();
    }

    @Test
    public void homeListReadsAPageOfTheSite() {
        VodSite baofeng = site("暴风");
        List<VodItem> first = home(baofeng, 1);
        assertEquals("[流浪地球, 流浪地球2]", names(first, VodItem::getName).toString());
        assertEquals("[流浪的猫鲍勃, 狂飙]", names(home(baofeng, 2), VodItem::getName).toString());
        VodItem film = first.get(0);
        assertEquals("1001", film.getId());
        assertEquals("科幻片", film.getTypeName());
        assertEquals("[暴风专线, LZ专线]", names(film.getPlayGroups(), PlayGroup::getFromName).toString());

        // A site whose API already carries a wd query is still paged; page 2 of that search yields
        // one title.
        VodSite withQuery = new VodSite("暴风", "1", baofeng.getApi() + "?wd=流浪", true);
        assertEquals("[流浪的猫鲍勃]", names(home(withQuery, 2), VodItem::getName).toString());

        Result<List<VodItem>> noApi = new Result<>();
        CmsParser.getHomeList(new VodSite("空", "1", "", true), 1, noApi);
        // error is read here without await, so an empty API must be reported through onError
        // before getHomeList returns.
        assertEquals("API URL is empty", noApi.error.getMessage());
    }

    @Test
    public void playGroupsPairRouteNamesWithUrlGroups() {
        // Route codes and URL groups are both split on $$$ and paired by index. Within a group,
        // '#' separates episodes and '$' separates an episode's title from its URL.
        assertEquals("[暴风专线[正片=a], LZ专线[正片=b]]", groups("bfzym3u8$$$lzm3u8", "正片$a$$$正片$b"));
        assertEquals("[LZ专线[第1集=a, 第2集=b], 线路 2[第1集=c], 线路 3[片头=d, 第2集=e]]",
                groups("lzm3u8", " a ##b$$$c$$$片头$d#e#尾$"));
        // A URL group that is blank after trimming gives no route, and its code y is skipped with
        // it; the next group keeps its own code z.
        assertEquals("[x[第1集=a], z[第1集=c]]", groups("x$$$y$$$z", "a$$$ # $$$c"));
        // With no route codes, the first group is named 默认线路 and the next is named by its index.
        assertEquals("[默认线路[第1集=a], 线路 2[第1集=b]]", groups("", "a$$$b"));
        // Here the route is 默认线路 although the code is x. The trimmed text 尾$ becomes a single 正片
        // episode rather than being dropped as above.
        assertEquals("[默认线路[正片=尾$]]", groups("x", " 尾$ "));
        // An empty URL string gives no routes at all.
        assertEquals("[]", groups("x", ""));
    }

    @Test
    public void routeNamesFollowTheFirstMatchingRule() {
        // Rules are tried in order, so a code that would match both the bf and the modu checks
        // takes the earlier name.
        assertEquals("暴风专线", route("bfmodum3u8"));
        assertEquals("暴风专线", route("BaoFeng"));
        assertEquals("魔都专线", route("modum3u8"));
        assertEquals("墨斗专线", route("mdzydxm3u8"));
        assertEquals("墨斗专线", route("moudou"));
        assertEquals("独家专线", route("dxm3u8"));
        assertEquals("独家专线", route("DuJia"));
        assertEquals("蓝光LZ专线", route("蓝光lzm3u8"));
        assertEquals("LZM3U8专线", route("LZM3U8"));
        // A code that no rule matches is used as given.
        assertEquals("量子", route("量子"));
        // $$$x splits into an empty first code, which is named 默认线路.
        assertEquals("默认线路", route("$$$x"));
    }

    @Test
    public void videoListIsReadFromListOrData() throws Exception {
        // vod_id is a number and vod_pic is null, to check that they become the string 7 and the
        // empty string; the name has spaces that must be trimmed.
        String item = "[{\"vod_id\":7,\"vod_name\":\" 片 \",\"vod_pic\":null,\"vod_play_url\":\"u\"}]";
        for (String body : new String[] {"{\"list\":" + item + "}", "{\"data\":" + item + "}",
                "{\"data\":{\"list\":" + item + "}}"}) {
            List<VodItem> list = CmsParser.parseVideoList(body);
            assertEquals(1, list.size());
            assertEquals("7", list.get(0).getId());
            assertEquals("片", list.get(0).getName());
            assertEquals("", list.get(0).getPic());
            assertEquals("[默认线路]", names(list.get(0).getPlayGroups(), PlayGroup::getFromName).toString());
        }
        // An object under list does not make the parser fall back to data; the result has no
        // items.
        assertTrue(CmsParser.parseVideoList("{\"list\":{},\"data\":" + item + "}").isEmpty());
        // data given as an object without list gives an empty result.
        assertTrue(CmsParser.parseVideoList("{\"data\":{\"total\":0}}").isEmpty());
        assertTrue(CmsParser.parseVideoList("").isEmpty());
        // Empty and null bodies give empty results, not errors.
        assertTrue(CmsParser.parseVideoList(null).isEmpty());
        // Text that is not JSON, and a list entry that is not an object, both throw JSONException
        // out of parseVideoList.
        for (String bad : new String[] {"<html>", "{\"list\":[1]}"}) {
            try {
                CmsParser.parseVideoList(bad);
                fail("parsed " + bad);
            } catch (org.json.JSONException expected) {
                // the caller reports it as the request's error
            }
        }
    }

    @Test
    public void cmsDetailFallsBackToTheFirstHitOfASearchByName() {
        VodSite modou = site("墨斗");
        // An id the site knows returns that title.
        assertEquals("3001", detail(modou, "3001", "消失的她").get().getId());
        // An unknown id falls back to a search by name and takes the first hit, 1001, together
        // with its routes.
        VodItem found = detail(site("暴风"), "9999", "流浪").get();
        assertEquals("1001", found.getId());
        assertEquals("[暴风专线, LZ专线]", names(found.getPlayGroups(), PlayGroup::getFromName).toString());
        // An empty id is resolved through the name.
        assertEquals("3002", detail(modou, "", "庆余年").get().getId());

        assertEquals("未找到影片详情", detail(modou, "9999", "无此片").error.getMessage());
        // A null name with an unknown id gets the same not-found error as a name with no hits.
        assertEquals("未找到影片详情", detail(modou, "9999", null).error.getMessage());
        // An HTTP 404 from the site ends in an error whose message includes the status code.
        assertTrue(detail(new VodSite("断", "1", StandIns.BASE + "/cms/none/", true), "1", "三体").error
                .getMessage().contains("404"));
        // Waits until every HTTP connection opened by these lookups is back in the pool.
        connectionsReleased();
    }
}
