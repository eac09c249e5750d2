/*
 * Shows saved browsing history in a list, lets the user open an entry or delete one or all
 * entries, and returns the outcome to the calling activity. onCreate sets the layout and, on a
 * fresh start, adds a fragment that inflates the history list layout. The first onStart wires the
 * buttons, opens a BookmarksDatabase named "history", takes a cursor of all records and builds the
 * adapter, which copies every cursor row into memory. Tapping a row returns its URL with
 * RESULT_OK, Done returns RESULT_OK without data, and Cancel or Back returns RESULT_CANCELED; each
 * of these closes the database before finishing.
 */
package com.TalraDor.securebrowserlibv2;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.talrador.mobilesecurity.utils.DebugTracing;
import com.TalraDor.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryAC extends AppCompatActivity implements View.OnClickListener {

    private BookmarksDatabase m_dbHandler;
    private Cursor m_cursor;
    private ListView m_listView;
    private BookmarksAdapter bookmarksAdapter;
    /**
     * Position of the row last long-pressed; the single-delete dialog's positive button reads it
     * later, so it must stay set until the dialog is answered.
     */
    private int m_deleteRowIndex;
    /**
     * A 100-character URL shows as its first 80 characters plus "..", 82 characters in all; a URL
     * of 80 or fewer characters is shown whole.
     */
    final int HISTORY_URL_MAX_DISPLAY_LEN_IN_CHARS = 80;
    private Button cancelButton;
    private Button doneButton;
    private ImageButton deleteAllHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: null");    
        } else {
            debugTracing.SBLog("lifecycle", getClass().toString() + ":onCreate: NOT null");    
        }
        
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a second copy of the list layout.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
        Utils.disableScreenCapture(getWindow());
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            return inflater.inflate(R.layout.history_ac, container, false);
        }
    }
    
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the closing transition.
        overridePendingTransition(0, 0);
    }
    
    /**
     * onStart also runs after every return from the stopped state, so this flag keeps view wiring
     * and the database query to once per activity instance; a recreated activity is a new instance
     * and runs them again.
     */
    private boolean firstStart = true;
    @Override
    protected void onStart() {
        super.onStart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStart");
        if (firstStart)
        {
            firstStart = false;
            cancelButton = (Button)findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(this);            
            doneButton = (Button)findViewById(R.id.doneButton);
            doneButton.setOnClickListener(this);
            deleteAllHistory = (ImageButton)findViewById(R.id.deleteAllHistory);
            deleteAllHistory.setOnClickListener(this);
    
            // Order matters: readDatabase needs m_dbHandler, and the adapter built in
            // setupBookmarksList reads m_cursor in its field initializer.
            setupDatabase();
            readDatabase();
            setupBookmarksList();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onResume");
    }
    @Override
    protected void onPause() {
        super.onPause();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onPause");
    }
    @Override
    protected void onStop() {
        super.onStop();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onStop");
    }    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a destroy without a button press (rotation, the system reclaiming it) leaves them open
        if (m_cursor != null)
            m_cursor.close();
        if (m_dbHandler != null)
            m_dbHandler.closeDatabase();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onDestroy");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onRestart");
    }

    /**
     * Initialized during construction, so it is ready before onCreate logs with it.
     */
    DebugTracing debugTracing = DebugTracing.getInstance();
    @Override
    public void onBackPressed() {        
        // Back gives the same RESULT_CANCELED result and database close as the Cancel button.
        cancelPressed();
    }

    private void cancelPressed() {
        m_dbHandler.closeDatabase();
        setResult(Activity.RESULT_CANCELED, null);
        finish();
        overridePendingTransition(0, 0);
    }
    
    private void donePressed() {
        m_dbHandler.closeDatabase();    
        // Null data lets the caller tell Done apart from a row pick, which carries a "bookmark"
        // extra.
        setResult(Activity.RESULT_OK, null);
        finish();
        overridePendingTransition(0, 0);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelButton) {
            cancelPressed();
        } else if (id == R.id.doneButton) {
            donePressed();
        } else if (id == R.id.deleteAllHistory) {
            deleteAllConfirm();
        }
    }    


    private void setupDatabase() {
        m_dbHandler = new BookmarksDatabase(this, "history");
    }

    private void readDatabase() {
        // Read all data
        m_cursor = m_dbHandler.selectRecords(); 
    }
    
    private void setupBookmarksList() {    
        bookmarksAdapter = new BookmarksAdapter();            
        m_listView = (ListView) findViewById(R.id.list);
        m_listView.setAdapter(bookmarksAdapter);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, 
                    int position, long id) {
                // Adapter positions index rowList directly, so the tapped position maps straight
                // to its stored row.
                myRow rowSelected = bookmarksAdapter.getRow(position);
                bookmarkPressed(rowSelected.url);
            }
        });
        m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, 
                    int position, long id) {
                // Returning true consumes the long press, so the tap handler does not also open
                // the row.
                m_deleteRowIndex = position;
                deleteConfirm();
                return true;
            }
        });
    }
    
    DialogInterface.OnClickListener deleteClickListener =
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Cancel button reports BUTTON_NEGATIVE, matches no case and only lets the
                // dialog close.
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    bookmarksAdapter.deleteRow(m_deleteRowIndex);
                    break;
                }
            }
    };
    private void deleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string._DeleteAreYouSure__));
        builder.setPositiveButton(getString(R.string._DeleteText_), deleteClickListener);
        builder.setNegativeButton(getString(R.string._CancelText_), deleteClickListener);
        builder.show();
    }
    DialogInterface.OnClickListener deleteAllClickListener =
    new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                //Yes button clicked
                bookmarksAdapter.deleteAllRows();
                break;
            }
        }
    };
    private void deleteAllConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string._DeleteAllHistory_));
        builder.setPositiveButton(getString(R.string._DeleteText_), deleteAllClickListener);
        builder.setNegativeButton(getString(R.string._CancelText_), deleteAllClickListener);
        builder.show();
    }
    private void bookmarkPressed(String url) {
        m_dbHandler.closeDatabase();
        Intent data = new Intent();
        // The caller reads the chosen URL under the "bookmark" key.
        data.putExtra("bookmark", url);
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(0, 0);
    }    

    /**
     * In-memory copy of one history record; _id is the database key that deleteRow passes to
     * deleteRecord.
     */
    public class myRow {
        int _id;
        String name;
        String url;
    }
    public class BookmarksAdapter extends BaseAdapter{
        /**
         * Runs when the adapter is constructed, so m_cursor must already hold the query result.
         */
        List<myRow> rowList = getDataForListView();

        public void deleteAllRows() {
            m_dbHandler.deleteAllRecords();
            rowList.clear();
            notifyDataSetChanged();
        }
        public void deleteRow(int i) {
            // Deletes by database _id, then removes by position so later rows shift up; deleting
            // position 2 of 5 leaves 4 rows and the old row 3 becomes position 2.
            m_dbHandler.deleteRecord(rowList.get(i)._id);
            rowList.remove(i);
            notifyDataSetChanged();          
        }
        
        public myRow getRow(int index) {
            return rowList.get(index);
        }
        
        @Override
        public int getCount() {
            return rowList.size();
        }

        @Override
        public Object getItem(int position) {
            return rowList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the list position, not the database _id; the _id is reached through getRow.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is; a new one is inflated only when none is
            // offered.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.bookmarkslistview,  parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.textView1);
            TextView url = (TextView) convertView.findViewById(R.id.textView2);

            myRow row = rowList.get(position);

            title.setText(row.name);
            // Only the URL is shortened; the title is shown in full.
            if (row.url.length() > HISTORY_URL_MAX_DISPLAY_LEN_IN_CHARS) {
                url.setText(row.url.substring(0, HISTORY_URL_MAX_DISPLAY_LEN_IN_CHARS) + "..");
            } else {
                url.setText(row.url);
            }
            return convertView;
        }
    };

    public List<myRow> getDataForListView() {
        List <myRow>data = new ArrayList<myRow>();
        // moveToNext starts before the first row and visits each row once, so an empty cursor
        // yields an empty list; the cursor is left past its last row.
        while(m_cursor.moveToNext()) {
            // Column indexes are looked up by name for every row, so the query must return columns
            // named "_id", "name" and "url".
            int dbId = m_cursor.getInt(m_cursor.getColumnIndex("_id"));
            String name = m_cursor.getString(m_cursor.getColumnIndex("name"));
            String url =  m_cursor.getString(m_cursor.getColumnIndex("url"));
            myRow row = new myRow();
            row._id = dbId;
            row.name = name;
            row.url = url;
            data.add(row);
        }
        return data;
    }

    @Override   
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only logs the call; the result is not otherwise used here.
        debugTracing.SBLog("lifecycle", getClass().toString() + ":onActivityResult ");
    }    
    
}
