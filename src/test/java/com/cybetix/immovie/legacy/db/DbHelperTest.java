/*
 * Tests DbHelper's history and favourites through its singleton. History keeps one row per title,
 * listed from the most recent save. Favourites are listed newest first, and items with an empty id
 * are never stored. The tests sleep between saves because both orders follow the update_time
 * stamp.
 */
package com.cybetix.immovie.legacy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetix.immovie.legacy.model.FavoriteItem;
import com.cybetix.immovie.legacy.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    /**
     * Builds a history entry for the given id, with a fixed source name and a display name made
     * from the id.
     */
    private static HistoryItem history(String id, int episode, long position) {
        HistoryItem item = new HistoryItem();
        item.setVodId(id);
        item.setVodName("片" + id);
        item.setSourceName("暴风");
        item.setEpisodeIndex(episode);
        item.setPositionMs(position);
        return item;
    }

    /**
     * Collects the vod ids of history or favourite items as text such as [1, 3, 2]; an item of any
     * other type fails the cast.
     */
    private static String ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object o : items) {
            ids.add(o instanceof HistoryItem ? ((HistoryItem) o).getVodId() : ((FavoriteItem) o).getVodId());
        }
        return ids.toString();
    }

    /** Lets the clock that stamps update_time move on. */
    private static void later() throws InterruptedException {
        Thread.sleep(5);
    }

    @Test
    public void historyIsKeptPerTitleNewestFirst() throws Exception {
        DbHelper db = DbHelper.getInstance();
        db.saveHistory(history("1", 0, 1000));
        later();
        db.saveHistory(history("2", 0, 2000));
        later();
        db.saveHistory(history("3", 0, 3000));
        later();
        // Saving title 1 again replaces its row instead of adding one, and moves it to the front
        // of the list.
        db.saveHistory(history("1", 2, 4000));
        // An empty id is not stored, so the list below still holds three titles.
        db.saveHistory(history("", 0, 5000));

        assertEquals("[1, 3, 2]", ids(db.getHistoryList(10)));
        // The limit keeps the newest rows: 2 of the 3.
        assertEquals("[1, 3]", ids(db.getHistoryList(2)));
        HistoryItem first = db.getHistory("1");
        assertEquals(2, first.getEpisodeIndex());
        assertEquals(4000, first.getPositionMs());
        assertEquals("暴风", first.getSourceName());
        // An id with no row gives null.
        assertNull(db.getHistory("9"));

        db.deleteHistory("3");
        assertEquals("[1, 2]", ids(db.getHistoryList(10)));
        db.clearAllHistory();
        assertTrue(db.getHistoryList(10).isEmpty());
    }

    @Test
    public void favouritesAreAddedListedAndRemoved() throws Exception {
        DbHelper db = DbHelper.getInstance();
        for (String id : new String[] {"1", "2", ""}) {
            FavoriteItem item = new FavoriteItem();
            item.setVodId(id);
            item.setVodName("片" + id);
            db.addFavorite(item);
            later();
        }
        assertTrue(db.isFavorite("1"));
        assertFalse(db.isFavorite(""));
        // The list is newest first, and the empty id that was added last is absent.
        assertEquals("[2, 1]", ids(db.getFavoriteList(10)));
        // With limit 1, only the newest favourite, id 2, comes back.
        assertEquals("片2", db.getFavoriteList(1).get(0).getVodName());

        db.removeFavorite("2");
        assertFalse(db.isFavorite("2"));
        assertEquals("[1]", ids(db.getFavoriteList(10)));
    }
}
