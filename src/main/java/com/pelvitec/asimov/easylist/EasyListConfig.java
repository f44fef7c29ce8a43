package com.pelvitec.asimov.easylist;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter lists known to the engine, as kept in easylist.cfg (JSON, read and written with
 * Gson): {"easylists":[{...}, ...]}.
 */
public class EasyListConfig {
	private List<EasyListItem> easylists = new ArrayList<EasyListItem>();

	public List<EasyListItem> getEasylists() {
		return easylists;
	}

	@Override
	public String toString() {
		return "EasyListConfig" + easylists;
	}
}
