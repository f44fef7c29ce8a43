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

/**
 * Base for installers that copy bundled assets and classpath resources into the OC home directory.
 * Every install step returns false on failure and never throws for I/O errors.
 */
public abstract class OCInstaller {
    private final static Logger logger = Logger.getLogger(OCInstaller.class);

    protected Configuration mConfiguration;
    
    /**
     * Set by subclasses during doInstall; it is false until then.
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

    protected boolean shouldChangeContext() {
        return mConfiguration.shouldChangeContext();
    }

    public boolean installDispatchersCfg(final Context ctx) {
        return installAssetFile(ctx, "dispatchers_default.cfg", Configuration.getDispatchersCFGPath(), "Dispatchers config", "440", false);
    }

    /**
     * Returns null if the asset cannot be opened or hashed. Callers compare that null with
     * Arrays.equals, where two nulls count as equal.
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
     * Returns null when the classpath resource is absent, so a missing resource and a missing
     * target file compare as equal.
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
     * config.ini must be in place before the data file, because its "name" property names the data
     * file to install. Each file is copied only when its MD5 differs from the bundled asset.
     */
    private boolean installConfigData(final Context ctx) {
        boolean isOk = false; 
        if (isFileUpToDate(ctx, Configuration.getConfigIniPath(), "config.ini", true)
                || installAssetFile(ctx, "config.ini", Configuration.getConfigIniPath(), "config.ini", "640", false)) {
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
     * A failed load leaves the properties empty, so a missing or unreadable config.ini still
     * yields the default "config.data".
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
        fileName = fileName == null || fileName.isEmpty() ? "config.data" : fileName;
        
        return fileName;
    }
    
    /**
     * Compares the installed file with the bundled copy by MD5. If both are missing, both hashes
     * are null and the file counts as up to date.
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
        
        // Arrays.equals is true for two nulls and false for one null, so a missing target file
        // with a present asset forces a reinstall.
        return Arrays.equals(mdFile, mdAsset); 
    }

    /**
     * Returns true when either schema asset is absent. In that case the caller falls back to the
     * classpath resource copies.
     */
    private boolean installSchemaFiles(final Context ctx) {
        if (assetExists(ctx, "delta_schema.avsc") && assetExists(ctx, "config_schema.version")) {
            if (!(isFileUpToDate(ctx, Configuration.getDeltaSchemaPath(), "delta_schema.avsc", true)
                    || installAssetFile(ctx, "delta_schema.avsc", Configuration.getDeltaSchemaPath(), "delta_schema.avsc", "640", false))) {
                return false;
            }
            if (!(isFileUpToDate(ctx, Configuration.getConfigSchemaVersionPath(), "config_schema.version", true) || installAssetFile(ctx, "config_schema.version", Configuration.getConfigSchemaVersionPath(), "config_schema.version", "640", false))) {
                return false;
            }
        }
        else {
            if(Logger.isDebug()) {
                logger.debug("asset config schema " + (assetExists(ctx, "delta_schema.avsc") ? "exist" : "not_exist") 
                        + ",asset config schema version " + (assetExists(ctx, "config_schema.version") ? "exist" : "not_exist"));
            }
        }

        return true;
    }

    /**
     * The steps run in order and short-circuit. Files installed before a failing step stay on
     * disk.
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
            
            // Schema files from assets win. Resource copies are written only if either target file
            // is still missing afterwards.
            if (installConfigData(ctx)
                    && installSchemaFiles(ctx)
                    && (FileSystemUtils.fileExist(Configuration.getDeltaSchemaPath()) && FileSystemUtils.fileExist(Configuration.getConfigSchemaVersionPath())
                            || installDeltaSchema() && installSchemaVersionFile())
                    && (!assetExists(ctx, "suspicious.cfg") || installAssetFile(ctx, "suspicious.cfg", Configuration.getOCHomePath() + File.separator + "suspicious.cfg", "suspicious.cfg", "640", false))
                    && (!assetExists(ctx, "easyprivacy.esy") || installAssetFile(ctx, "easyprivacy.esy", Configuration.getOCHomePath() + File.separator + "easyprivacy.esy", "easyprivacy.esy", "640", false))) {
                isOk = true;
            }
        }

        return isOk;
    }

    public boolean installDeltaSchema() {
        return installResourceFile("delta_schema.avsc", Configuration.getDeltaSchemaPath(), "Delta schema", "640");
    }

    public boolean installSchemaVersionFile() {
        return installResourceFile("config_schema.version", Configuration.getConfigSchemaVersionPath(), "Schema version file", "640");
    }

    public boolean installCrcsSchemaVersionFile() {
        return installResourceFile("crcs_schema.version", Configuration.getCrcsSchemaVersionPath(), "Crcs schema version file", "640");
    }

    public boolean installTCPubKey(final Context ctx) {
        return installAssetFile(ctx, "tc_pub_key.pem", Configuration.getTCPubKeyPath(), "TC pub key", "640", false);
    }

    public boolean installAdsEasylist(final Context ctx) {
        return installAssetFile(ctx, "easylist.esy", Configuration.getAdsEasylistPath(), "Easylist text", "640", false);
    }

    public boolean installAdsPreferAppList(final Context ctx) {
        return assetExists(ctx, "ads_predefined_prefer_app.cfg") ? installAssetFile(ctx, "ads_predefined_prefer_app.cfg", Configuration.getAdsPreferAppListPath(), "ads_predefined_prefer_app.cfg", "640", false) : true;
    }

    public boolean installAdsForbidAppList(final Context ctx) {
        return assetExists(ctx, "ads_predefined_forbid_app.cfg") ? installAssetFile(ctx, "ads_predefined_forbid_app.cfg", Configuration.getAdsForbidAppListPath(), "ads_predefined_forbid_app.cfg", "640", false) : true;
    }
    
    public boolean installAprAppList(final Context ctx) {
        return assetExists(ctx, "apr_predefined_app.cfg") ? installAssetFile(ctx, "apr_predefined_app.cfg", Configuration.getAprAppListPath(), "apr_predefined_app.cfg", "640", false) : true;
    }

    public boolean installSslAdvprtRecommendAppList(final Context ctx) {
        return assetExists(ctx, "ssl_ap_recommend_app.cfg") ? installAssetFile(ctx, "ssl_ap_recommend_app.cfg", Configuration.getSslAdvprtRecommendAppListPath(), "ssl_ap_recommend_app.cfg", "640", false) : true;
    }
    
    public boolean installSslForbidAppList(final Context ctx) {
        return assetExists(ctx, "ssl_exception_app.cfg") ? installAssetFile(ctx, "ssl_exception_app.cfg", Configuration.getSslForbidAppListPath(), "ssl_exception_app.cfg", "640", false) : true;
    }
    
    /**
     * Unlike the other app lists, an existing bypass list is never overwritten. A missing asset or
     * an existing file both count as success.
     */
    public boolean installSslBypassDomainList(final Context ctx) {
        return !FileSystemUtils.fileExist(Configuration.getSslBypassDomainListPath()) && assetExists(ctx, "ssl_bypass_domain.cfg") ? 
                installAssetFile(ctx, "ssl_bypass_domain.cfg", Configuration.getSslBypassDomainListPath(), "ssl_bypass_domain_list", "640", false) : true;
    }

    public boolean installAppAdsEasylist(final Context ctx) {
        boolean isOk = false;
        
        //remove the origin dir before unzipping files.
        final String targetDir = Configuration.getAppAdsEasylistPath();
        // The directory is cleared even when no zip asset exists, so that case leaves no extracted
        // lists behind.
        FileSystemUtils.deleteDir(targetDir, false);
        
        if (assetExists(ctx, "app_easylist.zip")) {
            isOk = unzipAssetsFile(ctx, "app_easylist.zip", targetDir);
        }
        else {
            isOk = true;
            if (Logger.isDebug()) {
                logger.debug("app_easylist.zip" + " not in asset, don't need to install it.");
            }
        }

        return isOk;
    }

    public boolean installAppAdDefaultModeList(final Context ctx) {
        return installAssetFile(ctx, "ad_default_mode.txt", Configuration.getAdDefaultModeListPath(), "app ad default mode list file", "640", false);
    }
    
    /**
     * In the version-range case nothing is copied from assets. The existing file is only reloaded
     * and its default lists reactivated.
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
            // Both bounds are inclusive. An equal version code, or one outside the range, keeps
            // the file untouched.
            if(versionCodeShared != versionCodeDb  && versionCodeDb >= 700503528 && versionCodeDb <= 700503642){
            	isOk = true; //Override the configure.
            }else{
            	logger.debug("The easylist configure already exists, ignore reinstalling the default configure.");
                return true;
            }
        }
        else { // config not exist
        	isOk = installAssetFile(ctx, "easylist.cfg", Configuration.getAdsEasylistConfigPath(), "Easylist text", "640", false);
        }

        //let the default lists be actived
        if(isOk){
			// Only isDefault items are switched on. Other items keep their stored active flag
			// before the config is saved back.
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
     * The destination is deleted before the copy. A failed copy therefore leaves no file rather
     * than the old one. The opened stream is closed by copyStreamToFile.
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
     * Takes ownership of the input stream and always closes it, on success or failure. An
     * 8192-byte buffer is used for the transfer.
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
     * A missing asset is logged at debug level and any other I/O error at error level. Both return
     * false.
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

        File targetDir = new File(targetFolder);
        // The mkdirs result is not checked. A missing folder shows up later as a FileOutputStream
        // failure.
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
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Directory entries only create folders. A file entry whose parent folder was not
                // created earlier throws, and that fails the whole unzip.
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

                final FileOutputStream fileoutputstream = new FileOutputStream(newFile);

                int n;
                final BufferedOutputStream bufferedOutStream = new BufferedOutputStream(fileoutputstream, buffer.length);
                while ((n = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                    bufferedOutStream.write(buffer, 0, n);
                }
                bufferedOutStream.flush();
                // Closing the buffered stream also closes the underlying file stream for this
                // entry.
                bufferedOutStream.close();
            }
            // Cleared to null so the finally block does not close it a second time.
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

    public abstract boolean doInstall(final Context ctx);

}
