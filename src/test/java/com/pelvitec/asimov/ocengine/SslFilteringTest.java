package com.pelvitec.asimov.ocengine;

import static org.junit.Assert.assertEquals;

import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SslFilteringTest extends EngineHost {

    @Test
    public void domainsAndAppsOfHttpsFilteringAreSetAndReadBack() throws Exception {
        api.setDomainSSLInfo("bank.example.com", 1);
        api.setDomainSSLInfo("paypal.com", 0);
        Map<String, Integer> domains = new HashMap<String, Integer>();
        for (DomainSSLInfo info : api.getDomainSSLInfo()) {
            domains.put(info.domain, info.sslFlag);
        }
        assertEquals(Integer.valueOf(1), domains.get("bank.example.com"));
        assertEquals(Integer.valueOf(0), domains.get("paypal.com"));
        assertEquals(Integer.valueOf(1), domains.get("accounts.google.com"));

        api.setSslEnabledApps(Arrays.asList("com.example.news"));
        api.setSslEnabledApp("com.example.video", true);
        api.setSslEnabledApp("com.example.news", false);
        assertEquals(Arrays.asList("com.example.video"), api.getSslEnabledApps());
    }
}
