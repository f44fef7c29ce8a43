package com.pelvitec.asimov.easylist;

import com.google.gson.Gson;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;
import com.pelvitec.util.MD5;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One process-wide read-write lock guards the easylist config file for every caller.
 */
public class EasyListUtil {
	private static final Logger log = Logger.getLogger(EasyListUtil.class);
	public static int LIST_TYPE_EASY_LIST = 0; 
	public static int LIST_TYPE_PRIVACY_LIST = 1; 	
	public static final int LOCK_ACTION_LOCK = 0;
	public static final int LOCK_ACTION_UNLOCK = 1;
	public static final int LOCK_TYPE_READ = 0;
	public static final int LOCK_TYPE_WRITE = 1;
	private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * An unknown type only logs and takes no lock. Callers must unlock with the same type they
	 * locked with; unlocking a lock not held throws IllegalMonitorStateException.
	 */
	public static void lockEasyList(int lockType) {
		if (lockType == LOCK_TYPE_READ) {
			log.debug("before read lock");
			lock.readLock().lock();
			log.debug("after read lock");			
		} else if (lockType == LOCK_TYPE_WRITE) {
			log.debug("before write lock");
			lock.writeLock().lock();
			log.debug("after write lock");			
		} else {
			log.error("unknown lock type:" + lockType);
		}
	}
	
	public static void unLockEasyList(int lockType) {		
		if (lockType == LOCK_TYPE_READ) {
			log.debug("before read unlock");
			lock.readLock().unlock();
			log.debug("after read unlock");			
		} else if (lockType == LOCK_TYPE_WRITE) {
			log.debug("before write unlock");
			lock.writeLock().unlock();
			log.debug("after write unlock");			
		} else {
			log.error("unknown unlock type:" + lockType);
		}
	}
	
	
    /**
     * The old file is deleted before the new one is written, so the file is absent for a moment.
     * Callers hold the write lock so lock-using readers never see that gap. Failures are only
     * logged.
     */
    public static void saveEasyListConfig(EasyListConfig easylistConfig, String name){
        BufferedWriter writer = null;
        try{
        	Gson gson = new Gson();
        	String easylistText = gson.toJson(easylistConfig);
        	File file = new File(name);
        	file.delete();
        	writer = new BufferedWriter(new FileWriter(name));
        	writer.write(easylistText);
        	writer.close();
        }catch(Exception e) {
            if (Logger.isError()) {
            	log.error(e);
            }        	
        }finally{
            IOUtils.safeClose(writer);
        }
    }
    
	/**
	 * A missing or empty file gives a new, empty config. A parse failure is logged and null is
	 * returned.
	 */
	public static EasyListConfig getLocalEasyListConfig(String path) {
		File easyListConfigFile = new File(path);
		EasyListConfig easyListLocalConfig = null;		
		if (!easyListConfigFile.exists()) {
			if (Logger.isWarn()) {
			    log.warn("Not found config file: " + path);
			}			
			easyListLocalConfig = new EasyListConfig();
		} else {
			String easyListConfigContent = IOUtils.readTextFromFile(path);
			if (Logger.isDebug()) {
			    log.debug("local easyListConfig data:" + easyListConfigContent);
			}			
			if (easyListConfigContent != null && !easyListConfigContent.isEmpty()){
				try {
					Gson gson = new Gson();
					easyListLocalConfig = gson.fromJson(easyListConfigContent, EasyListConfig.class);
					if (Logger.isDebug()) {
					    log.debug("local easyListConfig:" + easyListLocalConfig.toString());
					}
				} catch (Exception e) {
		            if (Logger.isError()) {
		            	log.error(e);
		            }
				}
			} else {
				easyListLocalConfig = new EasyListConfig();
			}			
		}
		return easyListLocalConfig;
	}	
	
	/**
	 * The stored hex digest is compared case-insensitively. A file that cannot be hashed counts as
	 * a mismatch, and either kind of failure may delete the file.
	 */
	private static boolean checkFileMd5(String fileName, String md5, boolean deleteIfCheckFailed) {
		byte[] md5InBytes = MD5.calculateMD5(fileName);
		if (md5InBytes != null) {
			String md5InString = MD5.toHex(md5InBytes);
			if (Logger.isDebug()) {
				log.debug("checkOneFile:" + fileName + ", file md5:" + md5InString + " compare to md5:" + md5);
			}
			boolean match = md5.equalsIgnoreCase(md5InString);
			if (match) {
				return true;
			} 
		} 
		if (deleteIfCheckFailed) {
			File targetFile = new File(fileName);
			targetFile.delete();					
		}						
		return false;
	}
	
	/**
	 * The temp file is tried first; if it matches, fileName is not checked. If it fails with
	 * deletion enabled, the temp file is removed before fileName is checked.
	 */
	public static boolean checkFile(String fileName, String tmpFileName, String md5, boolean deleteIfCheckFailed) {		
		if (checkFileMd5(tmpFileName, md5, deleteIfCheckFailed)) {
			return true;
		}
		return checkFileMd5(fileName, md5, deleteIfCheckFailed);
	}	
	
}
