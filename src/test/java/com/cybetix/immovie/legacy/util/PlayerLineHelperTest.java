package com.cybetix.immovie.legacy.util;

import static org.junit.Assert.assertEquals;

import com.cybetix.immovie.legacy.model.Episode;
import com.cybetix.immovie.legacy.model.PlayGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PlayerLineHelperTest {

    /** Each route is "name=url1,url2"; "name=" has no episodes. */
    private static int best(String site, String... routes) {
        List<PlayGroup> groups = new ArrayList<>();
        for (String route : routes) {
            String[] parts = route.split("=", -1);
            PlayGroup group = new PlayGroup(parts[0]);
            for (String url : parts[1].split(",")) {
                if (!url.isEmpty()) group.getEpisodes().add(new Episode("e", url));
            }
            groups.add(group);
        }
        return PlayerLineHelper.findBestRouteIndex(groups, site);
    }

    @Test
    public void generalRankingScoresKeywordsAndKeepsTheEarliestOnTies() {
        assertEquals(1, best("暴风|点播", "普通=a", "蓝光=a", "独家=a"));
        assertEquals(1, best("暴风", "独播=a", "蓝光独播1080=a", "极速官方=a"));
        assertEquals(2, best("暴风", "4K VIP=a", "备用=a", "超清=a"));
        assertEquals(1, best("暴风", "备用=a", "VIP=a"));
        assertEquals(0, best(null, "极速A=a", "蓝光B=a"));
        assertEquals(1, best("暴风", "蓝光=", "普通=a"));
        assertEquals(0, best("暴风", "a=", "蓝光="));
        assertEquals(0, PlayerLineHelper.findBestRouteIndex(null, "暴风"));
        // Outside the DSX ranking a play-code prefix means nothing.
        assertEquals(0, best("暴风", "甲=a", "乙=qsvip-1"));
    }

    @Test
    public void dsxRankingPrefersItsExclusiveRoutesByNameAndPlayCode() {
        assertEquals(2, best("大师兄|影视", "青山线路=qingshan-1", "独家8=v025-1", "独播4K=qsvip-1"));
        assertEquals(1, best("DSX", "独播4K=qsvip-1", "独家5=", "5独播=a"));
        assertEquals(1, best("大师兄", "独播=qingshan-1", "青山=qingshan-1"));
        assertEquals(1, best("大师兄", "东线=a", "独播=a"));
        assertEquals(1, best("大师兄", "独播=a", "甲=Dong-1"));
        assertEquals(1, best("大师兄", "甲=Dong-1", "乙=Ksvideo-1"));
        assertEquals(1, best("大师兄", "甲=Ksvideo-1", "乙=Ace_Net-1"));
        assertEquals(1, best("大师兄", "甲=Ace_Net-1", "乙=v0d5-1"));
        assertEquals(1, best("大师兄", "甲=v025-1", "乙= qsvip-1"));
        assertEquals(0, best("大师兄", "独播3=a", "独家9=a", "独家1=a"));
        assertEquals(1, best("大师兄", "独家1=a", "独播8=a"));
        assertEquals(0, best("大师兄", "独播=a", "甲=dong-1", "乙=x,qsvip-2"));
        assertEquals(1, best("大师兄", "独播4=", "独家=a"));
    }
}
