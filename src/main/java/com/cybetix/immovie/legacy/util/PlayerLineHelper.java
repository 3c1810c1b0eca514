/*
 * Chooses which play group (route) to open first. Routes are scored by keywords in their names,
 * and the first group with episodes that has the highest score wins. Sites matched by the dsx
 * check use a separate ranking that also looks at the first episode's URL prefix.
 */
package com.cybetix.immovie.legacy.util;

import com.cybetix.immovie.legacy.model.PlayGroup;

import java.util.List;

public class PlayerLineHelper {
  public static int findBestRouteIndex(List<PlayGroup> groups, String siteName) {
    if (groups == null || groups.isEmpty()) return 0;
    String source = siteName == null ? "" : siteName.toLowerCase();
    boolean isDsxSite = source.contains("大师兄") || source.contains("dsx");
    if (isDsxSite) return findBestDsxRouteIndex(groups);

    // Index 0 is also the result when every group lacks episodes, because bestIndex starts there.
    int bestIndex = 0;
    int bestScore = Integer.MIN_VALUE;
    for (int index = 0; index < groups.size(); index++) {
      PlayGroup group = groups.get(index);
      if (group.getEpisodes().isEmpty()) continue;
      String route = group.getFromName().toLowerCase();
      // Keyword scores add up: a name containing "1080" and "vip" scores 10 - 15 = -5. Only a
      // strictly higher score replaces the leader, so ties go to the earlier group.
      int score = 0;
      if (route.contains("蓝光") || route.contains("极速")) score += 30;
      if (route.contains("独播") || route.contains("独家") || route.contains("官方")) score += 20;
      if (route.contains("超清") || route.contains("1080") || route.contains("4k")) score += 10;
      if (route.contains("vip")) score -= 15;
      if (route.contains("备用") || route.contains("广告")) score -= 30;
      if (score > bestScore) {
        bestScore = score;
        bestIndex = index;
      }
    }
    return bestIndex;
  }

  private static int findBestDsxRouteIndex(List<PlayGroup> groups) {
    // This first pass returns at once on a name containing "5" plus either of the two keywords
    // tested. The match is case-sensitive and does not check for episodes.
    for (int index = 0; index < groups.size(); index++) {
      String name = groups.get(index).getFromName();
      if (name.contains("5") && (name.contains("独播") || name.contains("独家"))) return index;
    }

    int bestIndex = 0;
    int bestScore = Integer.MIN_VALUE;
    for (int index = 0; index < groups.size(); index++) {
      PlayGroup group = groups.get(index);
      if (group.getEpisodes().isEmpty()) continue;
      String route = group.getFromName().toLowerCase();
      String url = group.getEpisodes().get(0).getUrl().trim();
      int priority;
      // Tiers run from 5000 down to 1000. Either a name match or a URL prefix sets the tier, and
      // the first tier that matches wins; for example, a URL starting "Dong-" gets 4600 unless an
      // earlier tier matched.
      if (route.contains("独家4") || route.contains("独播4") || url.startsWith("qsvip-")) priority = 5000;
      else if (route.contains("独家8") || route.contains("独播8") || url.startsWith("v025") || url.startsWith("v0d5")) priority = 4900;
      else if (route.contains("独家3") || route.contains("独播3") || url.startsWith("Ace_Net-")) priority = 4800;
      else if (route.contains("独家9") || route.contains("独播9") || url.startsWith("Ksvideo-")) priority = 4700;
      else if (route.contains("独家1") || route.contains("独播1") || url.startsWith("Dong-")) priority = 4600;
      else if (route.contains("独家") || route.contains("独播")) priority = url.startsWith("qingshan-") ? 100 : 4000;
      else priority = 1000;

      if (priority > bestScore) {
        bestScore = priority;
        bestIndex = index;
      }
    }
    return bestIndex;
  }
}
