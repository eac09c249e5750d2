/*
 * Holds one dashboard menu entry in public fields, set once by the constructor: its texts, icon
 * resource id, target class id, URL, arrow flag, colour override and bold flag.
 */
package com.talrador.mobilesecurity.config;

public class DashboardData {

	public String title;
	public String sub_title;
	/**
	 * Android resource identifier for the icon, stored as an int rather than a name.
	 */
	public int image_resource;
	public com.TalraDor.appConfiguration.ClassIDList.ClassID intent_class;
	public String url;
	/**
	 * Kept as the raw string, not converted to a boolean.
	 */
	public String right_arrow_displayed;
    public String colour_override;
    public boolean force_main_text_bold;


	public DashboardData(String title, String sub_title, int image_resource, com.TalraDor.appConfiguration.ClassIDList.ClassID intent_class, String url, String right_arrow_displayed, String colour_override, boolean force_main_text_bold) {
		this.title = title;
		this.sub_title = sub_title;
		this.image_resource = image_resource;
		this.intent_class = intent_class;
		this.url = url;
		this.right_arrow_displayed = right_arrow_displayed;
        this.colour_override = colour_override;
        this.force_main_text_bold = force_main_text_bold;
	}

}
