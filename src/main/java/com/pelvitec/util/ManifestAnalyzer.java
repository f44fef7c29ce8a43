package com.pelvitec.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.pelvitec.client.core.Z7Shared;

import org.xmlpull.v1.XmlPullParser;

/**
 * Utility class to parse AndroidManifest.xml files
 */


public class ManifestAnalyzer {

	private static Logger logger = Logger.getLogger(ManifestAnalyzer.class);

    /**
     * Returns the full contents of the specified package's AndroidManifest.xml file as an XML text
     * @param packageName
     *					 name of the package
     * @return
     * 		StringBuffer containing the contents of the AndroidManifest.xml package file 
     */
	public static StringBuffer getManifestText(String packageName) {
		// A null or empty name returns null, and so does a package whose context or manifest
		// cannot be opened. A parse error partway through returns the text gathered so far.
		StringBuffer manifestTextBuffer = null;
		if (packageName != null && !packageName.isEmpty()) {
			manifestTextBuffer = new StringBuffer();
					
			Resources r;
			XmlResourceParser xml = null;
			
			try {
				Context pkgContext = Z7Shared.context.createPackageContext(packageName, 0);
				AssetManager am = pkgContext.getAssets();
				// Resources are built on the target package's assets, so "@id" attribute values
				// resolve to that package's strings. The display metrics come from this app.
				r = new Resources(am, Z7Shared.context.getResources().getDisplayMetrics(), null);
				xml = am.openXmlResourceParser("AndroidManifest.xml");
			}
			catch (Exception e) {
				logger.error(e);
				return null;
			}
			
			try {
				// Unlike next, nextToken also reports comments, processing instructions and CDATA
				// sections, which the switch writes back out.
				int eventType = xml.getEventType();
				int depth = 0;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// Depth rises before a start tag is indented and falls before its end tag,
						// so both tags of an element share one indentation. The root gets one
						// space.
						++depth;
						manifestTextBuffer.append("\n");
						appendTabs(manifestTextBuffer, depth);
						manifestTextBuffer.append("<").append(xml.getName()).append(buildAttributeString(xml, r)).append(">");
						break;
					case XmlPullParser.END_TAG:
						--depth;
						manifestTextBuffer.append("\n");
						appendTabs(manifestTextBuffer, depth);
						manifestTextBuffer.append("</").append(xml.getName()).append(">");
						break;
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.CDSECT:
						manifestTextBuffer.append("<!CDATA[").append(xml.getText()).append("]]>");
						break;
					case XmlPullParser.TEXT:
						manifestTextBuffer.append("").append(xml.getText());
						break;
					case XmlPullParser.COMMENT:
						manifestTextBuffer.append("<!--").append(xml.getText()).append("-->");
						break;
					case XmlPullParser.PROCESSING_INSTRUCTION:
						manifestTextBuffer.append("<?").append(xml.getText()).append("?>");
						break;
					default:
						// considering all other events "noise"
						break;
					}
					eventType = xml.nextToken();
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
			finally {
				xml.close();
			}
		}
		return manifestTextBuffer;
	}

    /**
     * Returns the network security config file id within the specified package
     * @param packageName
     *					 name of the package
     * @return
     * 		id of network security config file or 0 if not found
     */
	public static int getNetSecConFileID(String packageName) {
		int fileId = 0;
		if (packageName != null && !packageName.isEmpty()) {
			logger.debug("Checking user trusted certificate for: " + packageName);
			XmlResourceParser manifestParser = null;
			try {
				// Only start tags matter here, so next() is enough. The first application tag
				// carrying the attribute decides the result; otherwise the result is 0.
				Context pkgContext = Z7Shared.context.createPackageContext(packageName, 0);
				AssetManager am = pkgContext.getAssets();
				manifestParser = am.openXmlResourceParser("AndroidManifest.xml");
				int eventType = manifestParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = null;
					switch (eventType) {
						case XmlPullParser.START_TAG:
							name = manifestParser.getName();
							if (name.equals("application")) {
								// The attribute has the android: prefix, so it is looked up by
								// namespace URI. A compiled reference reads back as "@" followed
								// by the decimal id.
								String netConfigId = manifestParser.getAttributeValue("http://schemas.android.com/apk/res/android", "networkSecurityConfig");
								if (netConfigId != null) {
									fileId = parseResourceId(netConfigId);
									return fileId;
								}
							}
							break;
					}
					eventType = manifestParser.next();
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
			finally {
				if (manifestParser != null) manifestParser.close();
			}
		}
		return fileId;
	}

	/**
	 * Checks user trusted certificate for the specified package
	 * @param packageName
	 *					 name of the package
	 * @param fileId
	 *             resource id of network security config file
	 * @return
	 * 		true in case user certificate is trusted and false in any other case
	 */
	public static boolean checkUserTrust(String packageName, int fileId) {
		boolean result = false;
		// 0 is the "not found" value from getNetSecConFileID, so no file is opened for it.
		if (packageName != null && !packageName.isEmpty() && fileId != 0) {
			logger.debug("Checking user trusted certificate for: " + packageName);
			XmlResourceParser netConfigParser = null;
			try {
				Context pkgContext = Z7Shared.context.createPackageContext(packageName, 0);
				AssetManager am = pkgContext.getAssets();
				Resources r = new Resources(am, Z7Shared.context.getResources().getDisplayMetrics(), null);
				netConfigParser = r.getXml(fileId);
				int eventType = netConfigParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = null;
					switch (eventType) {
						case XmlPullParser.START_TAG:
							name = netConfigParser.getName();
							// Any certificates element counts, whichever section of the config it
							// sits in. The first one with src="user" returns true.
							if (name.equals("certificates")) {
								// src is unprefixed, hence the null namespace.
								String src = netConfigParser.getAttributeValue(null, "src");
								if (src.equals("user")) {
									logger.debug("User certificate is trusted for: " + packageName);
									result = true;
									return result;
								}
							}
							break;
					}
					eventType = netConfigParser.next();
				}
			}
			catch (Exception e) {
				logger.error(e);
			}
			finally {
				if (netConfigParser != null) netConfigParser.close();
			}
		}
		return result;
	}
    /**
     * Appends indentation to the end of a specified StringBuffer: one space
     * character for each level of depth
     * 
     * @param buffer
     * 			string buffer to append the indentation to
     * @param depth
     * 			number of spaces to append to the string (amount of white-space)	
     */
	private static void appendTabs(StringBuffer buffer, int depth) {
		// Appends spaces, not tabs, one per level. A zero or negative depth appends nothing.
		if (buffer != null)
			for (int i = 0; i < depth; ++i) buffer.append(" ");
	}

    /**
     * Returns the value of the specified attribute, replacing a resource reference (i.e. an "@" string) with the string
     * it refers to in the specified resources. 
     * 
     * @param name
     * 			value to resolve (i.e. "@" followed by a decimal resource id)
     * @param resources
     * 			resources to resolve against
     * @return
     * 			The resolved resource string (if not found, the original value)
     */
	private static String resolveResourceString(String name, Resources resources) {
		// Values that are not "@" plus a number, or whose id has no string, come back unchanged;
		// for example, "@foo" stays "@foo".
		if (name != null && name.startsWith("@") && resources != null) {
			try {
				int resId = Integer.parseInt(name.substring(1));
				return resources.getString(resId);																	
			}
			catch (Exception e) {/* ignore */}
		}
		return name;
	}

    /**
     * Parses a resource reference (i.e. an "@" string) into its numeric resource id. 
     * 
     * @param name
     * 			resource reference to parse (i.e. "@" followed by a decimal resource id)
     * @return
     * 			The resource id, or 0 if the value is not a valid resource reference
     */
	private static int parseResourceId(String name) {
		int resId = 0;
		// "@" alone, "@foo", or a number beyond int range all give 0, which callers treat as not
		// found.
		if (name != null && name.startsWith("@")) {
			try {resId = Integer.parseInt(name.substring(1));}
			catch (Exception e) {/* ignore */}
		}
		return resId;
	}
	
    /**
     * Builds a string of all attributes of the parser's current tag, each on its own line as name="value",
     * with resource references in the values resolved against the specified resources
     *  
     * @param xmlResourceParser
     * 			XML resource parser
     * @param res
     * 			Android resources to resolve attribute values against
     * @return
     * 			The attribute string of the current tag
     */
	private static CharSequence buildAttributeString(XmlResourceParser xmlResourceParser, Resources res) {
		StringBuffer attributeString = new StringBuffer();
		// Each attribute starts on a new line without indentation. A tag with no attributes yields
		// just "<name>".
		for (int i = 0; i < xmlResourceParser.getAttributeCount(); ++i) {
			attributeString.append("\n").append(xmlResourceParser.getAttributeName(i)).append("=\"")
					.append(resolveResourceString(xmlResourceParser.getAttributeValue(i), res)).append("\"");
		}
		return attributeString;
	}

}
