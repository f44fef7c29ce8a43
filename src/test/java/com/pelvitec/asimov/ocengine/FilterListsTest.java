/*
 * Reads the five lists from the engine and then switches them in two ways: setEasyListActive takes
 * ids to turn on and ids to turn off, and updateEasyListActive takes EasyListInfo entries.
 * activeLists reduces the info to a sorted set of the ids whose active is 1, so the checks do not
 * depend on the order the engine returns.
 */
package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;

import com.pelvitec.asimov.ocengine.common.EasyListInfo;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;

public class FilterListsTest extends EngineHost {

    @Test
    public void filterListsAreReadAndSwitchedOnAndOff() throws Exception {
        assertEquals(5, api.getEasyListInfo().size());
        assertEquals("[english, filter, mobile]", activeLists());

        api.setEasyListActive(Arrays.asList("annoyances"), Arrays.asList("mobile"));
        assertEquals("[annoyances, english, filter]", activeLists());

        api.updateEasyListActive(Arrays.asList(new EasyListInfo("social", "Social Widgets", 1, "")));
        assertEquals("[annoyances, english, filter, social]", activeLists());
        // The engine logs the change on its own threads, so the test polls for the "easylist
        // updated type=0" line instead of reading the log once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return read(home("crcs/oc_engine.log")).contains("easylist updated type=0");
            }
        });
    }

    private String activeLists() throws Exception {
        Set<String> active = new TreeSet<String>();
        for (EasyListInfo info : api.getEasyListInfo()) {
            if (info.active == 1) {
                active.add(info.id);
            }
        }
        return active.toString();
    }
}
