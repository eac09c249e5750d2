/*
 * Reads app settings and dashboard menu entries from compiled XML resources into fields that
 * callers then read through the getters. readXMLConfigParams walks each resource's pull-parser
 * events: a known settings tag has its text read into a field, and each menu_item tag's attributes
 * become one entry appended to menuItems. readDashbordMenuXMLConfigParams empties that list first,
 * so a reload replaces the menu rather than extending it. The boolean settings only ever move away
 * from their defaults and nothing resets them, so after several reads each flag keeps the change
 * from any earlier read.
 */
package com.talrador.mobilesecurity.config;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.talrador.mobilesecurity.utils.DebugTracing;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppXMLConfigParams {


	/**
	 * Shared tracing helper that receives parser and IO failures instead of letting them reach the
	 * caller.
	 */
	private DebugTracing debugTracing = DebugTracing.getInstance();

	/**
	 * Defaults values for app configurable parameters
	 */
	private boolean profilePictureEnabled = true;
	private boolean mainMenuDescTextEnabled = false;
	private boolean loginScreenBackgroundImage = false;
    private boolean mainMenuBackgroundImage = false;
    private boolean mainMenuItemsEvenlyFill = true;
	private int loginType = 1;
	
	/**
	 * Filled only by the menu_item branch of readXMLConfigParams, and cleared only by
	 * readDashbordMenuXMLConfigParams.
	 */
	ArrayList<com.TalraDor.appConfiguration.DashboardData> menuItems = new ArrayList<com.TalraDor.appConfiguration.DashboardData>();

	public int getLoginType() {
		return loginType;
	}

	public boolean isProfilePictureEnabled() {
		return profilePictureEnabled;
	}

	public boolean isMainMenuDescTextEnabled() {
		return mainMenuDescTextEnabled;
	}

	public boolean isLoginScreenBackgroundImage() {
		return loginScreenBackgroundImage;
	}

    public boolean isMainMenuBackgroundImage() {
        return mainMenuBackgroundImage;
    }

    public boolean isMainMenuItemsEvenlyFill() {
        return mainMenuItemsEvenlyFill;
    }

	public ArrayList<com.TalraDor.appConfiguration.DashboardData> getDashboardMenuList() {
		// Returns the live list rather than a copy, so a later reload changes what earlier callers
		// hold.
		return menuItems;
	}

	public void readDashbordMenuXMLConfigParams(Resources resources, int configXMLIdentifier, String packageName) {
		menuItems.clear();
		readXMLConfigParams(resources, new int[]{configXMLIdentifier}, packageName);
	}

	public void readXMLConfigParams(Resources resources, int[] configXMLIdentifiers, String packageName) {
		for(int configXMLIdentifier : configXMLIdentifiers) {
			// Each identifier gets its own parser, and the finally block closes it before the next
			// one opens.
			XmlResourceParser xrp = resources.getXml(configXMLIdentifier);
			try {
				int eventType = xrp.getEventType();
				// Walks every event until the document ends; only start tags are examined and all
				// other events are skipped.
				while (eventType != XmlResourceParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_TAG) {
						
						if(xrp.getName().equals("profile_picture_enabled")){
							// Steps from the start tag onto its text event so that getText returns
							// the element's content.
							xrp.next();
							// Exact, case-sensitive match: only the text "false" turns the profile
							// picture off, and any other value leaves the current setting.
							if(xrp.getText().equals("false"))
								profilePictureEnabled = false;
						}
						else if(xrp.getName().equals("menu_description_text_enabled")) {
							xrp.next();
							if(xrp.getText().equals("true"))
								mainMenuDescTextEnabled = true;
						} else if(xrp.getName().equals("logintype")){
							xrp.next();
							loginType = Integer.parseInt(xrp.getText());
						} else if(xrp.getName().equals("loginscreen_backgroundimage")){
							xrp.next();
							// Lowercased before comparing, so "TRUE" or "True" also switch this
							// on, unlike the two tags above.
							if(xrp.getText().toLowerCase().equals("true")) {
								loginScreenBackgroundImage = true;
							}
						} else if(xrp.getName().equals("mainmenu_backgroundimage")){
							xrp.next();
							if(xrp.getText().toLowerCase().equals("true")) {
								mainMenuBackgroundImage = true;
							}
						} else if(xrp.getName().equals("menu_items_dont_even_fill")){
							xrp.next();
							if(xrp.getText().toLowerCase().equals("true")) {
								mainMenuItemsEvenlyFill = false;
							}
						} else if (xrp.getName().equals("menu_item")) {
							// Defaults for any attribute the menu_item omits; the target class
							// falls back to BrowserAC.
							com.TalraDor.appConfiguration.ClassIDList.ClassID intentClass = com.TalraDor.appConfiguration.ClassIDList.ClassID.BrowserAC;
							String mainText = "";
							String subText = "";	
							String image = "";
							String url = "";
							String showRightArrow = "true";
                            String colourOverride = null;
                            boolean forceMainTextBold = false;
							// Attributes are matched by name, and unknown attribute names are
							// ignored.
							for(int i = 0; i < xrp.getAttributeCount(); i++) {
								switch(xrp.getAttributeName(i)) {
									case "main_text":
										mainText = xrp.getAttributeValue(i);
										break;
									case "sub_text":
										subText = xrp.getAttributeValue(i);
										break;
									case "intent_class":
										// The text must match an enum constant name exactly,
										// because valueOf accepts no other spelling.
										intentClass = com.TalraDor.appConfiguration.ClassIDList.ClassID.valueOf(xrp.getAttributeValue(i));	
										break;
									case "url":
										url = xrp.getAttributeValue(i);	
										break;
									case "icon":
										image = xrp.getAttributeValue(i);
										break;
									case "right_arrow_displayed":
										showRightArrow = xrp.getAttributeValue(i);
										break;
                                    case "colour_override":
                                        colourOverride = xrp.getAttributeValue(i);
                                        break;
                                    case "force_main_text_bold":
                                        if(xrp.getAttributeValue(i).toLowerCase().equals("true")) {
                                            forceMainTextBold = true;
                                        }
								}
							}
							
							// Icon reference has the form "@type/name" style prefix.type.name
							String imageSimpleText = image.substring(image.indexOf('.') + 1); 
							
							// Example: icon "@drawable.ic_home" gives "drawable.ic_home" after the
							// first cut, then name "ic_home" and type "drawable". An icon with no
							// dot, or none at all, keeps its text as the name with an empty type;
							// an unmatched name yields identifier 0.
							int identifier = resources.getIdentifier(
									imageSimpleText.substring(imageSimpleText.indexOf('.') + 1),
									imageSimpleText.substring(0, Math.max(0, imageSimpleText.indexOf('.'))),
									packageName);

							menuItems.add(new com.TalraDor.appConfiguration.DashboardData(
									mainText,
									subText,
									identifier,
									intentClass,
									url,
									showRightArrow,
                                    colourOverride,
                                    forceMainTextBold));
						}
					}
					
					
					// Advances past whatever was handled, so a settings tag moves on from its text
					// event and a menu_item moves on from its start tag.
					eventType = xrp.next();
				}
			} catch (IOException e) {
				// A failure ends only the current resource; values already read from it stay set,
				// and the loop goes on to the next identifier.
				debugTracing.SBLog("Exception", android.util.Log.getStackTraceString(e));
			} catch (XmlPullParserException e) {
				debugTracing.SBLog("Exception", android.util.Log.getStackTraceString(e));
			} finally {
				xrp.close();
			}
		}
	}
}
