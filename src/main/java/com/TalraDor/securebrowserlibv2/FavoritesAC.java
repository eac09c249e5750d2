/*
 * Shows the saved bookmarks from the "bookmarks" database in a list and returns the user's choice
 * to the calling activity. On the first onStart it opens the database, queries a cursor and builds
 * an adapter whose row list is read from that cursor once. A tap returns the bookmark's url as the
 * "bookmark" extra with RESULT_OK. A long press asks for confirmation and then deletes the row
 * from both the database and the list. Cancel and back return RESULT_CANCELED, and done returns
 * RESULT_OK with no data. Each of these paths closes the database before finishing.
 */
package com.TalraDor.securebrowserlibv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class FavoritesAC extends AppCompatActivity implements View.OnClickListener
{
    DebugTracing debugTracing = DebugTracing.getInstance();

    private ListView listView;
    private BookmarksAdapter bookmarksAdapter;
    private BookmarksDatabase database;
    /**
     * Read in full once, when the adapter is created; deletes change the database and the
     * in-memory list, but the cursor is not queried again.
     */
    private Cursor cursor;

    /**
     * Position of the long-pressed row, kept until the dialog answer arrives; a later long press
     * overwrites it.
     */
    private int deleteRowIndex;

    private Button cancelButton;
    private Button doneButton;

    public static class PlaceholderFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.favorites_ac, container, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: null");
        else
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: NOT null");

        // set the content view
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        Utils.disableScreenCapture(getWindow());
    }

    // turn off transition on exit
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * An instance field, so a stop and restart of the same activity skips setup, while a new
     * instance after recreation runs it again.
     */
    private boolean firstStart = true;

    @Override
    protected void onStart()
    {
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");

        // do one time only items
        if (firstStart)
        {
            firstStart = false;

            // connect the buttons
            cancelButton = (Button)findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(this);

            doneButton = (Button)findViewById(R.id.doneButton);
            doneButton.setOnClickListener(this);

            // Order matters: readDatabase needs the database, and the adapter built in
            // setupBookmarksList reads the cursor in its field initializer. Any other order would
            // dereference null.
            setupDatabase();
            readDatabase();
            setupBookmarksList();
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
        // the list has read the cursor; a destroy without a button press leaves the database open
        if (cursor != null)
            cursor.close();
        // The cursor is closed before the database it came from; the null checks cover a destroy
        // that happens before onStart ran the setup.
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
        // Back is handled like the cancel button, so the caller gets RESULT_CANCELED.
        cancelPressed();
    }

    private void cancelPressed()
    {
        database.closeDatabase();
        setResult(RESULT_CANCELED, null);
        finish();
        overridePendingTransition(0, 0);
    }

    private void donePressed()
    {
        database.closeDatabase();
        // Unlike a tapped bookmark, done returns no intent, so the caller receives no url.
        setResult(RESULT_OK, null);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if(id == R.id.cancelButton)
            cancelPressed();
        else if (id == R.id.doneButton)
            donePressed();
    }

    private void setupDatabase()
    {
        database = new BookmarksDatabase(this, "bookmarks");
    }

    private void readDatabase()
    {
        cursor = database.selectRecords();
    }

    private void setupBookmarksList()
    {
        bookmarksAdapter = new BookmarksAdapter();

        listView = (ListView)findViewById(R.id.list);
        listView.setAdapter(bookmarksAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes rowList directly, because the adapter shows one view per
                // list entry in the same order.
                myRow row = bookmarksAdapter.getRow(position);

                bookmarkPressed(row.url);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Stored for deleteClickListener, which receives only the dialog and the button
                // pressed.
                deleteRowIndex = position;
                deleteConfirm();

                // Returning true consumes the long press, so the item click listener does not also
                // fire for the same touch.
                return true;
            }
        });
    }

    // delete a row confirmation, after someone long presses on the bookmarks list
    DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Both dialog buttons share this listener; only the positive button deletes, and the
            // negative one just lets the dialog close.
            if (which == DialogInterface.BUTTON_POSITIVE)
                bookmarksAdapter.deleteRow(deleteRowIndex);
        }
    };

    private void deleteConfirm()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string._DeleteAreYouSure__));
        builder.setPositiveButton(getString(R.string._DeleteText_), deleteClickListener);
        builder.setNegativeButton(getString(R.string._CancelText_), deleteClickListener);
        builder.show();
    }

    private void bookmarkPressed(String url)
    {
        // select the bookmark
        database.closeDatabase();

        Intent intent = new Intent();

        // The caller reads the chosen url under the key "bookmark".
        intent.putExtra("bookmark", url);

        setResult(RESULT_OK, intent);

        finish();
        overridePendingTransition(0, 0);
    }

    // list adapter for the bookmarks
    public class BookmarksAdapter extends BaseAdapter
    {
        /**
         * Filled when the adapter is constructed, which requires cursor to be set already.
         */
        List<myRow> rowList = getDataForListView();

        public void deleteRow(int index)
        {
            // delete the row from the database
            database.deleteRecord(rowList.get(index)._id);
            // delete from the list of rows
            rowList.remove(index);
            // redraw the list in the listview
            notifyDataSetChanged();
        }

        public myRow getRow(int index)
        {
            return (rowList.get(index));
        }

        @Override
        public int getCount()
        {
            return rowList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return rowList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The item id is the list position, not the database _id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;

            // A recycled row view is reused when the ListView supplies one, and a new one is
            // inflated only when it does not.
            if (rowView == null)
                rowView = getLayoutInflater().inflate(R.layout.bookmarkslistview, parent, false);

            TextView text1 = (TextView)rowView.findViewById(R.id.textView1);
            TextView text2 = (TextView)rowView.findViewById(R.id.textView2);

            myRow row = rowList.get(position);

            text1.setText(row.name);
            text2.setText(row.url);

            return rowView;
        }
    }

    // one bookmark row, as read from the database
    public class myRow
    {
        int _id;
        String name;
        String url;
    }

    public List<myRow> getDataForListView()
    {
        List<myRow> rows = new ArrayList<>();

        // A new cursor starts before the first row, so each row is visited once. A second call on
        // the same cursor would start at the end and return an empty list.
        while(cursor.moveToNext())
        {
            // The column index is looked up again for every row; the names must match the columns
            // that selectRecords returns.
            int _id = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String url = cursor.getString(cursor.getColumnIndex("url"));

            myRow row = new myRow();

            row._id = _id;
            row.name = name;
            row.url = url;

            rows.add(row);
        }

        return rows;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");
    }

}
