package com.pelvitec.asimov.easylist;

import com.google.gson.annotations.SerializedName;

/**
 * One filter list of easylist.cfg. "file" names its local copy (Configuration.getAdsEasylistFile
 * adds the .esy suffix), "url" is where a sync fetches it, relative to the list server, and "md5"
 * the hex digest that copy must have (EasyListUtil.checkFile). Default lists are switched on when
 * the configuration is installed.
 */
public class EasyListItem {
	private String id;
	private String name;
	private String desc;
	private boolean active;
	@SerializedName("default")
	private boolean isDefault;
	private String url;
	private String md5;
	private String file;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getUrl() {
		return url;
	}

	public String getMd5() {
		return md5;
	}

	public String getFileName() {
		return file;
	}

	@Override
	public String toString() {
		return "[id=" + id + ", name=" + name + ", active=" + active + ", default=" + isDefault + ", file=" + file + "]";
	}
}
