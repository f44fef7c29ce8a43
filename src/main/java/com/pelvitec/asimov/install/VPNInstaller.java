/*
 * Installs the VPN-mode file set. doInstall runs createOCDir and then each list, schema, key and
 * easylist step inherited from OCInstaller in a fixed short-circuit chain. It returns false at the
 * first failing step or on any exception.
 */
package com.pelvitec.asimov.install;

import android.content.Context;

import com.pelvitec.util.FileSystemUtils;
import com.pelvitec.util.Logger;

import java.io.File;

public class VPNInstaller extends OCInstaller {
    private final static Logger logger = Logger.getLogger(VPNInstaller.class);
    
    public VPNInstaller(Configuration configuration) {
        super(configuration);
    }

    @Override
    public boolean doInstall(final Context ctx) {
        final long startTime = System.currentTimeMillis();
        // a missing dispatchers config means this is a fresh installation.
        mIsRefreshInstall = !new File(Configuration.getDispatchersCFGPath()).exists();
        try {
            return createOCDir() && installAdsPreferAppList(ctx) && installAdsForbidAppList(ctx) && installSslAdvprtRecommendAppList(ctx) 
            		&& installSslForbidAppList(ctx) && installSslBypassDomainList(ctx) && installAprAppList(ctx) 
            		&& installDispatchersCfg(ctx) && installCrcsSchemaVersionFile() && installTCPubKey(ctx) && installAdsEasylist(ctx) 
            		&& installAppAdsEasylist(ctx) && installAppAdDefaultModeList(ctx) && installeAdEasylistCfg(ctx);
        }
        catch (final Exception e) {
            if(Logger.isError()) logger.error("Error installing OC. ", e);
            return false;
        }
        finally {
            final long endTime = System.currentTimeMillis();
            if(Logger.isDebug()) logger.debug(String.format("OC install took %d ms", endTime - startTime));
        }
    }
    
    @Override
    public boolean createOCDir() {
        // An existing home path counts as success without checking that it is a directory.
        return (new File(Configuration.getOCHomePath())).exists() || createOcHomeDir(Configuration.getOCHomePath());
    }
    
    private boolean createOcHomeDir(String dir) {
        if (!FileSystemUtils.mkdir(dir, false)) {
            if(Logger.isError()) logger.error("failed to create dir" + dir);
            return false;
        }
        
        return true;
    }

}
