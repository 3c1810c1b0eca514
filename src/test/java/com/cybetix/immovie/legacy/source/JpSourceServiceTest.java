/*
 * Runs the JP service's search and detail calls against the local servers that StandIns.start()
 * brings up once per class. Each call is wrapped in a Result holder, so a test can read the
 * callback's answer as a plain return value. The tests cover three cases: signed calls getting
 * through the gateway, the service taking up a changed gateway secret while the call still
 * succeeds, and a detail lookup that finds its id by searching the name.
 */
package com.cybetix.immovie.legacy.source;

import static com.cybetix.immovie.legacy.TestSupport.field;
import static com.cybetix.immovie.legacy.TestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cybetix.immovie.legacy.TestSupport.Result;
import com.cybetix.immovie.legacy.model.Episode;
import com.cybetix.immovie.legacy.model.PlayGroup;
import com.cybetix.immovie.legacy.model.VodItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class JpSourceServiceTest {

    @BeforeClass
    public static void startStandIns() {
        StandIns.start();
    }

    /**
     * Hands the singleton a fresh Result as its callback, then reads the delivered list back
     * through Result.get.
     */
    static List<VodItem> search(String keyword) {
        Result<List<VodItem>> result = new Result<>();
        JpSourceService.getInstance().search(keyword, result);
        return result.get();
    }

    static VodItem detail(String id, String name) {
        Result<VodItem> result = new Result<>();
        JpSourceService.getInstance().getDetail(id, name, result);
        return result.get();
    }

    /** Routes with their episodes' names. */
    static String routes(VodItem item) {
        List<String> routes = new ArrayList<>();
        // Each group prints as its route name followed by its episode names, for example
        // "常规线路[正片]", and the outer list joins the groups in order.
        for (PlayGroup group : item.getPlayGroups()) routes.add(group.getFromName() + names(group.getEpisodes(), Episode::getName));
        return routes.toString();
    }

    /** The gateway starts signing with a new secret, as after its restart. */
    static String newGatewaySecret() throws Exception {
        // Overwrites the static jpSecret field of standin.Apis through reflection. The nanoTime
        // suffix makes each value differ from the last one, so any secret the service has cached
        // no longer matches.
        Field secret = Class.forName("standin.Apis").getDeclaredField("jpSecret");
        secret.setAccessible(true);
        String value = "s" + System.nanoTime();
        secret.set(null, value);
        return value;
    }

    @Test
    public void signedSearchAndDetailPassTheGateway() {
        // The keyword has padding and is only part of a title, yet exactly one hit, id 8802, must
        // come back.
        List<VodItem> found = search(" 人世 ");
        assertEquals(1, found.size());
        assertEquals("8802", found.get(0).getId());
        assertEquals("人世间", found.get(0).getName());
        assertEquals("荐片", found.get(0).getTypeName());

        VodItem film = detail("8801", null);
        assertEquals("封神第一部", film.getName());
        assertEquals("[常规线路[正片], 高清线路[正片]]", routes(film));
        // Checking the second group's URL also checks that the groups keep their order.
        assertEquals(StandIns.BASE + "/media/vod/jp/fengshen-hd.m3u8",
                film.getPlayGroups().get(1).getEpisodes().get(0).getUrl());
    }

    @Test
    public void aRefusedCallReinitialisesAndIsRetriedOnce() throws Exception {
        // The first search gets the service set up with the current secret before the gateway's
        // secret is replaced.
        search("人世间");
        String secret = newGatewaySecret();
        assertEquals("人世间", search("人世间").get(0).getName());
        // The service's private mSecret must now hold the new value, so the refused call led to
        // the secret being fetched again.
        assertEquals(secret, field(JpSourceService.getInstance(), "mSecret"));

        // The same recovery is checked on the detail path.
        secret = newGatewaySecret();
        assertEquals("[常规线路[第01集, 第02集]]", routes(detail("8803", null)));
        assertEquals(secret, field(JpSourceService.getInstance(), "mSecret"));
    }

    @Test
    public void detailByNameSearchesForTheId() {
        VodItem series = detail("人世间", "人世间");
        assertEquals("8802", series.getId());
        assertEquals("[常规线路[第01集, 第02集, 第03集]]", routes(series));
        // An empty id together with a name still resolves, here to 8803.
        assertEquals("8803", detail("", "角落").getId());

        Result<VodItem> unknown = new Result<>();
        JpSourceService.getInstance().getDetail("9999", "人世间", unknown);
        // An unknown id is reported as an error, even though its name would match a search hit.
        assertNotNull(unknown.await().error);
    }
}
