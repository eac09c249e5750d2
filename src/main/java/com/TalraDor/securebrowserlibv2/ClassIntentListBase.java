/*
 * Turns each ClassIDList.ClassID into an Intent for the activity or service that handles it, so
 * screens such as CheckLicenseAC and BrowserIntroAC navigate by ID rather than naming classes. A
 * single shared instance is kept in a static field: the first subclass object constructed
 * registers itself, and getInstance hands it out. Activities fetch it in their field initializers,
 * so a subclass must be constructed before those activities are created.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.Context;
import android.content.Intent;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.appConfiguration.ClassIDList;
import com.talrador.mobilesecurity.mdm.MyService;
import com.talrador.mobilesecurity.mdm.SelectServicesAC;

/*********************************************************************************************************************
 *    Singleton pattern - the first instance created is kept as the shared instance
 *********************************************************************************************************************/
public abstract class ClassIntentListBase{

    /**
     * Set only by the first constructor run; later instances never replace it.
     */
    private static ClassIntentListBase sharedInstance = null;//private to hold static instance of this class

    /**
     * The class is abstract, so only subclasses get here; if subclass A is built and then B,
     * getInstance still returns A.
     */
    public ClassIntentListBase () {//constructor is public so it can be extended in product streams
        if (sharedInstance == null) {
            sharedInstance = this;
        }
    }//ClassIntentListBase

    /**
     * Returns null until some subclass has been constructed.
     */
    public static ClassIntentListBase getInstance () {//get method
        return sharedInstance;
    }//getInstance

    /**
     * Tests the ID against each supported value in turn and returns a new Intent bound to the
     * given context; any ID a caller passes needs a branch here, since unmatched IDs reach the
     * final return.
     */
    public Intent getClassIntent(Context context, ClassIDList.ClassID id) {
        if(id == ClassIDList.ClassID.BookmarksMenuAC) {
            return new Intent(context, BookmarksMenuAC.class);
        }
        else if(id == ClassIDList.ClassID.BrowserAC) {
            // The browser target is read from AppConfigBase's shared instance, so it varies with
            // the app configuration instead of being a fixed class.
            return new Intent(context, AppConfigBase.getInstance().getSecureBrowserClass());
        }
        else if(id == ClassIDList.ClassID.BrowserInfoAC) {
            return new Intent(context, BrowserInfoAC.class);
        }
        else if(id == ClassIDList.ClassID.BrowserIntroAC) {
            return new Intent(context, BrowserIntroAC.class);
        }
        else if(id == ClassIDList.ClassID.CheckLicenseAC) {
            return new Intent(context, CheckLicenseAC.class);
        }
        else if(id == ClassIDList.ClassID.DeleteRegisteredDeviceAC) {
            return new Intent(context, DeleteRegisteredDeviceAC.class);
        }
        else if(id == ClassIDList.ClassID.EulaAC) {
            return new Intent(context, EulaAC.class);
        }
        else if(id == ClassIDList.ClassID.FavoritesAC) {
            return new Intent(context, FavoritesAC.class);
        }
        else if(id == ClassIDList.ClassID.HistoryAC) {
            return new Intent(context, HistoryAC.class);
        }
        else if(id == ClassIDList.ClassID.LoginAC) {
            return new Intent(context, LoginAC.class);
        }
        else if(id == ClassIDList.ClassID.MandatoryUpdateAC) {
            return new Intent(context, MandatoryUpdateAC.class);
        }
        else if(id == ClassIDList.ClassID.NoInternetAC) {
            return new Intent(context, NoInternetAC.class);
        }
        else if(id == ClassIDList.ClassID.UpdateCheckAC) {
            return new Intent(context, UpdateCheckAC.class);
        }
        else if(id == ClassIDList.ClassID.SelectServicesAC) {
            return new Intent(context, SelectServicesAC.class);
        }
        else if(id == ClassIDList.ClassID.DevicePasswordAC) {
            return new Intent(context, DevicePasswordAC.class);
        }
        else if(id == ClassIDList.ClassID.CertificatePinningFatalAC) {
            return new Intent(context, CertificatePinningFatalAC.class);
        }
        else if(id == ClassIDList.ClassID.RootDetectedAC) {
            return new Intent(context, RootDetectedAC.class);
        }
        else if(id == ClassIDList.ClassID.ServicesSE) {
            // This is a service Intent, so callers pass it to startService, as CheckLicenseAC
            // does, not to startActivity.
            return new Intent(context, MyService.class);
        }
        // Reached for any ID without a branch above, including a null id.
        return null;
    }//getClassIntent

}//ClassIntentListBase
