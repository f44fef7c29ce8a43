package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AdditionalFiltersTest extends EngineHost {

    @Test
    public void ownFiltersAndTheWhiteListAreSavedAndLoaded() throws Exception {
        api.saveAdditionalFilters(Arrays.asList(filter(true, "||ads.example.com^"), filter(false, "||track.example.net^")));
        api.notifyAdditionalEasylistUpdate();
        assertEquals("[true ||ads.example.com^, false ||track.example.net^]", describe(api.loadAdditionalFilters()));
        assertTrue(read(home("oc_engine.log")).contains("additional easylist updated"));

        api.saveWhiteListFilters(Arrays.asList(filter(true, "news.example.com"), filter(false, "shop.example.com")));
        assertEquals("@@||news.example.com^$document\n!@@||shop.example.com^$document\n", read(home("white_easy_list.txt")));
        assertEquals("[true news.example.com, false shop.example.com]", describe(api.loadWhiteListFilters()));
    }

    private static AdditionalFilter filter(boolean enabled, String content) {
        AdditionalFilter filter = new AdditionalFilter();
        filter.setEnabled(enabled);
        filter.setContent(content);
        return filter;
    }

    private static String describe(List<AdditionalFilter> filters) {
        StringBuilder s = new StringBuilder();
        for (AdditionalFilter f : filters) {
            s.append(s.length() == 0 ? "[" : ", ").append(f.isEnabled()).append(' ').append(f.getContent());
        }
        return s.append(']').toString();
    }
}
