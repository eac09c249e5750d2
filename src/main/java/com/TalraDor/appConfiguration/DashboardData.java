/*
 * Holds one dashboard menu entry as built by AppXMLConfigParams from a menu_item tag, in public
 * mutable fields. image_resource is 0 when no icon resolved, right_arrow_displayed stays a string,
 * and colour_override may be null.
 */
package com.TalraDor.appConfiguration;

public class DashboardData {
	public String title;
	public String sub_title;
	public int image_resource;
	public ClassIDList.ClassID intent_class;
	public String url;
	public boolean force_main_text_bold;
	
	public String right_arrow_displayed;
	public String colour_override;
	
	public DashboardData(String p_title, String p_sub_title, int p_image_resource, ClassIDList.ClassID p_intent_class, String p_url, String right_arrow_displayed, String colour_override, boolean p_force_main_text_bold){
		title = p_title;
		sub_title = p_sub_title;
		image_resource = p_image_resource;
		intent_class = p_intent_class;
		url = p_url;
		this.right_arrow_displayed = right_arrow_displayed;
		this.colour_override = colour_override;
		force_main_text_bold = p_force_main_text_bold;
	}
}
