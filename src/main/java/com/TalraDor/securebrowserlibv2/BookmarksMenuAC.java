/*
 * Shows the bookmarks menu as a list of actions and reports the user's choice back to the activity
 * that started it. The launching intent must carry url and title extras. onStart reads them once,
 * wires the list and done button from the placeholder fragment's layout, and opens the bookmarks
 * database. Picking an item either saves the current page, returns a configured URL, or starts
 * favorites, history or browser info for a result; favorites and history results are passed
 * straight back to the caller. Back and done finish with RESULT_CANCELED.
 */
package com.TalraDor.securebrowserlibv2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.TalraDor.appConfiguration.AppConfigBase;
import com.TalraDor.appConfiguration.ClassIDList;
import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

import java.util.ArrayList;

public class BookmarksMenuAC extends AppCompatActivity implements View.OnClickListener
{
    DebugTracing debugTracing = DebugTracing.getInstance();
    AppConfigBase appConfig = AppConfigBase.getInstance();
    /**
     * Builds the launch intents for the favorites, history and browser info screens from their
     * ClassIDList IDs.
     */
    ClassIntentListBase intentList = ClassIntentListBase.getInstance();

    private BookmarksDatabase database;

    private ListView listView;
    private Button doneButton;

    private String url;
    private String title;
    /**
     * Guards the one-time setup in onStart, which otherwise repeats each time the activity comes
     * back to the foreground, for example after onRestart.
     */
    private boolean firstStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String my_class_name = getClass().toString();

        if (savedInstanceState == null)
        {
            debugTracing.SBLog("lifecycle", my_class_name + ":onCreate: null");
        }
        else
        {
            debugTracing.SBLog("lifecycle", my_class_name + ":onCreate: NOT null");
        }

        setContentView(R.layout.activity_main);
        // The fragment is added only on a fresh start; after re-creation the fragment manager
        // restores the existing one, so adding it again would stack a second copy.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        Utils.disableScreenCapture(getWindow());
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs after super.finish so the menu closes with no transition animation; the finish
        // paths below repeat this call.
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");
        if (firstStart)
        {
            firstStart = false;
            // getExtras returns null if the caller passed no extras, so the launching intent has
            // to include url and title.
            Bundle bundle = getIntent().getExtras();
            url = bundle.getString("url");
            title = bundle.getString("title");

            // The done button and list belong to the fragment's layout, which exists once
            // super.onStart has run, so they are looked up here rather than in onCreate.
            doneButton = (Button) findViewById(R.id.doneButton);
            doneButton.setOnClickListener(this);

            setupListItems();

            // Opens or creates the database file named bookmarks, which saveFavorite writes into.
            database = new BookmarksDatabase(BookmarksMenuAC.this, "bookmarks");

        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onResume");

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onPause");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStop");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // the paths that finish after saving or choosing an item leave the database open
        if (database != null)
            database.closeDatabase();

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onDestroy");
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onRestart");
    }


    @Override
    public void onBackPressed()
    {
        // Back and done both end in cancelPressed, so leaving without a choice reports
        // RESULT_CANCELED with no data.
        cancelPressed();
    }


    public void onClick(View v)
    {
        int viewId = v.getId();
        if (viewId == R.id.doneButton)
        {
            donePressed();
        }
    }

    private void cancelPressed()
    {
        // The finish paths after saving or choosing an item leave the database open until
        // onDestroy.
        database.closeDatabase();
        setResult(RESULT_CANCELED, null);
        finish();
        overridePendingTransition(0, 0);
    }

    private void donePressed()
    {
        cancelPressed();
    }


    private void setupListItems()
    {
        listView = (ListView) findViewById(R.id.list);

        // Construct the data source
        ArrayList<BookmarksMenuData> menuItems = new ArrayList<BookmarksMenuData>();

        boolean showIcons = appConfig.bookmarksMenuShowIcons();
        // The first three items are always present and in this order. The home, info and phishing
        // items follow only when the configuration asks for them, and the last two carry image
        // resource 0.
        menuItems.add(new BookmarksMenuData(getString(R.string._AddFavorite_), R.drawable.bookmarks_screen_icon_add_favourite, showIcons));

        menuItems.add(new BookmarksMenuData(getString(R.string._ViewFavorite_), R.drawable.bookmarks_screen_icon_view_favourites, showIcons));

        menuItems.add(new BookmarksMenuData(getString(R.string._ViewHistory_), R.drawable.bookmarks_screen_icon_history, showIcons));

        if (appConfig.bookmarksMenuHomeItemRequired())
        {
            menuItems.add(new BookmarksMenuData(getString(R.string._MenuItemHome_), R.drawable.bookmarks_screen_icon_view_favicon, showIcons));
        }

        if (appConfig.bookmarksMenuInfoItemRequired())
        {
            menuItems.add(new BookmarksMenuData(getString(R.string._MenuItemInfo_), 0, showIcons));
        }

        if (appConfig.phishingPagesItemRequired())
        {
            menuItems.add(new BookmarksMenuData(getString(R.string._PhishingPagesInfo_), 0, showIcons));
        }

        // Create the adapter to convert the array to views
        BookmarksMenuAdapter adapter = new BookmarksMenuAdapter(this, menuItems);
        // Attach the adapter to a ListView
        listView.setAdapter(adapter);

        //----------------------------------------------------------------------------------------

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                handleListViewClick(position);
            }
        });
    }

    private void handleListViewClick(int position)
    {
        // Items are matched by their displayed text rather than by position, because the optional
        // items shift positions; for example, with home off and info on, info sits at position 3.
        BookmarksMenuData menuItem = (BookmarksMenuData) listView.getItemAtPosition(position);

        if (getString(R.string._AddFavorite_).equals(menuItem.mainText))
        {
            saveFavorite();
        }
        else if (getString(R.string._ViewFavorite_).equals(menuItem.mainText))
        {
            launchViewFavorites();
        }
        else if (getString(R.string._ViewHistory_).equals(menuItem.mainText))
        {
            launchHistory();
        }
        else if (getString(R.string._MenuItemHome_).equals(menuItem.mainText))
        {
            if (appConfig.bookmarksMenuHomeItemRequired())
                launchMenuItemHome();
            else
                launchMenuItemInfo();
        }
        else if (getString(R.string._MenuItemInfo_).equals(menuItem.mainText))
        {
            launchMenuItemInfo();
        }
        else if (getString(R.string._PhishingPagesInfo_).equals(menuItem.mainText))
        {
            launchPhishingPagesItem();
        }
    }



    private void saveFavorite()
    {
        // Passing allowDuplicates false means saving the same title and url again refreshes that
        // bookmark's date instead of adding a row.
        database.createRecord(title, url, false);
        Intent returnIntent = new Intent();
        // The extra carries the toast message text for the caller to show.
        returnIntent.putExtra("bookmarkaction", getString(R.string._AddedFavouriteToastMsg_));
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(0, 0);
    }


    private void launchViewFavorites()
    {
        Intent goFavoritesIntent = intentList.getClassIntent(this, ClassIDList.ClassID.FavoritesAC);
        goFavoritesIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The enum ordinal serves as the request code, and onActivityResult compares against it to
        // tell the child screens apart.
        startActivityForResult(goFavoritesIntent, ClassIDList.ClassID.FavoritesAC.ordinal());
    }

    private void launchHistory()
    {
        Intent goHistoryIntent = intentList.getClassIntent(this, ClassIDList.ClassID.HistoryAC);
        goHistoryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(goHistoryIntent, ClassIDList.ClassID.HistoryAC.ordinal());
    }

    private void launchMenuItemHome()
    {
        Intent returnIntent = new Intent();
        // Returns the configured home URL under the same bookmark key that the favorites and
        // history results use.
        returnIntent.putExtra("bookmark", appConfig.homeBookmarkUrl());
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    private void launchMenuItemInfo()
    {
        Intent goBrowserInfoIntent = intentList.getClassIntent(this, ClassIDList.ClassID.BrowserInfoAC);
        goBrowserInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(goBrowserInfoIntent, ClassIDList.ClassID.BrowserInfoAC.ordinal());
    }

    private void launchPhishingPagesItem()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("bookmark", appConfig.phishingPagesUrl());
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");

        Intent returnIntent = null;
        // The child's bookmark extra is copied into a new intent; when no data comes back, the
        // result is set with a null intent.
        if (data != null)
        {
            Bundle extras = data.getExtras();
            String txt = extras.getString("bookmark");
            returnIntent = new Intent();
            returnIntent.putExtra("bookmark", txt);
        }

        // Favorites and history results are forwarded only on RESULT_OK; any other result code,
        // and every browser info result, leaves the menu open.
        if (requestCode == ClassIDList.ClassID.FavoritesAC.ordinal())
        {
            if (resultCode == RESULT_OK)
            {
                setResult(RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
        else if (requestCode == ClassIDList.ClassID.HistoryAC.ordinal())
        {
            if (resultCode == RESULT_OK)
            {
                setResult(RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
        else if (requestCode == ClassIDList.ClassID.BrowserInfoAC.ordinal())
        {

        }
    }


    public static class PlaceholderFragment extends Fragment
    {

        /**
         * The public no-argument constructor lets the framework re-create the fragment when the
         * activity is restored.
         */
        public PlaceholderFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.bookmarks_menu_ac, container, false);

            return rootView;
        }


    } // static class PlaceHolderFragment

} // class BookmarksMenuAC
