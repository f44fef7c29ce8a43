/*
 * Copies configuration files from the app's assets or the classpath into the OC home directory,
 * leaving subclasses to create that directory and choose which install steps run in doInstall.
 * Most single-file steps go through installAssetFile or installResourceFile, which delete the
 * target, copy the stream through copyStreamToFile and then set file permissions. Optional lists
 * are first probed with assetExists. intallConfiguration chains the config data, schema and
 * privacy steps with short-circuit AND, so the first failing step stops the rest, and
 * isFileUpToDate lets config and schema files skip copying when their MD5 already matches the
 * asset.
 */
package com.pelvitec.asimov.install;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelvitec.asimov.easylist.EasyListConfig;
import com.pelvitec.asimov.easylist.EasyListItem;
import com.pelvitec.asimov.easylist.EasyListUtil;
import com.pelvitec.asimov.ocengine.OCEnginePrefs;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.FileSystemUtils;
import com.pelvitec.util.IOUtils;
import com.pelvitec.util.Logger;
import com.pelvitec.util.MD5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class OCInstaller {
    private final static Logger logger = Logger.getLogger(OCInstaller.class);

    /**
     * Held for shouldChangeContext, which forwards to it when targets are deleted before a copy.
     */
    protected Configuration mConfiguration;
    
    /**
     * Only subclasses set this, from doInstall; until then isRefreshInstall reports false.
     */
    protected boolean mIsRefreshInstall = false;

    public OCInstaller(Configuration configuration) {
        mConfiguration = configuration;
    }
    
    public boolean isRefreshInstall() {
        return mIsRefreshInstall;
    }

    /**
     * Create the home dir for OC.
     */
    public abstract boolean createOCDir();

    /**
     * Both install paths pass this to FileSystemUtils.deleteFile, and subclasses can override it
     * to change how targets are removed.
     */
    protected boolean shouldChangeContext() {
        return mConfiguration.shouldChangeContext();
    }

    /**
     * Unlike the other files, the dispatchers config gets mode 440, so owner and group can read it
     * but not write it. It is overwritten on every call, with no MD5 check.
     */
    public boolean installDispatchersCfg(final Context ctx) {
        return installAssetFile(ctx, Configuration.DISPATCHERS_CFG, Configuration.getDispatchersCFGPath(), Configuration.DISPATCHER_SHORT_NAME, "440", false);
    }

    /**
     * Returns the asset's MD5, or null when the asset cannot be opened or hashed. isFileUpToDate
     * uses the result, and a null matches only another null there.
     */
    private byte[] getAssetMd5(final Context ctx, final String filename) {
        byte[] md5 = null;
        final AssetManager assets = ctx.getAssets();
        InputStream is = null;
        try {
            is = assets.open(filename);
            md5 = MD5.calculateMD5(is);
        }
        catch (final Exception e) {
            if(Logger.isError()) logger.error("Error extracting " + filename, e);
        }
        finally {
            IOUtils.safeClose(is);
        }
        return md5;
    }

    /**
     * Classpath counterpart of getAssetMd5: the leading slash resolves filename from the classpath
     * root, and a missing resource gives null.
     */
    private byte[] getResourceMd5(final String filename) {
        byte[] md5 = null;
        final InputStream is = getClass().getResourceAsStream("/" + filename);
        if (is != null) {
            md5 = MD5.calculateMD5(is);
        }
        else {
            if(Logger.isInfo()) logger.info("Can't find file : " + filename);
        }
        
        return md5;
    }
    
    /**
     * Installs in two stages, because the ini names the data file to install next. Each stage
     * copies only when the installed file's MD5 differs from the asset's. Returns false if either
     * copy fails.
     */
    private boolean installConfigData(final Context ctx) {
        boolean isOk = false; 
        if (isFileUpToDate(ctx, Configuration.getConfigIniPath(), Configuration.CONFIG_INI, true)
                || installAssetFile(ctx, Configuration.CONFIG_INI, Configuration.getConfigIniPath(), Configuration.CONFIG_INI, "640", false)) {
            // Read after the ini is known to match the asset, so the data file name comes from the
            // asset's ini.
            final String configFilename = readConfigDataName(Configuration.getConfigIniPath());
            final String configDataPath = Configuration.getOCHomePath() + File.separator + configFilename;
            if (isFileUpToDate(ctx, configDataPath, configFilename, true)
                    || installAssetFile(ctx, configFilename, configDataPath, configFilename, "640", false)) {
                isOk = true;
            }
        }
        return isOk;
    }
    
    /**
     * Looks up the name key in the ini. A missing file or a read error leaves the Properties
     * empty, and an absent or empty value falls back to Configuration.CONFIG_DATA. For example,
     * the line name=foo.dat yields foo.dat, while name= yields the default.
     */
    private String readConfigDataName(final String configIni) {
    	final Properties properties = new Properties();
    	InputStream is = null;
    	try {
    		is = new FileInputStream(configIni);
    		properties.load(is);
    	}
    	catch (final IOException e) {
    	    if(Logger.isError()) logger.error("load config properties failed:" + (e == null ? "" : e.getMessage()));
    	}
    	finally {
    	    IOUtils.safeClose(is);
    	}

        String fileName = properties.getProperty("name");
        fileName = fileName == null || fileName.isEmpty() ? Configuration.CONFIG_DATA : fileName;
        
        return fileName;
    }
    
    /**
     * Compares the installed file's digest with the asset's digest (isAsset true) or the classpath
     * resource's digest (isAsset false). If both digests are null, Arrays.equals returns true, so
     * a file missing on both sides counts as up to date and no copy is attempted.
     */
    private boolean isFileUpToDate(final Context ctx, final String qualifiedTargetFile, final String assetFileName, final boolean isAsset) {
        final byte[] mdFile = MD5.calculateMD5(qualifiedTargetFile);
        byte[] mdAsset = null; 
        if(isAsset) {
            mdAsset = getAssetMd5(ctx, assetFileName);
        } else {
            mdAsset = getResourceMd5(assetFileName);
        }
        
        if (Logger.isDebug()) {
        	logger.debug((mdFile == null ? "No " + qualifiedTargetFile + " installed" : qualifiedTargetFile + " MD5 = [" + new BigInteger(1, mdFile).toString(16) + "]"));
        	logger.debug((isAsset ? "in assest, " : "in resource, ") + (mdAsset  == null ? "No " + assetFileName : assetFileName + " MD5 = [" + new BigInteger(1, mdAsset).toString(16) + "]"));
    	}
        
        return Arrays.equals(mdFile, mdAsset); 
    }

    /**
     * Installs the delta schema and its version file only when both are packaged as assets, and
     * skips each one that is already identical. If either asset is absent, nothing is copied and
     * the method still returns true, which leaves intallConfiguration to fall back to the
     * classpath copies.
     */
    private boolean installSchemaFiles(final Context ctx) {
        if (assetExists(ctx, Configuration.DELTA_SCHEMA) && assetExists(ctx, Configuration.CONFIG_SCHEMA_VERSION)) {
            if (!(isFileUpToDate(ctx, Configuration.getDeltaSchemaPath(), Configuration.DELTA_SCHEMA, true)
                    || installAssetFile(ctx, Configuration.DELTA_SCHEMA, Configuration.getDeltaSchemaPath(), Configuration.DELTA_SCHEMA, "640", false))) {
                return false;
            }
            if (!(isFileUpToDate(ctx, Configuration.getConfigSchemaVersionPath(), Configuration.CONFIG_SCHEMA_VERSION, true) || installAssetFile(ctx, Configuration.CONFIG_SCHEMA_VERSION, Configuration.getConfigSchemaVersionPath(), Configuration.CONFIG_SCHEMA_VERSION, "640", false))) {
                return false;
            }
        }
        else {
            if(Logger.isDebug()) {
                logger.debug("asset config schema " + (assetExists(ctx, Configuration.DELTA_SCHEMA) ? "exist" : "not_exist") 
                        + ",asset config schema version " + (assetExists(ctx, Configuration.CONFIG_SCHEMA_VERSION) ? "exist" : "not_exist"));
            }
        }

        return true;
    }

    /**
     * If createOCDir fails, returns false without installing anything.
     */
    public boolean intallConfiguration(final Context ctx) {
        boolean isOk = false;
        if (!createOCDir()) {
            if(Logger.isError()) logger.error("createOCDir failed");
        }
        else {
            if(Logger.isDebug()) {
                logger.debug("Configuration file: " + Configuration.getConfigIniPath() + (FileSystemUtils.fileExist(Configuration.getConfigIniPath()) ? " exist" : " not_exist"));
                logger.debug("Configuration file: " + Configuration.getDeltaSchemaPath() + (FileSystemUtils.fileExist(Configuration.getDeltaSchemaPath()) ? " exist" : " not_exist"));
                logger.debug("Configuration file: " + Configuration.getConfigSchemaVersionPath() + (FileSystemUtils.fileExist(Configuration.getConfigSchemaVersionPath()) ? " exist" : " not_exist"));
            }
            
            // Steps run left to right and stop at the first false. The classpath schema files are
            // installed only when a schema target is still missing after installSchemaFiles. The
            // privacy and easyprivacy files are optional, so an absent asset counts as success.
            if (installConfigData(ctx)
                    && installSchemaFiles(ctx)
                    && (FileSystemUtils.fileExist(Configuration.getDeltaSchemaPath()) && FileSystemUtils.fileExist(Configuration.getConfigSchemaVersionPath())
                            || installDeltaSchema() && installSchemaVersionFile())
                    && (!assetExists(ctx, Configuration.APP_PRIVACY_CFG) || installAssetFile(ctx, Configuration.APP_PRIVACY_CFG, Configuration.getOCHomePath() + File.separator + Configuration.APP_PRIVACY_CFG, Configuration.APP_PRIVACY_CFG, "640", false))
                    && (!assetExists(ctx, Configuration.EASYPRIVACY) || installAssetFile(ctx, Configuration.EASYPRIVACY, Configuration.getOCHomePath() + File.separator + Configuration.EASYPRIVACY, Configuration.EASYPRIVACY, "640", false))) {
                isOk = true;
            }
        }

        return isOk;
    }

    /**
     * Overwrites the target from the classpath every time; no MD5 check is done here.
     */
    public boolean installDeltaSchema() {
        return installResourceFile(Configuration.DELTA_SCHEMA, Configuration.getDeltaSchemaPath(), Configuration.DELTA_SCHEMA_SHORT_NAME, "640");
    }

    public boolean installSchemaVersionFile() {
        return installResourceFile(Configuration.CONFIG_SCHEMA_VERSION, Configuration.getConfigSchemaVersionPath(), Configuration.CONFIG_SCHEMA_VERSION_SHORT_NAME, "640");
    }

    public boolean installCrcsSchemaVersionFile() {
        return installResourceFile(Configuration.CRCS_SCHEMA_VERSION, Configuration.getCrcsSchemaVersionPath(), Configuration.CRCS_SCHEMA_VERSION_SHORT_NAME, "640");
    }

    public boolean installTCPubKey(final Context ctx) {
        return installAssetFile(ctx, Configuration.TC_PUB_KEY, Configuration.getTCPubKeyPath(), Configuration.TC_PUB_KEY_SHORT_NAME, "640", false);
    }

    public boolean installAdsEasylist(final Context ctx) {
        return installAssetFile(ctx, Configuration.ADS_EASYLIST, Configuration.getAdsEasylistPath(), Configuration.ADS_EASYLIST_SHORT_NAME, "640", false);
    }

    /**
     * Optional asset: when it is not packaged, the step reports success so the installer chain
     * continues. The next four list installers follow the same pattern.
     */
    public boolean installAdsPreferAppList(final Context ctx) {
        return assetExists(ctx, Configuration.ADS_PREFER_APP_LIST) ? installAssetFile(ctx, Configuration.ADS_PREFER_APP_LIST, Configuration.getAdsPreferAppListPath(), Configuration.ADS_PREFER_APP_LIST, "640", false) : true;
    }

    public boolean installAdsForbidAppList(final Context ctx) {
        return assetExists(ctx, Configuration.ADS_FORBID_APP_LIST) ? installAssetFile(ctx, Configuration.ADS_FORBID_APP_LIST, Configuration.getAdsForbidAppListPath(), Configuration.ADS_FORBID_APP_LIST, "640", false) : true;
    }
    
    public boolean installAprAppList(final Context ctx) {
        return assetExists(ctx, Configuration.APR_PREDEFINED_APP_LIST) ? installAssetFile(ctx, Configuration.APR_PREDEFINED_APP_LIST, Configuration.getAprAppListPath(), Configuration.APR_PREDEFINED_APP_LIST, "640", false) : true;
    }

    public boolean installSslAdvprtRecommendAppList(final Context ctx) {
        return assetExists(ctx, Configuration.SSL_ADVPRT_RECOMMEND_APP_LIST) ? installAssetFile(ctx, Configuration.SSL_ADVPRT_RECOMMEND_APP_LIST, Configuration.getSslAdvprtRecommendAppListPath(), Configuration.SSL_ADVPRT_RECOMMEND_APP_LIST, "640", false) : true;
    }
    
    public boolean installSslForbidAppList(final Context ctx) {
        return assetExists(ctx, Configuration.SSL_FORBID_APP_LIST) ? installAssetFile(ctx, Configuration.SSL_FORBID_APP_LIST, Configuration.getSslForbidAppListPath(), Configuration.SSL_FORBID_APP_LIST, "640", false) : true;
    }
    
    /**
     * Unlike the other lists, an existing target is kept. The asset is copied only when the file
     * is missing and the asset exists, so an installed copy survives later installs.
     */
    public boolean installSslBypassDomainList(final Context ctx) {
        return !FileSystemUtils.fileExist(Configuration.getSslBypassDomainListPath()) && assetExists(ctx, Configuration.SSL_BYPASS_DOMAIN_LIST) ? 
                installAssetFile(ctx, Configuration.SSL_BYPASS_DOMAIN_LIST, Configuration.getSslBypassDomainListPath(), "ssl_bypass_domain_list", "640", false) : true;
    }

    public boolean installAppAdsEasylist(final Context ctx) {
        boolean isOk = false;
        
        //remove the origin dir before unzipping files.
        final String targetDir = Configuration.getAppAdsEasylistPath();
        // Clearing first stops entries dropped from a newer archive from lingering. If the asset
        // is absent, the directory stays removed and the method still returns true.
        FileSystemUtils.deleteDir(targetDir, false);
        
        if (assetExists(ctx, Configuration.APP_ADS_EASYLIST)) {
            isOk = unzipAssetsFile(ctx, Configuration.APP_ADS_EASYLIST, targetDir);
        }
        else {
            isOk = true;
            if (Logger.isDebug()) {
                logger.debug(Configuration.APP_ADS_EASYLIST + " not in asset, don't need to install it.");
            }
        }

        return isOk;
    }

    public boolean installAppAdDefaultModeList(final Context ctx) {
        return installAssetFile(ctx, Configuration.APP_AD_DEFAULT_MODE_LIST, Configuration.getAdDefaultModeListPath(), Configuration.APP_AD_DEFAULT_MODE_LIST_SHORT_NAME, "640", false);
    }
    
    /**
     * Installs the easylist config only when none exists. It then marks every list flagged as
     * default active and saves the file back.
     */
    public boolean installeAdEasylistCfg(final Context ctx) {
        boolean isOk = false;

        final EasyListConfig config;
        
        /*
         *  An existing configuration is only overwritten when the stored version code differs from the current one
         *  and lies within the affected range of versions.
         */
        if (FileSystemUtils.fileExist(Configuration.getAdsEasylistConfigPath())) {
            int versionCodeDb = OCEnginePrefs.getVersionCode();
            int versionCodeShared = Z7Shared.getVersionCode();
            logger.debug("version code check, stored version: " + versionCodeDb + ", current version: " + versionCodeShared);
            // Example: a stored code of 700503600 with a different current code takes the override
            // path, where the existing file is reprocessed below without re-copying the asset. A
            // stored code of 700503700, or codes that are equal, returns true and leaves the file
            // untouched.
            if(versionCodeShared != versionCodeDb  && versionCodeDb >= 700503528 && versionCodeDb <= 700503642){
            	isOk = true; //Override the configure.
            }else{
            	logger.debug("The easylist configure already exists, ignore reinstalling the default configure.");
                return true;
            }
        }
        else { // config not exist
        	isOk = installAssetFile(ctx, Configuration.ADS_EASYLIST_CONFIG, Configuration.getAdsEasylistConfigPath(), Configuration.ADS_EASYLIST_SHORT_NAME, "640", false);
        }

        //let the default lists be actived
        if(isOk){
			// In the override branch this reads the existing file, not a fresh asset copy, so only
			// the active flags change.
			config = EasyListUtil.getLocalEasyListConfig(Configuration.getAdsEasylistConfigPath());
			for(EasyListItem e : config.getEasylists()){
				if(e.isDefault()){
					e.setActive(true);
				}
			}
			EasyListUtil.saveEasyListConfig(config, Configuration.getAdsEasylistConfigPath());
        }
        
        return isOk;
    }
    
    /**
     * Returns true only after both the copy and the permission change succeed. The asset is opened
     * before the target is deleted, so a missing asset throws first, leaves the existing file in
     * place and returns false.
     */
    private boolean installAssetFile(final Context ctx, final String srcFilename, final String dstFilename, final String verboseName, final String permissions,
            final boolean setTime) {
        final long startTime = System.currentTimeMillis();
        try {
            final AssetManager assets = ctx.getAssets();
            try {
                final InputStream is = assets.open(srcFilename);
                FileSystemUtils.deleteFile(dstFilename, logger, shouldChangeContext());
                if (!copyStreamToFile(is, srcFilename, dstFilename)) {
                    return false;
                }
                if (!FileSystemUtils.setPermissions(dstFilename, permissions, !Configuration.isVPN(), logger)) {
                    return false;
                }
                // Outside the VPN configuration this is only logged; the copied file counts as
                // installed there too.
                if (!Configuration.isVPN()) {
                    logger.error("run configuration type");
                }
            }
            catch (final IOException e) {
                if(Logger.isError()) logger.error("Error extracting " + srcFilename, e);
                return false;
            }
        }
        finally {
            // Runs on every exit, including early returns, so each attempt logs its duration under
            // verboseName.
            final long endTime = System.currentTimeMillis();
            if(Logger.isDebug()) logger.debug(String.format(verboseName + " install took %d ms", endTime - startTime));
        }

        return true;
    }

    /**
     * Same delete-copy-chmod sequence as installAssetFile, but reading from the classpath root.
     */
    private boolean installResourceFile(final String resourceFilename, final String dstFilename, final String verboseName, final String permissions) {
        final long startTime = System.currentTimeMillis();
        try {
            // getResourceAsStream gives null for a missing resource, and the target is deleted
            // before the copy is attempted.
            final InputStream is = getClass().getResourceAsStream("/" + resourceFilename);
            FileSystemUtils.deleteFile(dstFilename, logger, shouldChangeContext());
            if (!copyStreamToFile(is, resourceFilename, dstFilename)) {
                return false;
            }
            if (!FileSystemUtils.setPermissions(dstFilename, permissions, !Configuration.isVPN(), logger)) {
                return false;
            }
        }
        finally {
            final long endTime = System.currentTimeMillis();
            if(Logger.isDebug()) logger.debug(String.format(verboseName + " install took %d ms", endTime - startTime));
        }

        return true;
    }

    /**
     * Takes ownership of is: finally closes both streams whatever the outcome, so callers must not
     * reuse it. Any exception, including failure to create the target, is logged and turned into
     * false, which can leave a partial file behind.
     */
    private boolean copyStreamToFile(final InputStream is, final String srcFilename, final String dstFilename) {
        FileOutputStream os = null;
        final byte[] buffer = new byte[8192];
        try {
            os = new FileOutputStream(dstFilename);
            IOUtils.transfer(is, os, buffer);
            if(Logger.isInfo()) logger.info("extracted " + srcFilename + " to " + dstFilename);
            return true;
        }
        catch (final Exception e) {
            if(Logger.isError()) logger.error("Error extracting " + srcFilename, e);
            return false;
        }
        finally {
            IOUtils.safeClose(is);
            IOUtils.safeClose(os);
        }
    }

    /**
     * Probes by opening the asset and closing it at once. A FileNotFoundException is the expected
     * absent case and logs at debug level. Other I/O errors log at error level. Both return false.
     */
    public static boolean assetExists(final Context ctx, final String assetName) {
        boolean exists = false;
        try {
            final AssetManager assets = ctx.getAssets();
            assets.open(assetName).close();
            exists = true;
        }
        catch (final FileNotFoundException e) {
            if(Logger.isDebug()) logger.debug(String.format(assetName + " not in asset"));
        }
        catch (final IOException e) {
            if(Logger.isError()) logger.error(String.format(assetName + " not in asset"));
        }

        return exists;
    }

    /**
     * This method open the asset file and unzip it to a target directory
     */
    public static boolean unzipAssetsFile(final Context ctx, final String filename, final String targetFolder) {
        final long startTime = System.currentTimeMillis();
        if(Logger.isDebug()) logger.debug("unzipAssetsFile " + filename + " to targetFolder " + targetFolder);
        boolean extracted = false;
        InputStream inStream = null;

        File newFile;

        // The mkdirs result is not checked, so a failure here surfaces later, when an entry is
        // opened for writing.
        File targetDir = new File(targetFolder);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        try {
            inStream = ctx.getAssets().open(filename);
            if (inStream == null) {
                if(Logger.isWarn()) logger.warn("Cannot load " + filename + " from raw folder");
                return false;
            }
            final ZipInputStream zipInputStream = new ZipInputStream(inStream);
            ZipEntry zipEntry = null;
            // No parent directory is created for file entries, so their folders must appear as
            // earlier directory entries. Otherwise FileOutputStream throws and the whole unzip
            // returns false, leaving any files already written in place.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    File f = new File(targetFolder, zipEntry.getName());
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    continue;
                }
                final byte[] buffer = new byte[2048];
                newFile = new File(targetFolder, zipEntry.getName());

                if (Logger.isDebug()) logger.debug("Try to unzip " + zipEntry.getName() + " to " + newFile.getAbsolutePath());

                // Each entry gets its own buffered stream. Closing it flushes and closes
                // fileoutputstream, while zipInputStream stays open for the next entry.
                final FileOutputStream fileoutputstream = new FileOutputStream(newFile);

                int n;
                final BufferedOutputStream bufferedOutStream = new BufferedOutputStream(fileoutputstream, buffer.length);
                while ((n = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutStream.write(buffer, 0, n);
                }
                bufferedOutStream.flush();
                bufferedOutStream.close();
            }
            // Setting the stream to null after a successful close keeps finally from closing it
            // twice. On error, finally closes it and ignores any failure.
            inStream.close();
            inStream = null;
            extracted = true;
        }
        catch (final Exception e) {
            if(Logger.isError()) logger.error("Cannot unzip " + filename + " from raw folder", e);
        }
        finally {
            try {
                if (null != inStream) {
                    inStream.close();
                }
            }
            catch (final Exception e) {
            }

            if(Logger.isDebug()) {
                final long endTime = System.currentTimeMillis();
                logger.debug(String.format("unzipAssetsFile %s took %d ms", filename, endTime - startTime));
            }
        }
        return extracted;
    }

    /**
     * Subclasses choose and order the install steps and report overall success.
     */
    public abstract boolean doInstall(final Context ctx);

}
