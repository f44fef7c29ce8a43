package com.pelvitec.asimov.easylist;

import android.os.Looper;
import android.os.Message;

import com.pelvitec.asimov.install.Configuration;
import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;
import com.pelvitec.asimov.ocengine.common.EasyListInfo;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.HandlerWithLogging;
import com.pelvitec.util.Logger;
import com.pelvitec.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over the local easylist files and config. Config changes are announced to the engine
 * from the shared block handler thread, never from the caller's thread.
 */
public class EasyListManager {
	private static final Logger log = Logger.getLogger(EasyListManager.class);
	private static final EasyListManager INSTANCE = new EasyListManager();
	private ListUpdateHandler handler = new ListUpdateHandler(Utils.getSharedBlockHandlerThread().getLooper(), log);
	
	private EasyListManager() {
		
	}
	
	public static EasyListManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns one filter per line of the form "[!]@@||<content>^$document", disabled when the line
	 * starts with "!". A missing file gives an empty list; a read error returns whatever was
	 * parsed before it.
	 */
	public List<AdditionalFilter> loadWhiteListFilters() {
		List<AdditionalFilter> whiteListFilterList = new ArrayList<AdditionalFilter>();
		String fileName = Configuration.getOCHomePath() + File.separator + "white_easy_list.txt";
		File whiteListFile = new File(fileName);
		if (!whiteListFile.exists()) {
			return whiteListFilterList;
		}
		BufferedReader bufferReader = null;
		try {
			bufferReader = new BufferedReader(new FileReader(whiteListFile));
			String line = null;
			final String START_TEXT = "@@||";
			final String END_TEXT = "^$document";
			while((line = bufferReader.readLine()) != null) {
				// lastIndexOf takes the text after the last marker, so anything before "@@||" is
				// dropped. Example: "@@||ads.example.com^$document" gives "ads.example.com".
				int pos = line.lastIndexOf(START_TEXT);
				boolean disabled = line.startsWith("!");
				if (pos >= 0) {
					line = line.substring(pos + START_TEXT.length());
					pos = line.lastIndexOf(END_TEXT);
					// Requiring pos > 0 drops lines with nothing between the two markers, and
					// lines with no end marker.
					if (pos > 0) {
						line = line.substring(0, pos);
						AdditionalFilter filter = new AdditionalFilter();
						// saveWhiteListFilters marks a disabled entry with a leading "!".
						filter.setEnabled(!disabled);
						filter.setContent(line);
						whiteListFilterList.add(filter);
					}
				}
			}
		} catch(Exception e) {
			AnalyticsLogger.logCrashlyticsException(e);
			if (Logger.isError()) {
				log.error("Can't load additional easylist file:" + fileName);
			}
		} finally {
			try {
				if (bufferReader != null) {
					bufferReader.close();
				}
			} catch (IOException e) {
				AnalyticsLogger.logCrashlyticsException(e);
			}
		}
		return whiteListFilterList;
	}
	
	/**
	 * Reads the format written by saveAdditionalFilters. A missing file gives an empty list; a
	 * read error returns the filters read so far.
	 */
	public List<AdditionalFilter> loadAdditionalFilters() {
		List<AdditionalFilter> additionalFilterList = new ArrayList<AdditionalFilter>();
		String fileName = Configuration.getOCHomePath() + File.separator + "additional_easy_list.txt";
		File additionalFilterListFile = new File(fileName);
		if (!additionalFilterListFile.exists()) {
			return additionalFilterList;
		}
		BufferedReader bufferReader = null;
		try {
			bufferReader = new BufferedReader(new FileReader(additionalFilterListFile));
			String line = null;
			while((line = bufferReader.readLine()) != null) {
				line = line.trim();
				// Lines starting with "[" are headers, not rules.
				if (line.startsWith("[")) {
					continue;
				}
				if (line.length() > 0) {
					AdditionalFilter filter = new AdditionalFilter();
					// A leading "!" marks a disabled rule. It is stripped so the content matches
					// what was saved before the prefix was added.
					if (line.startsWith("!")) {
						filter.setEnabled(false);
						line = line.substring(1);
					} else {
						filter.setEnabled(true);						
					}
					filter.setContent(line);
					additionalFilterList.add(filter);
				}
			}
		} catch(Exception e) {
			AnalyticsLogger.logCrashlyticsException(e);
			if (Logger.isError()) {
				log.error("Can't load additional easylist file:" + fileName);
			}
		} finally {
			try {
				if (bufferReader != null) {
					bufferReader.close();
				}
			} catch (IOException e) {
				AnalyticsLogger.logCrashlyticsException(e);
			}
		}
		return additionalFilterList;
	}
	
	/**
	 * Overwrites the whole file. If a write fails partway, the file keeps only the lines written
	 * so far, and the error is only logged.
	 */
	public void saveAdditionalFilters(List<AdditionalFilter> additionalFilterList) {
		String fileName = Configuration.getOCHomePath() + File.separator + "additional_easy_list.txt";
		BufferedWriter bufferWriter = null;
		int count = 0;
		try {
			bufferWriter = new BufferedWriter(new FileWriter(fileName));
			for(AdditionalFilter filter : additionalFilterList) {
				String content = filter.getContent();
				if (!filter.isEnabled()) {
					content = "!" + content;
				}
				bufferWriter.write(content);
				bufferWriter.newLine();
				count++;
			}
		} catch (Exception e) {
			AnalyticsLogger.logCrashlyticsException(e);
			if (Logger.isError()) {
				log.error("Can't load additional easylist file:" + fileName);
			}			
		} finally {
			try {
				if (bufferWriter != null) {
					bufferWriter.close();
				}
			} catch (IOException e) {
				AnalyticsLogger.logCrashlyticsException(e);
			}
		}
		if (Logger.isDebug()) {
			log.debug("Saved " + count + " rules");
		}
	}
	
	/**
	 * Normalizes each entry to the "@@||...^$document" form that loadWhiteListFilters parses.
	 * Example: disabled "example.com" is written as "!@@||example.com^$document".
	 */
	public void saveWhiteListFilters(List<AdditionalFilter> additionalFilterList) {
		String fileName = Configuration.getOCHomePath() + File.separator + "white_easy_list.txt";
		BufferedWriter bufferWriter = null;
		int count = 0;
		try {
			bufferWriter = new BufferedWriter(new FileWriter(fileName));
			for(AdditionalFilter filter : additionalFilterList) {
				String content = filter.getContent();
				// Empty entries are skipped so no line is written with only the markers, which the
				// loader would drop anyway.
				if (content == null || content.length() <= 0) {
					continue;
				}				
				if (!content.startsWith("@@||")) {
					content = "@@||" + content;
				}
				if (!content.endsWith("^$document")) {
					content += "^$document";
				}				
				if (!filter.isEnabled()) {
					content = "!" + content;
				}
				bufferWriter.write(content);
				bufferWriter.newLine();
				count++;
			}
		} catch (Exception e) {
			AnalyticsLogger.logCrashlyticsException(e);
			if (Logger.isError()) {
				log.error("Can't load additional easylist file:" + fileName);
			}			
		} finally {
			try {
				if (bufferWriter != null) {
					bufferWriter.close();
				}
			} catch (IOException e) {
				AnalyticsLogger.logCrashlyticsException(e);
			}
		}
		if (Logger.isDebug()) {
			log.debug("Saved " + count + " rules");
		}
	}
	
	public List<EasyListInfo> getEasyListInfo(){
		List<EasyListInfo> easyListInfoList = new ArrayList<EasyListInfo>();
		// The read lock is held only while loading the config. The returned list is built from
		// that snapshot.
		EasyListUtil.lockEasyList(EasyListUtil.LOCK_TYPE_READ);
		EasyListConfig easylistConfig = EasyListUtil.getLocalEasyListConfig(Configuration.getAdsEasylistConfigPath());
		EasyListUtil.unLockEasyList(EasyListUtil.LOCK_TYPE_READ);
		for(EasyListItem item : easylistConfig.getEasylists()) {
			EasyListInfo listInfo = new EasyListInfo(item.getId(), item.getName(), item.isActive()?1:0, item.getDesc());
			easyListInfoList.add(listInfo);
		}
		return easyListInfoList;
	}
	
	/**
	 * Either list may be null. Deactivation is applied before activation, so an id in both lists
	 * ends up active.
	 */
	public void setEasyListActive(List<String> activeList, List<String> deActiveList) {
		// The write lock spans read, modify and save so concurrent updates cannot overwrite each
		// other.
		EasyListUtil.lockEasyList(EasyListUtil.LOCK_TYPE_WRITE);
		EasyListConfig easylistConfig = EasyListUtil.getLocalEasyListConfig(Configuration.getAdsEasylistConfigPath());
		for(EasyListItem item : easylistConfig.getEasylists()) {
			if (deActiveList != null && deActiveList.contains(item.getId())) {
				item.setActive(false);
			}
			if (activeList != null && activeList.contains(item.getId())) {
				item.setActive(true);
			}
		}
		EasyListUtil.saveEasyListConfig(easylistConfig, Configuration.getAdsEasylistConfigPath());
		EasyListUtil.unLockEasyList(EasyListUtil.LOCK_TYPE_WRITE);
		// Removing pending messages first collapses repeated calls into a single engine
		// notification.
		handler.removeMessages(ListUpdateHandler.NOTIFY_EASYLIST_UPDATE);
		handler.sendEmptyMessage(ListUpdateHandler.NOTIFY_EASYLIST_UPDATE);
	}
	
	public void updateEasyListActive(List<EasyListInfo> userList) {
		// A null or empty list returns before taking the lock.
		if (userList == null || userList.size() <= 0) {
			return;
		}
		EasyListUtil.lockEasyList(EasyListUtil.LOCK_TYPE_WRITE);
		EasyListConfig easylistConfig = EasyListUtil.getLocalEasyListConfig(Configuration.getAdsEasylistConfigPath());
		boolean changed = false;
		
		for(EasyListInfo user : userList) {
			for(EasyListItem local : easylistConfig.getEasylists()) {
				if (user.id.equals(local.getId())) {
					boolean userActive = user.active == 1 ? true : false;
					// An entry that already matches is passed over and the scan continues, so a
					// later entry with the same id can still be changed. The scan stops at the
					// first entry it changes.
					if (userActive == local.isActive()) {
						continue;
					}
					local.setActive(userActive);
					changed = true;
					break;
				}
			}
		}
		// The lock must be released on this early return too. With no change, nothing is saved and
		// the engine is not notified.
		if (!changed) {
			EasyListUtil.unLockEasyList(EasyListUtil.LOCK_TYPE_WRITE);
			return;
		}
		EasyListUtil.saveEasyListConfig(easylistConfig, Configuration.getAdsEasylistConfigPath());
		EasyListUtil.unLockEasyList(EasyListUtil.LOCK_TYPE_WRITE);
		handler.removeMessages(ListUpdateHandler.NOTIFY_EASYLIST_UPDATE);
		handler.sendEmptyMessage(ListUpdateHandler.NOTIFY_EASYLIST_UPDATE);		
	}
	
	private final class ListUpdateHandler extends HandlerWithLogging {
		static final int NOTIFY_EASYLIST_UPDATE = 0;
		ListUpdateHandler(Looper looper, Logger log){
			super(looper, log);
		}

		@Override
		protected String whatToString(int what) {
	        switch (what) {
	        case NOTIFY_EASYLIST_UPDATE:
	            return "NOTIFY_EASYLIST_UPDATE";
	        default:
	            throw new IllegalArgumentException("Unknown what: " + what);
	        }
		}

		@Override
		protected void doHandle(Message msg) {
	        switch (msg.what) {
	        case NOTIFY_EASYLIST_UPDATE:
				// If the engine is not started, the notification is dropped, not retried.
				if(OCEngine.isOCEngineStarted()) {
					if (Logger.isDebug()) {
					    log.debug("notifyEasylistUpdate after setEasyListActive");
					}
					OCEngine.notifyEasylistUpdate(EasyListUtil.LIST_TYPE_EASY_LIST);
				}	        	
	        	break;
	        default:
	            throw new IllegalArgumentException("Unknown what: " + msg.what);        	
	        }
		}
		
	}
}
