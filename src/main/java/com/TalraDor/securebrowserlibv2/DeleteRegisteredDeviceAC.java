package com.TalraDor.securebrowserlibv2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.TalraDor.loginUtils.LoginHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

//***************************************************************************
//  Class(es):  DeleteRegisteredDeviceAC
//
//  Description:
//      This Activity displays a list of registered devices and lets the
//      user pick one to replace during registration.
//
//  Public Methods Used In This Class
//
//      finish
//      getDataForListView
//      onBackPressed
//      cancelPressed
//      replaceConfirm
//      replaceConfirmed
//      setupListView
//      setDeviceToReplace
//      DevicesAdapter
//      onCreate
//      onClick
//      onActivityResult
//
//***************************************************************************

public class DeleteRegisteredDeviceAC extends AppCompatActivity implements View.OnClickListener {

    //**********************************************************************
    //  Inner Class(es):  PlaceholderFragment
    //
    //  Description:
    //      Hosts the registered devices screen layout.
    //
    //**********************************************************************

    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater,        // Instantiates layout
                ViewGroup container,           // Container for layout
                Bundle savedInstanceState      // State-saving data
        ) {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container.
            return inflater.inflate(R.layout.delete_registered_device_ac, container, false);
        }
    }

    // Private Data Members
    private ListView listView;
    /**
     * This adapter is rebuilt on every onStart, through setupListView.
     */
    private DevicesAdapter devicesAdapter;
    private Button cancelButton;
    private Button replaceButton;
    /**
     * This stays null until the user taps a row. The replace button stays disabled until then, so
     * replaceConfirm cannot run without a selection.
     */
    private MyRow selectedRow;

    //register-related data members that will hold data received from server
    private Collection<Map<String,String>> registeredDevices = null;
    /**
     * This map is shared with the caller's static field. Writes here are how the chosen device
     * gets back to the caller, because the result intent carries no data.
     */
    private Map<String, String> deviceToReplace = null;
    DebugTracing debugTracing = DebugTracing.getInstance();     // reference to the DebugTracing object


    //**********************************************************************
    //  Method:      onCreate
    //
    //  Description:
    //      This is the 'main' method, which just performs the following:
    //
    //          1) display registered device information
    //          2) allow user to confirm device to replace
    //          3) returns control to parent activity (with error code:
    //             success if a device to replace is selected, failure
    //             if user cancels)
    //
    //**********************************************************************

    // onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onCreate: null");
        } else {
            debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onCreate: NOT null");
        }

        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // The device-limit warning is shown on every create, re-creation included.
        Utils.alertMessage(this,getString(R.string._OKText_),getString(R.string._DeviceLimitReachedWarning_),null);
        Utils.disableScreenCapture(getWindow());

        // The login activity's static collections are the default source. The caller reads
        // deviceToReplace from the same object after this activity finishes.
        registeredDevices = LoginAC.registeredDevices;
        deviceToReplace = LoginAC.deviceToReplace;
        String callerClass = getIntent().getStringExtra("callerClass");
        // Only the exact callerClass value "LoginHandler" switches the source to the LoginHandler
        // statics. Any other value, or none, keeps the LoginAC ones.
        if (callerClass != null && callerClass.equals("LoginHandler")){
            registeredDevices = LoginHandler.registeredDevices;
            deviceToReplace = LoginHandler.deviceToReplace;
        }
    }

    // finish
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    // onStart
    @Override
    protected void onStart() {
        super.onStart();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onStart");

        cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        replaceButton = (Button)findViewById(R.id.doneButton);
        replaceButton.setOnClickListener(this);
        // Replace stays disabled until a row is tapped, because confirming without a selection
        // would send an empty device map.
        replaceButton.setEnabled(false);
        setupListView();
    }

    // onResume
    @Override
    protected void onResume() {
        super.onResume();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onResume");
    }

    // onPause
    @Override
    protected void onPause() {
        super.onPause();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onPause");
    }

    // onStop
    @Override
    protected void onStop() {
        super.onStop();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onStop");
    }

    // onDestroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onDestroy");
    }

    // onRestart
    @Override
    protected void onRestart() {
        super.onRestart();
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onRestart");
    }

    // onBackPressed
    @Override
    public void onBackPressed() {
        // Back is treated like Cancel, so it clears the selection and reports RESULT_CANCELED.
        cancelPressed();
    }

    // onClick
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancelButton) {
            cancelPressed();
        } else if (viewId == R.id.doneButton) {
            replaceConfirm();
        }
    }

    //**********************************************************************
    //  Method:		cancelPressed
    //
    //  Description:
    //		This routine is called when the user presses the cancel button.
    //		It returns control to the calling activity with an indication
    //		that the user has cancelled.
    //
    //  Parameters:
    //		None.
    //
    //**********************************************************************

    private void cancelPressed() {
        // The shared map is cleared so that a cancel leaves no device for the caller to act on.
        deviceToReplace.clear();
        setResult(RESULT_CANCELED,null);
        finish();// end the current activity
        // finish already disables the animation, so this call repeats the same no-animation
        // transition.
        overridePendingTransition(0,0);
    }

    //**********************************************************************
    //  Method:		replaceConfirm
    //
    //  Description:
    //		This routine is called when the user presses the done button.
    //
    //  Parameters:
    //		None.
    //
    //**********************************************************************

    private void replaceConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The replacement happens only after the user confirms the dialog. Pressing Cancel in the
        // dialog leaves the selection and the screen as they are.
        builder.setMessage(getString(R.string._ReplaceDeviceConfirm_));
        builder.setPositiveButton(getString(R.string._ReplaceButton_), replaceClickListener);
        builder.setNegativeButton(getString(R.string._CancelText_), replaceClickListener);
        builder.show();
    }

    //**********************************************************************
    //  Method:		replaceConfirmed
    //
    //  Description:
    //		This routine is called when the user has confirmed
    //		they want to replace a device.  Control returns to the calling
    //      activity with a success result.
    //
    //  Parameters:
    //		None.
    //
    //**********************************************************************

    private void replaceConfirmed() {
        // RESULT_OK tells the caller to read deviceToReplace. The chosen device travels through
        // that shared map, not in the intent, which is null. The map is filled again here, since
        // an onStart while the dialog was open (the app sent to the background) cleared it.
        setDeviceToReplace();
        setResult(RESULT_OK,null);
        finish();// end the current activity
        overridePendingTransition(0,0);
    }

    //**********************************************************************
    //  Method:		setupListView
    //
    //  Description:
    //		This routine sets up the list view, and adds a listener to it
    //		for item selection.
    //
    //  Parameters:
    //		None.
    //
    //**********************************************************************

    private void setupListView() {
        // The old selection is cleared each time the list is built. Coming back through onStart
        // therefore needs a new tap, and the replace button is disabled again.
        deviceToReplace.clear();
        devicesAdapter = new DevicesAdapter();
        listView = (ListView)findViewById(R.id.deviceList);
        listView.setAdapter(devicesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row tap enables replace. Tapping another row overwrites the four keys with
                // that row's values.
                replaceButton.setEnabled(true);

                // The position indexes rowList. That list was built in the same order as
                // registeredDevices was iterated.
                selectedRow = devicesAdapter.getRow(position);
                setDeviceToReplace();
            }
        });
    }

    //**********************************************************************
    //  Method:		setDeviceToReplace
    //
    //  Description:
    //		This routine sets the device to replace data member.
    //
    //  Parameters:
    //		None.
    //
    //**********************************************************************
    private void setDeviceToReplace() {
        // The values are copied into the caller's shared map. A key missing from the server data
        // gets a null value here.
        deviceToReplace.put("label", selectedRow.label);
        deviceToReplace.put("os", selectedRow.os);
        deviceToReplace.put("version", selectedRow.version);
        deviceToReplace.put("internalID", selectedRow.internalID);
    }

    //**********************************************************************
    //  Method:      replaceClickListener
    //
    //  Description:
    //      Handles the replace confirmation dialog buttons; the positive
    //      button confirms the replacement.
    //
    //  Parameters:
    //		None.
    //
    //**********************************************************************

    private DialogInterface.OnClickListener replaceClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts. Negative and any other button fall through, and the
            // dialog simply closes.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    replaceConfirmed();
                    break;
                default:
                    break;
            }
        }
    };

    //**********************************************************************
    //  Inner Class:  DevicesAdapter
    //
    //  Description:
    //      This routine is the listview adapter.
    //
    //**********************************************************************

    public class DevicesAdapter extends BaseAdapter {

        List<MyRow> rowList;

        //**********************************************************************
        //  Method:      DevicesAdapter
        //
        //  Description:
        //      This routine is the constructor for the DevicesAdapter
        //      class.  It populates the rowList used for displaying the
        //      registered devices.
        //
        //**********************************************************************

        public DevicesAdapter(){
            // The rows are a snapshot taken when the adapter is constructed. Later changes to
            // registeredDevices are not reflected in rowList.
            rowList = getDataForListView();	// build rows from the registered devices
        }

        //**********************************************************************
        //  Method:		getRow(int position)
        //
        //  Description:
        //		This routine returns the row displayed in the listview
        //
        //  Parameters:
        //      position - the position of the row in the listview
        //
        //  Returns:
        //      MyRow - the row selected
        //
        //**********************************************************************

        public MyRow getRow(int position) {
            // A position outside rowList throws IndexOutOfBoundsException.
            return rowList.get(position);
        }

        //**********************************************************************
        //  Method:		getCount
        //
        //  Description:
        //		This routine returns the number of items in the listview
        //
        //  Parameters:
        //		None.
        //
        //  Returns:
        //	    int - the number of items in the list
        //
        //**********************************************************************

        public int getCount() {
            // The count comes from registeredDevices and not from rowList. They match only while
            // the collection keeps the size it had when the adapter was built.
            return registeredDevices.size();
        }

        //**********************************************************************
        //  Method:		getItem
        //
        //  Description:
        //		This routine returns the position item for the listview
        //
        //  Parameters:
        //      position - position of the row in questions
        //
        //  Returns:
        //	    Object - the item in the list
        //
        //**********************************************************************

        public Object getItem(int position) {
            return rowList.get(position);
        }

        //**********************************************************************
        //  Method:		getItemId
        //
        //  Description:
        //		This routine returns the id of the item, which is its position
        //
        //  Parameters:
        //      position - position of the row in questions
        //
        //  Returns:
        //	    long - the item id
        //
        //**********************************************************************

        public long getItemId(int position) {
            // The position is used as the item ID, so IDs are not stable if the list changes.
            return position;
        }

        //**********************************************************************
        //  Method:		getView
        //
        //  Description:
        //		This routine returns the view for the list view
        //
        //  Parameters:
        //      position - position of the row in questions
        //      convertView - the view for the row
        //      parent - the parent used when inflating a new row view
        //
        //  Returns:
        //	    View - returns the row view
        //
        //**********************************************************************


        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when one is given. A new one is inflated only when
            // convertView is null.
            if (null == convertView){
                convertView = getLayoutInflater().inflate(R.layout.devicelistview, parent, false);
            }

            TextView labelView = (TextView)convertView.findViewById(R.id.textView1);
            TextView osVersionView = (TextView)convertView.findViewById(R.id.textView2);

            MyRow row = rowList.get(position);
            labelView.setText(row.label);
            // For example, os "Android" and version "14" display as "Android 14". A null field
            // shows up as the text "null".
            osVersionView.setText(row.os+" "+row.version);

            return convertView;
        }
    }//DevicesAdapter

    //**********************************************************************
    //  Inner Class:  MyRow
    //
    //  Description:
    //      This routine represents a row in the listview adapter.
    //
    //**********************************************************************

    public class MyRow {

        /**
         * These four fields mirror the keys "label", "os", "version" and "internalID" of each
         * device map.
         */
        String label;
        String os;
        String version;
        String internalID;

    }

    //**********************************************************************
    //  Method:      getDataForListView
    //
    //  Description:
    //      This routine builds a row for each registered device and puts
    //      them in the returned list.
    //
    //  Parameters:
    //		None.
    //
    //  Returns:
    //	    List<MyRow> - the list of list view rows
    //
    //**********************************************************************
    public List<MyRow> getDataForListView() {
        List<MyRow> list = new ArrayList<MyRow>();

        // The rows follow the iteration order of registeredDevices. A null collection throws here,
        // and an empty one gives an empty list.
        for (Map<String,String> aDevice : registeredDevices){
            MyRow row = new MyRow();
            // A key missing from a device map leaves that field null, and no default is applied.
            row.label = aDevice.get("label");
            row.os = aDevice.get("os");
            row.version = aDevice.get("version");
            row.internalID = aDevice.get("internalID");
            list.add(row);
        }
        return list;
    }

    // onActivityResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        debugTracing.SBLog("lifecycle", this.getClass().toString() + ":onActivityResult ");
    }
}
