/*
 * Holds layout options and a list of dashboard menu items read from Android XML resources with a
 * pull parser. readXMLConfigParams walks each resource's events. For option tags it steps to the
 * following text node and may change a field. For each menu_item tag it reads the attributes into
 * a new DashboardData appended to menuItems. Option fields move only away from their initial
 * values, so across several resources one tag can switch a default but no later tag can restore
 * it. readDashbordMenuXMLConfigParams clears the list first; calling readXMLConfigParams directly
 * appends to it.
 */
package com.TalraDor.appConfiguration;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.talrador.mobilesecurity.utils.DebugTracing;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppXMLConfigParams {
	
	private DebugTracing debugTracing = DebugTracing.getInstance();
	/**
	 * These initial values are the defaults. Parsing can only change each boolean in one
	 * direction, for example profilePictureEnabled from true to false.
	 */
	private boolean profilePictureEnabled= true;
	private boolean mainMenuDescTextEnabled= false;
	/**
	 * Overwritten by every logintype tag, so the last one parsed wins.
	 */
	private int loginType = 1;
	private boolean loginScreenBackgroundImage= false;
	private boolean mainMenuBackgroundImage= false;
	private boolean mainMenuItemsEvenlyFill= true;
	/**
	 * Package-visible, and returned by reference from getDashboardMenuList, so callers see and
	 * share the same list.
	 */
	ArrayList<DashboardData> menuItems = new ArrayList<DashboardData>();
	
	public AppXMLConfigParams(){
		
	}
	
	public int getLoginType(){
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
	public ArrayList<DashboardData> getDashboardMenuList(){
		return menuItems;
	}
	/**
	 * Clearing first means a repeated call replaces the menu instead of adding a second copy of
	 * its items.
	 */
	public void readDashbordMenuXMLConfigParams(Resources resources, int resourceID, String packageName){
		menuItems.clear();
		int[] resourceArray = new int[1];
		resourceArray[0] = resourceID;
		readXMLConfigParams(resources, resourceArray, packageName);
	}
	public void readXMLConfigParams(Resources resources, int[] resourceIDArray, String packageName){
		
		// Each resource gets its own parser, which the finally block closes even when parsing
		// stops early.
		for(int resourceNum: resourceIDArray){
			XmlResourceParser parser = resources.getXml(resourceNum);	
			try {
			    int eventType = parser.getEventType();
			    String tagname;
			    while (eventType != XmlPullParser.END_DOCUMENT) {
			        switch (eventType) {
			            case XmlPullParser.START_DOCUMENT:
			                break;
			            case XmlPullParser.START_TAG:
			                tagname = parser.getName();
			                // This comparison and the one for menu_description_text_enabled are
			                // case-sensitive. The three tags below lowercase the text first, so
			                // "TRUE" works there but "FALSE" does not switch off the profile
			                // picture.
			                if (tagname.equals("profile_picture_enabled")) {
			                	// next moves from the start tag onto its text node. The loop's own
			                	// next call then lands on the end tag.
			                	parser.next();
			                	if(parser.getText().equals("false"))
			                		profilePictureEnabled = false;
			        		}else if(tagname.equals("menu_description_text_enabled")){
			        			parser.next();
			                	if(parser.getText().equals("true"))
			                		mainMenuDescTextEnabled = true;
			        		}else if(tagname.equals("logintype")){
			        			parser.next();
			        			// A non-numeric value throws NumberFormatException. The catch
			        			// blocks below do not catch it, so it propagates to the caller
			        			// after finally closes the parser.
			        			loginType = Integer.parseInt(parser.getText());
			        		}else if(tagname.equals("loginscreen_backgroundimage")){
			        			parser.next();
				                	if(parser.getText().toLowerCase().equals("true"))
				                		loginScreenBackgroundImage = true;
			        		}else if(tagname.equals("mainmenu_backgroundimage")){
			        			parser.next();
				                	if(parser.getText().toLowerCase().equals("true"))
				                		mainMenuBackgroundImage = true;
			        		}else if(tagname.equals("menu_items_dont_even_fill")){
			        			parser.next();
				                	if(parser.getText().toLowerCase().equals("true"))
				                		mainMenuItemsEvenlyFill = false;
			        		}
			                else if(tagname.equals("menu_item")){
			                	// Defaults used for any attribute the item omits: empty strings,
			                	// arrow shown as the string "true", no colour override, and
			                	// BrowserAC as the target.
			                	String title="",sub_text="", icon="", class_name="", url="", right_arrow_displayed = "true", colour_override = null;
			                	boolean p_force_main_text_bold = false;
			                	ClassIDList.ClassID class_id = ClassIDList.ClassID.BrowserAC;
			                	int numAttributes = parser.getAttributeCount();
			                	for(int count = 0; count < numAttributes; count++){
			                		// Attributes are matched by exact name; any other attribute is
			                		// ignored.
			                		switch (parser.getAttributeName(count)) {
										case "main_text":
											title = parser.getAttributeValue(count);
											break;
										case "sub_text":
											sub_text = parser.getAttributeValue(count);
											break;
										case "icon":
											icon = parser.getAttributeValue(count);
											break;
										case "intent_class":
											class_name = parser.getAttributeValue(count);
											// valueOf needs an exact, case-sensitive ClassID
											// constant name and throws IllegalArgumentException
											// for any other value.
											class_id = ClassIDList.ClassID.valueOf(class_name);
											break;
										case "url":
											url = parser.getAttributeValue(count);
											break;
										case "right_arrow_displayed":
											right_arrow_displayed = parser.getAttributeValue(count);
											break;
										case "colour_override":
											colour_override = parser.getAttributeValue(count);
											break;
										case "force_main_text_bold":
											if( parser.getAttributeValue(count).toLowerCase().equals("true"))
												p_force_main_text_bold = true;
											break;
										default:
											break;
									}
			                	}
			                	
			                	// icon is given as "<prefix>.<folder>.<resource>"
			                	String iconName = icon.substring(icon.indexOf('.')+1);
			                	// With icon "x.drawable.ic_home", iconName is "drawable.ic_home",
			                	// giving folder "drawable" and resource "ic_home". An icon with
			                	// fewer than two dots, or none given, names no folder and gives
			                	// id 0, as an unknown name does.
			                	String resourceName = iconName.substring(iconName.indexOf('.')+1);
			                	int iconResourceID = 0;
			                	if (iconName.indexOf('.') != -1) {
			                		String folderName = iconName.substring(0,iconName.indexOf('.'));
			                		iconResourceID = resources.getIdentifier(resourceName, folderName, packageName);
			                	}
			                	
			                	// Items are appended in document order, and that order is the
			                	// order of the menu list.
			                	menuItems.add(new DashboardData(title, sub_text, iconResourceID, class_id, url, right_arrow_displayed, colour_override,p_force_main_text_bold));

			                }
			                
			                break;
			            case XmlPullParser.END_TAG:
			                
			                break;
			        }
			        // Advances to the next event after each one is handled; END_DOCUMENT ends the
			        // loop.
			        eventType = parser.next();
			    }
			} catch (IOException e) {
				// An IO or XML error stops parsing of this resource only. Items already added stay
				// in the list, and the remaining resource IDs are still read.
				debugTracing.SBLog("Exception", e.toString());
			} catch (XmlPullParserException e) {
				debugTracing.SBLog("Exception", e.toString());
			} finally{
				parser.close();
			}
		}
		
	}
	
}
