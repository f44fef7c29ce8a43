/*
 * Reports four blocks straight into OCEngine and reads the counts back through the bound API:
 * total, daily and per-app counts, the top list, a per-app report over a time window, and the
 * block log. Three blocks come from com.example.news under uid 10101 and one from com.example.game
 * under 10102, so the totals are 4 and news leads the top list with 3.
 */
package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;

import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.asimov.ocengine.common.BlockDataInfo;
import com.pelvitec.asimov.ocengine.common.BlockObjectInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BlockedStatsTest extends EngineHost {
    /**
     * Passed as the type argument of notifydataBlocked and compared inside BlockObjectInfo; both
     * types count toward the ad totals, as the total of 4 shows.
     */
    private static final int ADS = 0x20, TRACKER = 0x40000000;

    @Test
    public void itemsTheEngineReportsBlockedAreCountedAndLogged() throws Exception {
        OCEngine.notifydataBlocked(10101, "com.example.news", "ads.example.com", ADS);
        OCEngine.notifydataBlocked(10101, "com.example.news", "track.example.net", TRACKER);
        OCEngine.notifydataBlocked(10102, "com.example.game", "ads.example.com", ADS);
        OCEngine.notifydataBlocked(10101, "com.example.news", "ads.example.com", ADS);

        assertEquals(Long.valueOf(4), api.getTotalAdsBlocked());
        assertEquals(Long.valueOf(4), api.getDailyAdsBlocked());
        assertEquals(Long.valueOf(3), api.getTotalAdsBlocked("com.example.news", 0));
        assertEquals(3, api.getAppTotalAdsBlocked("com.example.news").getCount());
        // Listed by count, highest first, so news with 3 comes before game with 1.
        assertEquals("[com.example.news 3, com.example.game 1]", describe(api.getBlockedAdsTop()));
        assertEquals("[com.example.game 1]",
                describe(api.getBlockedAdsReportForApps(Arrays.asList("com.example.game"), 0, System.currentTimeMillis(), 4)));

        // Newest first; blocks of one app in a row make one entry.
        List<BlockDataInfo> log = api.getBlockedDataInfoByNum(1000, 5);
        // The calls come in the order news, news, game, news; newest first that is news, game,
        // then the two earlier news blocks merged into one entry, so there are three entries.
        assertEquals(3, log.size());
        assertEquals("com.example.news", log.get(0).getAppName());
        assertEquals("com.example.game", log.get(1).getAppName());
        // Inside the merged entry the objects are also newest first: the tracker block came after
        // the first ad block.
        assertEquals(Arrays.asList(new BlockObjectInfo(TRACKER, "track.example.net"), new BlockObjectInfo(ADS, "ads.example.com")),
                log.get(2).getBlockedObjList());
        // The first argument caps the number of entries, so 2 of the 3 come back.
        assertEquals(2, api.getBlockedDataInfoByNum(2, 5).size());
    }

    private static String describe(List<BlockDataCountInfo> counts) {
        List<String> s = new ArrayList<String>();
        for (BlockDataCountInfo c : counts) {
            s.add(c.getAppName() + " " + c.getCount());
        }
        return s.toString();
    }
}
