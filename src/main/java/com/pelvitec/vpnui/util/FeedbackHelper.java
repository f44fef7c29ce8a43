/*
 * Builds diagnostic zip archives in the app's files directory and attaches them to Instabug
 * feedback. The openchannel/crcs directory is zipped and attached on every call. When requested, a
 * dumpsys folder is also rebuilt with a single text report of device, VPN and network state,
 * gathered from system services, the service API and shell commands. That folder is then zipped
 * and attached. Failures along the way are logged and never thrown to the caller.
 */
package com.pelvitec.vpnui.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.instabug.library.Instabug;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Constants;
import com.pelvitec.util.Logger;
import com.pelvitec.util.R;
import com.pelvitec.util.Shell;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class FeedbackHelper {
	
	private static final Logger logger = Logger.getLogger(FeedbackHelper.class);
	
	public static void addAttachmentFileForInstbug(Context context, boolean attachDumpsys) {
		attachCrcsArchive(context);
		if (attachDumpsys)
			attachDumpsysArchive(context);
		
	}

	private static void attachCrcsArchive(Context context) {
    // Add crcs archive
    final String absolutePath = context.getFilesDir() + File.separator + "openchannel/crcs";
    // The old archive is removed first, so the exists check after zipping only passes when zipFile
    // produced a file in this run.
    File dumpFile = new File(context.getFilesDir() + File.separator + "crcs.zip");
    if (dumpFile.exists())
      dumpFile.delete();
    
    ZipFileHelper.zipFile(absolutePath, dumpFile.getAbsolutePath(), false);
    
    if (dumpFile.exists())
      try {
        // Attachment failures are caught and logged, so the caller continues normally even without
        // this file.
        Instabug.addFileAttachment(Uri.fromFile(dumpFile), "crcs.zip");
      } catch (Exception e) {
        logger.error("Failed to add instabug attachment", e);
      }
    else
      logger.error("Can't found dump file");
  }
	
	
  private static void attachDumpsysArchive(Context context) {
    File dumpsysDir = new File(context.getFilesDir() + File.separator + "dumpsys");
    // Stays empty if the package lookup fails, so the report then prints a blank app version.
    String versionName = "";
    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      
    }
    // Wiping and recreating the folder keeps reports from earlier calls out of the new archive.
    deleteRecursively(dumpsysDir);
    dumpsysDir.mkdir();
    
    writeConnectionStateFile(new File(dumpsysDir, "conn_issue.txt"), context, versionName);
    
    File dumpFile = new File(context.getFilesDir(), "dumpsys.zip");
    if (dumpFile.exists())
      dumpFile.delete();
    
    ZipFileHelper.zipFile(dumpsysDir.getAbsolutePath(), dumpFile.getAbsolutePath(), false);
    
    if (dumpFile.exists())
      try {
        Instabug.addFileAttachment(Uri.fromFile(dumpFile), "dumpsys.zip");
      } catch (Exception e) {
        logger.error("Failed to add instabug attachment", e);
      }
    else
      logger.error("Can't found dump file");
  }
  
  /**
   * Works depth-first: children are deleted before their directory, because File.delete only
   * removes a directory once it is empty.
   */
  private static void deleteRecursively(File file) {
    if (file.isDirectory()) {
      for (File child : file.listFiles())
        deleteRecursively(child);
    }
    file.delete();
  }

  /**
   * Writes the basic info block first, then one headed section per shell command, in the fixed
   * order below. An IOException is logged, and the writer, if it was created, is still closed in
   * finally so the file handle is released.
   */
  private static void writeConnectionStateFile(File connectionStateFile, Context context, String versionName) {
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(new FileWriter(connectionStateFile));
      writeBasicInfo(context, writer, versionName);
      writeSection("[ip route info]", Shell.execWithCompleteResult(Arrays.asList("ip", "route", "list", "table", "all")), writer);
      writeSection("[ip addr info]", Shell.execWithCompleteResult(Arrays.asList("ip", "addr")), writer);
      writeSection("[ipv6 route info]", Shell.execWithCompleteResult(Arrays.asList("ip", "-6", "route", "list", "table", "all")), writer);
      writeSection("[ipv4 rule info]", Shell.execWithCompleteResult(Arrays.asList("ip", "rule")), writer);
      writeSection("[ipv6 rule info]", Shell.execWithCompleteResult(Arrays.asList("ip", "-6", "rule")), writer);
      writeSection("[netcfg info]", Shell.execWithCompleteResult(Arrays.asList("netcfg")), writer);
      writeSection("[netstat info]", Shell.execWithCompleteResult(Arrays.asList("netstat")), writer);
      writeSection("[ip route cache info]", Shell.execWithCompleteResult(Arrays.asList("ip", "route", "show", "cache")), writer);
      writeSection("[getprop info]", Shell.execWithCompleteResult(Arrays.asList("getprop")), writer);
      writeSection("[dumpsys connectivity info]", Shell.execWithCompleteResult(Arrays.asList("dumpsys", "connectivity")), writer);
      writeSection("[dumpsys network_management info]", Shell.execWithCompleteResult(Arrays.asList("dumpsys", "network_management")), writer);
      writeSection("[tcp info]", Shell.execWithCompleteResult(Arrays.asList("cat", "/proc/net/tcp")), writer);
      writeSection("[tcp6 info]", Shell.execWithCompleteResult(Arrays.asList("cat", "/proc/net/tcp6")), writer);
    } catch (IOException e) {
      if (Logger.isError()) logger.error("Can't create connection state data", e);
    } finally {
      if (writer != null)
        writer.close();
    }
  }
  
  private static void writeBasicInfo(Context context, PrintWriter writer, String versionName) {
    writer.println("[Basic info]");
    // One formatter serves both timestamps. It prints local time first, then its zone is switched
    // to GMT for the UTC line, so these two lines must stay in this order.
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    writer.println("Date time (local): " + format.format(new Date()));
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    writer.println("Date time (utc): " + format.format(new Date()));
    writer.println("Issue id: " + com.pelvitec.util.Utils.getEncodeDeviceID(context));      
    writer.println("App version: " + versionName);
    writer.println("Android OS: " + Build.VERSION.RELEASE);      
    writer.println("Android SDK NUMBER: " + Build.VERSION.SDK_INT);    
    writer.println("VPN enabled: " + Utils.isVPNEnabled());
      // The disabled reason is only looked up and converted to text when VPN is off; otherwise
      // "none" is written.
      if(Utils.isVPNEnabled()) {
          writer.println("VPN disabled reason: none");
      } else {
          writer.println("VPN disabled reason: " + Constants.getVpnDisabledReasonString(context, Utils.getVPNDisabledReason()));
      }
    // Both DNS lookups share one try block, so if the first throws, the second line is not written
    // either.
    try {
      writer.println("DNS1: " + ServiceAPIManager.getInstance().getSystemProp("net.dns1"));
      writer.println("DNS2: " + ServiceAPIManager.getInstance().getSystemProp("net.dns2"));
    } catch (Exception e) {
      if (Logger.isError()) logger.error("Can't getSystemProp", e);
    } 
    writer.println();

    // DHCP and active network info
    try {
      // A failure here, such as a system service being unavailable, is logged and the rest of the
      // report is still written.
      WifiManager wm = (WifiManager) Z7Shared.context.getSystemService(Context.WIFI_SERVICE);
      DhcpInfo dhcpinfo = wm.getDhcpInfo();
      ConnectivityManager connManager = (ConnectivityManager) Z7Shared.context
          .getApplicationContext()
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activityNetwork = connManager.getActiveNetworkInfo();
      writer.println("DHCP INFO:" + dhcpinfo);
      writer.println("Activity network info:" + activityNetwork);
    } catch (Exception e) {
      logger.error("Can't get connectivity info", e);
    }

    // LinkProperties
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ConnectivityManager cm = (ConnectivityManager) Z7Shared.context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      Network[] networks = cm.getAllNetworks();
      for (Network network : networks) {
        NetworkInfo nif = cm.getNetworkInfo(network);
        LinkProperties lp = cm.getLinkProperties(network);
        writer.println("Network info:" + nif);
        // A network that disconnects after getAllNetworks has no link properties any more.
        writer.println(String.format("LinkProperties for network(%s):%s", lp != null ? lp.getInterfaceName() : null, lp));
        writer.println();
      }
    }

    // The detection result is written exactly as the service returns it. If the call throws, only
    // the test host line appears under this heading.
    String testHost = context.getString(R.string.conn_issue_test_host);
    writer.println("[Active Detect info]");
    writer.println("Test host: " + testHost);
    try {
      writer.println(ServiceAPIManager.getInstance().detectConnection(testHost));
    } catch (Exception e) {
      if (Logger.isError()) logger.error("Can't detectConnection", e);
    }
    writer.println();
  }
  
  /**
   * A null command result still writes the heading, so every section title appears even when a
   * command yields nothing.
   */
  private static void writeSection(String heading, String value, PrintWriter writer) {
    writer.println(heading);
    if (value != null)
      writer.println(value);
  }  
  

}
