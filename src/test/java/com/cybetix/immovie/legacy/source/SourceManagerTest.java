/*
 * Tests the VOD site registry: the site list read from assets, and the active site saved through
 * PrefHelper and restored by a fresh SourceManager after init. It also covers lookup by name with
 * its fallback to the active site, and the name, type and API rules that mark a site as DSX or JP.
 */
package com.cybetix.immovie.legacy.source;

import static com.cybetix.immovie.legacy.TestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cybetix.immovie.legacy.model.VodSite;
import com.cybetix.immovie.legacy.util.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SourceManagerTest {

    /**
     * Wraps the inputs in an enabled VodSite and passes it to the static classifier.
     */
    private static boolean dsx(String name, String type, String api) {
        return SourceManager.isDsxSite(new VodSite(name, type, api, true));
    }

    private static boolean jp(String name, String type, String api) {
        return SourceManager.isJpSite(new VodSite(name, type, api, true));
    }

    @Test
    public void sitesComeFromTheAssetsAndTheChosenSiteIsRestored() {
        Context context = RuntimeEnvironment.getApplication();
        SourceManager sources = SourceManager.getInstance();
        assertEquals("[荐片|影视, 大师兄|影视, 暴风|点播, 魔都|点播, 墨斗|点播]", names(sources.getSites(), VodSite::getName).toString());
        // The first site in asset order is active when nothing else has been chosen.
        assertEquals("荐片|影视", sources.getActiveSite().getName());

        VodSite modu = sources.getSites().get(3);
        sources.setActiveSite(context, modu);
        assertEquals("魔都|点播", PrefHelper.getActiveSourceName(context));
        assertEquals(modu.getApi(), PrefHelper.getActiveSourceApi(context));

        // A new instance restores the saved choice from preferences during init.
        SourceManager restarted = new SourceManager();
        restarted.init(context);
        assertEquals("魔都|点播", restarted.getActiveSite().getName());
        assertEquals(StandIns.BASE + "/cms/modu/api.php/provide/vod/", restarted.getActiveSite().getApi());

        // A saved pair of "魔都" and an empty API matches no site exactly, so the first site is
        // restored.
        PrefHelper.setActiveSource(context, "魔都", "");
        SourceManager renamed = new SourceManager();
        renamed.init(context);
        assertEquals("荐片|影视", renamed.getActiveSite().getName());
    }

    @Test
    public void siteByNameMatchesEitherWayElseTheActiveSite() {
        SourceManager sources = SourceManager.getInstance();
        // 墨斗 is made active so that the fallback cases show up as 墨斗.
        sources.setActiveSite(RuntimeEnvironment.getApplication(), sources.getSites().get(4));
        // A name matches by the part before '|', by the full name, by the name with '|' removed,
        // or by the trimmed part before '|'. An unknown, empty or null name falls back to the
        // active site.
        assertEquals("暴风|点播", sources.getSiteByName("暴风").getName());
        assertEquals("魔都|点播", sources.getSiteByName("魔都|点播").getName());
        assertEquals("大师兄|影视", sources.getSiteByName("大师兄影视").getName());
        assertEquals("荐片|影视", sources.getSiteByName(" 荐片 |x").getName());
        assertEquals("墨斗|点播", sources.getSiteByName("优酷").getName());
        assertEquals("墨斗|点播", sources.getSiteByName("").getName());
        assertEquals("墨斗|点播", sources.getSiteByName(null).getName());
    }

    @Test
    public void dsxAndJpSitesAreKnownByTypeNameOrApi() {
        // A site counts as DSX by type in any case, by a name containing 大师兄 or dsx in any case,
        // or by an API URL containing dsx.
        assertTrue(dsx("x", "dashixiong", ""));
        assertTrue(dsx("x", "DSX", ""));
        assertTrue(dsx("大师兄|影视", "1", ""));
        assertTrue(dsx("Dsx源", "1", ""));
        assertTrue(dsx("x", "1", "HTTP://APP2.DSX.AC/"));
        assertFalse(dsx("暴风|点播", "1", "http://localhost:18765/cms/baofeng/"));
        assertFalse(SourceManager.isDsxSite(null));

        // JP is recognised by type or name only. An API URL containing jianpian does not count.
        assertTrue(jp("x", "jianpian", ""));
        assertTrue(jp("x", "JP", ""));
        assertTrue(jp("荐片|影视", "1", ""));
        assertTrue(jp("JianPian", "1", ""));
        assertFalse(jp("x", "1", "http://jianpian.example/jp"));
        assertFalse(SourceManager.isJpSite(null));
    }
}
