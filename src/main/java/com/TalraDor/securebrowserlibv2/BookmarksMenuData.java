/*
 * Holds one bookmarks menu row: the text shown, a drawable resource id, and whether the adapter
 * should show the icon.
 */
package com.TalraDor.securebrowserlibv2;

public class BookmarksMenuData
{
    public String mainText  = null;
    public int image_resource = 0;
    public boolean showIcons = false;

    public BookmarksMenuData(String mainText, int image_resource, boolean showIcons)
    {
        this.mainText = mainText;
        this.image_resource = image_resource;
        this.showIcons = showIcons;
    }
}
