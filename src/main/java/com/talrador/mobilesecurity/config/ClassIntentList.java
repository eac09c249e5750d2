/*
 * Maps a configuration class identifier to the Intent that launches it. Six browser-related
 * identifiers point to this app's own activities, and every other identifier is passed to the base
 * class. One shared instance is created on first request.
 */
package com.talrador.mobilesecurity.config;

import android.content.Context;
import android.content.Intent;

import com.TalraDor.securebrowserlibv2.ClassIntentListBase;
import com.talrador.mobilesecurity.ui.SecureBrowserAC;
import com.talrador.mobilesecurity.ui.SecureBrowserBookmarksMenuAC;
import com.talrador.mobilesecurity.ui.SecureBrowserFavoritesAC;
import com.talrador.mobilesecurity.ui.SecureBrowserHistoryAC;
import com.talrador.mobilesecurity.ui.SecureBrowserInfoAC;
import com.talrador.mobilesecurity.ui.SecureBrowserIntroAC;

public class ClassIntentList extends ClassIntentListBase
{
	private static ClassIntentList instance;
	
	/**
	 * Creates the instance lazily on first call and returns the same object on every later call.
	 */
	public static ClassIntentList getInstance() {
		if (instance == null) {
			instance = new ClassIntentList();
		}
		return instance;
	}
	
  @Override
  public Intent getClassIntent(Context context, com.TalraDor.appConfiguration.ClassIDList.ClassID id)
  {
    Intent intent;
    // Each branch builds an explicit Intent bound to one local activity class, so the base class
    // mapping never sees these six identifiers.
    if (id == com.TalraDor.appConfiguration.ClassIDList.ClassID.BrowserAC) {
      intent = new Intent(context, SecureBrowserAC.class);
    } else if (id == com.TalraDor.appConfiguration.ClassIDList.ClassID.BookmarksMenuAC) {
      intent = new Intent(context, SecureBrowserBookmarksMenuAC.class);
    } else if (id == com.TalraDor.appConfiguration.ClassIDList.ClassID.HistoryAC) {
      intent = new Intent(context, SecureBrowserHistoryAC.class);
    } else if (id == com.TalraDor.appConfiguration.ClassIDList.ClassID.FavoritesAC) {
      intent = new Intent(context, SecureBrowserFavoritesAC.class);
    }else if(id == com.TalraDor.appConfiguration.ClassIDList.ClassID.BrowserInfoAC){
    	intent = new Intent(context, SecureBrowserInfoAC.class);
    } else if(id == com.TalraDor.appConfiguration.ClassIDList.ClassID.BrowserIntroAC){
    	intent = new Intent(context, SecureBrowserIntroAC.class);
    } else {
      // All identifiers not matched above get whatever Intent the base implementation builds for
      // them.
      intent = super.getClassIntent(context, id);
    }
    
    return intent;
  }
}
