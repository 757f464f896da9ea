package com.mellelin.DBLibrary;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.SheetsScopes;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.GridRange;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SortRangeRequest;
import com.google.api.services.sheets.v4.model.SortSpec;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.mellelin.DBLibrary.DBLibraryErrorReason.INSUFFICIENT_PERMISSION;
import static com.mellelin.DBLibrary.DBLibraryErrorReason.MISSING_RESOURCE;
import static com.mellelin.DBLibrary.DBLibraryErrorReason.UNEXPECTED_PARAMETER;

/**
 * Keeps one sheet of a Google spreadsheet in memory, queues local edits and writes them back on
 * each refresh. The Android objects are transient, so a deserialized copy must be given an
 * activity through reCreate before use.
 */
public class DBLibraryGoogleAPI implements Serializable {

    private static final String BACKUP_FILE_NAME = "DBLGoogleAPI-Backup";
    private static final String CREDENTIAL_FILE_NAME = "service-account-key.json";
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final String BROADCAST_MESSAGE_INITIALIZED = "DBLGoogleAPI-Initialized";
    private static final String BROADCAST_MESSAGE_NEW_DATA = "DBLGoogleAPI-NewData";
    private static final String BROADCAST_MESSAGE_ERROR = "DBLGoogleAPI-Error";
    private static final String BROADCAST_MESSAGE_OFFLINE = "DBLGoogleAPI-Offline";
    private static final String BROADCAST_MESSAGE_ONLINE = "DBLGoogleAPI-Online";
    private static final String PREF_ACCOUNT_NAME = "DBLGoogleAPI-AccountName";
    private static final String APP_NAME = "Digital Bichito";
    /** System property naming the Sheets API root; the real service when it is not set. */
    public static final String ROOT_URL_PROPERTY = "com.mellelin.sheets.rootUrl";
    private static final int MAX_COLUMN = 100;
    public static final String EXTRA = "DBLGoogleAPI";
    /**
     * Public so another activity can return an updated copy under EXTRA with this request code.
     */
    public static final int REQUEST_UPDATE_DATA = 1003;
    private static final String[] SCOPES = { SheetsScopes.SPREADSHEETS };

    private String mSpreadsheetId;
    private String mSheetName;
    /**
     * The width rows are padded to by addRow and getDataFromApi; addRow rejects rows longer than
     * this.
     */
    private int mMaxColumn = MAX_COLUMN;
    private boolean mIsInitialized;
    /**
     * Transient, so a deserialized copy reads false here.
     */
    private transient boolean isNotSerialized;
    /**
     * Set by reCreate from mIsInitialized. Together with isNotSerialized it decides whether the
     * public methods run or only record an error.
     */
    private boolean mSerializedIsInitialized;
    private boolean sortedSheetEnable;
    private int sortedSheetColumn;
    private int sortedSheetFirstRowToSort;
    private boolean mFlagGsheetToBeSorted;
    private int mRefreshPeriod;
    private boolean mOnLine;
    private String mAccountName;
    private String mLastAccountName;
    private ArrayList<ArrayList<String>> mData;

    /**
     * These two lists double-buffer the pending edits. mPendingModifListIsFlip says which one
     * receives new edits. Each entry is either (A1 cell, value) or ("n:n", values of row n).
     */
    private ArrayList<ArrayList<String>> mPendingModifListFlip;
    private ArrayList<ArrayList<String>> mPendingModifListFlop;
    private boolean mPendingModifListIsFlip;

    private transient GoogleCredential mServiceCredential;
    private boolean mIsUserCredential;
    private transient GoogleAccountCredential mUserCredential;
    private transient Activity mActivity;
    private transient Context mContext;
    private transient Handler mTimerHandler;
    private transient Timer mTimer;
    private transient TimerTask mTimerTask;
    private transient DBLibraryFile mFileManager;
    private transient ConstraintLayout mMainLayout;
    private transient DBLibraryError mErrorManager;
    private transient DBLibraryPermission permissionManager;

    private String mActivityName;
    private String mBMsgInitialized;
    private String mBMsgNewData;
    private String mBMsgError;
    private String mBMsgOffline;
    private String mBMsgOnline;

    public DBLibraryGoogleAPI(@NonNull Activity activity, @NonNull ConstraintLayout mainConstraintLayout, @NonNull String spreadSheetId
                            , @NonNull String sheetName, boolean isUserCredential) {

        mActivity = activity;
        mMainLayout = mainConstraintLayout;
        mSpreadsheetId = spreadSheetId;
        mSheetName = sheetName;
        mIsUserCredential = isUserCredential;
        mContext = mActivity.getApplicationContext();
        mActivityName = mActivity.toString();
        mErrorManager = new DBLibraryError();
        if (DBLibraryError.DEBUG) {
            mErrorManager.activateNotification(mContext);
        }
        mFileManager = new DBLibraryFile(BACKUP_FILE_NAME, mContext, mErrorManager);
        if (!mFileManager.exists()) {
            mFileManager.create();
        }
        mUserCredential = null;
        mServiceCredential = null;
        if (mIsUserCredential)
        {
            // A user credential needs an account chosen in initialize. A service credential is
            // read from the asset file instead.
            mUserCredential = GoogleAccountCredential.usingOAuth2(mContext.getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
        }
        else
        {
            try {
                mServiceCredential = GoogleCredential.fromStream(mContext.getAssets().open(CREDENTIAL_FILE_NAME))
                        .createScoped(Collections.singleton(SheetsScopes.SPREADSHEETS));
            } catch (IOException e) {
                mErrorManager.addError(MISSING_RESOURCE, "Exception with service account credential.");
            }

        }
        mIsInitialized = false;
        isNotSerialized = true;
        mSerializedIsInitialized = false;
        sortedSheetEnable = false;
        sortedSheetColumn = 1;
        sortedSheetFirstRowToSort = 1;
        // True so that the first refresh sorts the sheet when sorting is enabled.
        mFlagGsheetToBeSorted = true;
        // -1 means no periodic refresh has been requested.
        mRefreshPeriod = -1;
        mOnLine = true;
        mAccountName = "No account";
        setBroadcastMessagePrivate();
        mData = new ArrayList<>();
        mPendingModifListFlip = new ArrayList<>();
        mPendingModifListFlop = new ArrayList<>();
        mPendingModifListIsFlip = true;
        permissionManager = new DBLibraryPermission(mActivity, mMainLayout);
        permissionManager.addEasyPermission("INTERNET");
        permissionManager.addEasyPermission("NETWORK");
        if (mIsUserCredential) {
            permissionManager.addEasyPermission("ACCOUNT");
        }
        initializeTimer();
    }

    public void reCreate(@NonNull Activity activity, @NonNull ConstraintLayout mainConstraintLayout) {

        mActivity = activity;
        mMainLayout = mainConstraintLayout;
        mContext = mActivity.getApplicationContext();
        mActivityName = mActivity.toString();
        mErrorManager = new DBLibraryError();
        mFileManager = new DBLibraryFile(BACKUP_FILE_NAME, mContext, mErrorManager);
        if (!mFileManager.exists()) {
            mFileManager.create();
        }
        if (DBLibraryError.DEBUG) {
            mErrorManager.activateBroadcast(mBMsgError, mContext);
        }
        if (DBLibraryError.DEBUG) {
            mErrorManager.activateNotification(mContext);
        }
        mUserCredential = null;
        mServiceCredential = null;
        if (mIsUserCredential)
        {
            mUserCredential = GoogleAccountCredential.usingOAuth2(mContext.getApplicationContext(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
        }
        else
        {
            try {
                mServiceCredential = GoogleCredential.fromStream(mContext.getAssets().open(CREDENTIAL_FILE_NAME))
                        .createScoped(Collections.singleton(SheetsScopes.SPREADSHEETS));
            } catch (IOException e) {
                mErrorManager.addError(MISSING_RESOURCE, "Exception with service account credential.");
            }

        }
        permissionManager = new DBLibraryPermission(mActivity, mMainLayout);
        permissionManager.addEasyPermission("INTERNET");
        permissionManager.addEasyPermission("NETWORK");
        if (mIsUserCredential) {
            permissionManager.addEasyPermission("ACCOUNT");
        }
        initializeTimer();
        // The initialized state from before serialization decides whether the guarded methods will
        // run on this restored copy.
        mSerializedIsInitialized = mIsInitialized;
    }

    /**
     * mErrorManager is transient, so a restored copy gets a new one at once: the methods that it
     * refuses before reCreate record their error there.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mErrorManager = new DBLibraryError();
    }

    /**
     * mData is taken by reference from the other copy. Both pending lists are appended rather than
     * replaced, so edits already queued here are kept.
     */
    public void update(DBLibraryGoogleAPI googleAPI) {
        if (googleAPI != null) {
            mData = googleAPI.mData;
            mPendingModifListFlip.addAll(googleAPI.mPendingModifListFlip);
            mPendingModifListFlop.addAll(googleAPI.mPendingModifListFlop);
            mPendingModifListIsFlip = googleAPI.mPendingModifListIsFlip;
            mFlagGsheetToBeSorted = googleAPI.mFlagGsheetToBeSorted;
        }
    }

    public void setMaxColumn(int column) {
        mMaxColumn = column;
    }
    /**
     * Public function that permits to set the sort config for the GSheet.
     * if enable is set as true, the GSheet rows will be sorted in ascending order on the colIndex column.
     * @param firstRowToSort : if set, data will be sorted from the firstRowToSort value.
     */
    public void setSortConfig(boolean enable, int colIndex, int firstRowToSort) {
        sortedSheetEnable = enable;
        sortedSheetColumn = colIndex;
        sortedSheetFirstRowToSort = firstRowToSort;
    }

    /**
     * Public function that permits to initialize GoogleAPI
     * First step is to check if permission are already granted:
     *      GET_ACCOUNT (user credential only)
     *      INTERNET
     *      NETWORK_STATE
     * if not, the user will be requested (onRequestPermissionResult function to be call in the activity)
     * Next step is to check the availability of the GooglePlayServices
     * if not, the user will be requested (onActivityResult function to be call in the activity)
     * If all checks succeed, mIsInitialized will be set and a BroadcastMessage will be sent if subscribed (mBMsgInitialized)
    */
    public void initialize() {
        // This guard passes for an instance built by the constructor, because isNotSerialized is
        // true there. A deserialized instance passes only after reCreate, and only if it was
        // initialized before it was serialized.
        if(isNotSerialized || mSerializedIsInitialized) {
            mIsInitialized = false;
            // Each early return below waits for a user response. The matching
            // onRequestPermissionsResult or onActivityResult calls initialize again.
            if (!permissionManager.havePermissions()) {
                permissionManager.requestPermissions();
                return;
            }
            if (!DBLibrary.isDeviceOnline(mContext)) {
                switchOffline();
                return; }
            // The dialog is shown only for errors the user can resolve; otherwise only the error
            // is recorded.
            if (!isGooglePlayServicesAvailable()) {
                mErrorManager.addError(MISSING_RESOURCE, "GooglePlayServices are not available. GooglePlayServices will be requested.");
                acquireGooglePlayServices();
                return; }

            if (mIsUserCredential) {
                mAccountName = DBLibrary.getSharedPreference(PREF_ACCOUNT_NAME, mContext);
                if (mAccountName == null) {
                    // Without a stored account, the picker is launched and initialization stops
                    // here. onActivityResult stores the chosen name and calls initialize again.
                    mActivity.startActivityForResult(mUserCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                    return;
                }
                else {
                    mUserCredential.setSelectedAccountName(mAccountName);
                    // A null result means the stored name was not accepted by the credential. The
                    // stored preference is then cleared and initialization starts over.
                    if (mUserCredential.getSelectedAccountName() == null) {
                        DBLibrary.deleteSharedPreference(PREF_ACCOUNT_NAME, mContext);
                        mErrorManager.addError(MISSING_RESOURCE, "Account can not be synchronized with GooglePlayServices.");
                        initialize();
                        return;}
                }
            }
            else {
                if (mServiceCredential != null) {
                    mAccountName = mServiceCredential.getServiceAccountId();
                }
                else {
                    mErrorManager.addError(MISSING_RESOURCE, "mServiceCredential is not initialized (null)");
                }
            }
            mIsInitialized = true;
            DBLibrary.sendBroadcastMessage(mBMsgInitialized, mContext);
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before initialize.");
        }
    }
    /**
     * Public function that permits to send a request to the GoogleAPI and synchronize data.
     *
    */
    public void refreshData() {
        if(isNotSerialized || mSerializedIsInitialized) {
            if (!mIsInitialized) {
                mErrorManager.addError(UNEXPECTED_PARAMETER, "No data. Please initialize first.");
                return; }
            new MakeRequestTask().execute();
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before refreshData.");
        }
    }
    /**
     * Public function that permits to refresh data with period given in argument.
     *
     * @param refreshPeriod : Period of periodic refresh. (in ms)
    */
    public void refreshData(int refreshPeriod) {
        if(isNotSerialized || mSerializedIsInitialized) {
            if (refreshPeriod > 0) {
                mRefreshPeriod = refreshPeriod;
                // The first refresh runs immediately (delay 0), then once every refreshPeriod
                // milliseconds.
                mTimer.schedule(mTimerTask, 0, refreshPeriod);
                return; }
            else { mErrorManager.addError(UNEXPECTED_PARAMETER, "RefreshPeriod is lower than 1."); }
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before refreshData.");
        }
    }
    /**
     * Public function that permits to know the status of the Google request
     *
     *  @return mOnline : Online or Offline status.
     */
    public boolean isOnline() {
        return mOnLine;
    }
    /**
     * Public function that permits to kill timer when activity is close
    */
    public void close()
    {
        if(isNotSerialized || mSerializedIsInitialized) {
            destroyTimer();
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before close.");
        }
    }
    /**
     * Public function that permits to kill timer when activity is set as paused
     */
    public void pause()
    {
        if(isNotSerialized || mSerializedIsInitialized) {
            destroyTimer();
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before pause.");
        }
    }
    /**
     * Public function that permits to resume timer and the refreshData when activity is set as resume
    */
    public void resume()
    {
        if(isNotSerialized || mSerializedIsInitialized) {
            // A cancelled Timer cannot schedule again, so a fresh Timer and task are built before
            // rescheduling; the current Timer is cancelled first, in case no pause came before.
            // mRefreshPeriod stays -1 until refreshData(int) is called, and in that case no
            // periodic refresh resumes.
            destroyTimer();
            initializeTimer();
            if (mRefreshPeriod > 0) {
                refreshData(mRefreshPeriod);
            }
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate  before resume.");
        }
    }
    /**
     * Public function that permits to get the number of row in the mData.
     *
     * @return mData.size() : number of rows in data.
     */
    public int getRowNb() { return mData.size(); }
    /**
     * Public getter for the error manager
     *
     * @return mErrorManager : pointer to the DBLibraryError manager.
     */
    public DBLibraryError getError() { return mErrorManager; }
    /**
     * Public function that permits to get the selected account name
     *
     * @return mAccountName : name of the account.
     */
    public String getAccount() { return mAccountName; }
    /**
     * Public function that permits to reset account selection
     */
    public void resetAccount() {
        if(isNotSerialized || mSerializedIsInitialized) {
            DBLibrary.deleteSharedPreference(PREF_ACCOUNT_NAME, mContext);
            // The current name is remembered so that a cancelled account picker can bring it back.
            mLastAccountName = mAccountName;
            mAccountName = null;
            mIsInitialized = false;
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before resetAccount.");
        }
    }
    /**
     * Public function that permits to request the value store in data.
     * The argument are from Google Sheet vocabulary but data array begin at zero index
     * So the method convert the index to an array coordinate
     * ARRAY_MAX = INDEX_MAX - 1 and ARRAY_MIN = INDEX_MIN - 1
     *
     * @param indexRow : index of the row in the google sheet.
     * @param indexColumn : index of the column in the google sheet.
     * @return mData.get(indexRow)get(indexColumn) : get data string value.
     */
    public String getValue(int indexRow, int indexColumn) {
        // Arguments are 1-based as in the sheet. Row 2, column 3 reads mData.get(1).get(2). A cell
        // past the end of its row returns "" without an error.
        if (mData.size() > indexRow - 1) {
            if (mData.get(indexRow - 1).size() > indexColumn - 1) {
                return mData.get(indexRow - 1).get(indexColumn - 1);
            }
            else {  return ""; }
        }
        else {
            // An out-of-range row is reported only before initialization. After initialization it
            // simply returns "".
            if (!mIsInitialized) { mErrorManager.addError(UNEXPECTED_PARAMETER, "No data. Please initialize first."); }
            return "";
        }
    }
    /**
     * Public function that permits to request the value store in data.
     *
     * @return newData : data are return in column array form mData.
     */
    public ArrayList<ArrayList<String>> getData() {
        // This returns the data column by column, with the width taken from the first row. For
        // example, 2 rows of 3 cells give 3 lists of 2 values each. No rows give no columns.
        ArrayList<ArrayList<String>>newData = new ArrayList<>();
        for(int j=0;!mData.isEmpty() && j<mData.get(0).size();j++) {
            newData.add(new ArrayList<String>());
            for (int i = 0; i < mData.size(); i++) {
                newData.get(j).add(mData.get(i).get(j));
            }
        }
        return newData;
    }
    /**
     * Public function that permits to set value in the mData array at a specific coordinate and record
     * this modification in the mPendingModif object
     * Similar to getValue method, the input arguments are converted
     * from index to array coordinate (-1).
     * The mPendingModif object is used to make a second request to the Google Sheet.
     * Structure is : (modifAddressCell, newValueStringCell)
     * modifAddressCell = A1 notation (e.g. "A1")
     *
     * @param indexRow : index of the row in the google sheet.
     * @param indexColumn : index of the column in the google sheet.
     * @param newValue : string form of the value replacing the old one.
     */
    public void setValue(int indexRow, int indexColumn, String newValue) {
        if(isNotSerialized || mSerializedIsInitialized) {
            // Only cells already inside the loaded data can be edited; new rows must go through
            // addRow.
            if ((indexRow > 0) && (indexColumn > 0) && (indexRow <= mData.size()) && (indexColumn <= mData.get(indexRow - 1).size())) {
                ArrayList<String> modif = new ArrayList<>();
                mData.get(indexRow - 1).set(indexColumn - 1, newValue);

                String a1Notation = indexToA1Notation((indexColumn - 1), (indexRow - 1));
                modif.add(a1Notation);
                modif.add(newValue);
                if (mPendingModifListIsFlip) {
                    mPendingModifListFlip.add(modif);
                    // Earlier queued entries for the same cell are removed, so only the newest
                    // value for that cell remains, and it stays last. Row entries use "n:n" keys
                    // and never match a cell address.
                    for (int i = 0; i < mPendingModifListFlip.size() - 1; i++) {
                        while ((mPendingModifListFlip.get(i).get(0).equals(a1Notation)) && (i < mPendingModifListFlip.size() - 1)) {
                            mPendingModifListFlip.remove(i);
                        }
                    }
                }
                else {
                    mPendingModifListFlop.add(modif);
                    for (int i = 0; i < mPendingModifListFlop.size() - 1; i++) {
                        while ((mPendingModifListFlop.get(i).get(0).equals(a1Notation)) && (i < mPendingModifListFlop.size() - 1)) {
                            mPendingModifListFlop.remove(i);
                        }
                    }
                }
                DBLibrary.sendBroadcastMessage(mBMsgNewData, mContext);
            } else {
                mErrorManager.addError(UNEXPECTED_PARAMETER, "setValue : Index out of range (" + indexColumn + "," + indexRow + ")");
            }
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before setValue.");
        }
    }
    /**
     * Public function that permits to add row with values in argument at the end of data array
     * The values will also be added with the mPendingModif object
     * The new row will be added on the google Sheet at the next Request call
     *
     * @param newValues : array list of values that will be added.
     */
    public void addRow(ArrayList<String>newValues) {
        if(newValues == null) {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "addRow : new values given pointer is null");
            return;
        }
        if(newValues.size() <= mMaxColumn) {
            // Rows are padded to mMaxColumn only when data already exists. A row added to an empty
            // table keeps its own length.
            if(mData.size() != 0) {
                while (newValues.size() < mMaxColumn) { newValues.add(""); }
            }
            mData.add(newValues);
            int indexOfNewRow = mData.size();
            ArrayList<String> modif = new ArrayList<>();
            // The row number is 1-based and taken after the add. With 5 rows already present, the
            // new row is queued as "6:6".
            modif.add(indexOfNewRow + ":" + indexOfNewRow);
            modif.addAll(mData.get(indexOfNewRow - 1));
            if (mPendingModifListIsFlip) {
                mPendingModifListFlip.add(modif);
            } else {
                mPendingModifListFlop.add(modif);
            }
            // Adding a row marks the sheet for sorting on the next refresh, provided sorting is
            // enabled.
            mFlagGsheetToBeSorted = true;
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "addRow : Row size exceed of the table");
        }
    }

    /**
     * The activity's toString is appended to each broadcast name, so instances held by different
     * activities do not receive each other's messages. subscribeBroadcast uses the names current
     * at call time, so this must run before subscribing.
     */
    public void setBroadcastMessagePrivate() {
        mBMsgInitialized = BROADCAST_MESSAGE_INITIALIZED + " - " + mActivityName;
        mBMsgNewData = BROADCAST_MESSAGE_NEW_DATA + " - " + mActivityName;
        mBMsgError = BROADCAST_MESSAGE_ERROR + " - " + mActivityName;
        mBMsgOffline = BROADCAST_MESSAGE_OFFLINE + " - " + mActivityName;
        mBMsgOnline = BROADCAST_MESSAGE_ONLINE + " - " + mActivityName;
        if (DBLibraryError.DEBUG) {
            mErrorManager.activateBroadcast(mBMsgError, mContext);
        }
    }

    /**
     * These are bare names shared by every instance; they must also be set before
     * subscribeBroadcast.
     */
    public void setBroadcastMessagePublic() {
        mBMsgInitialized = BROADCAST_MESSAGE_INITIALIZED;
        mBMsgNewData = BROADCAST_MESSAGE_NEW_DATA;
        mBMsgError = BROADCAST_MESSAGE_ERROR;
        mBMsgOffline = BROADCAST_MESSAGE_OFFLINE;
        mBMsgOnline = BROADCAST_MESSAGE_ONLINE;
        if (DBLibraryError.DEBUG) {
            mErrorManager.activateBroadcast(mBMsgError, mContext);
        }
    }

    public void subscribeBroadcast(BroadcastReceiver broadcastReceiver) {
        DBLibrary.subscribeBroadcast(mBMsgInitialized, broadcastReceiver, mActivity.getApplicationContext());
        DBLibrary.subscribeBroadcast(mBMsgNewData, broadcastReceiver, mActivity.getApplicationContext());
        DBLibrary.subscribeBroadcast(mBMsgError, broadcastReceiver, mActivity.getApplicationContext());
        DBLibrary.subscribeBroadcast(mBMsgOffline, broadcastReceiver, mActivity.getApplicationContext());
        DBLibrary.subscribeBroadcast(mBMsgOnline, broadcastReceiver, mActivity.getApplicationContext());
    }

    public boolean isBroadcastMessageInitialized(String broadcastMessage) { return broadcastMessage.equals(mBMsgInitialized);}

    public boolean isBroadcastMessageNewData(String broadcastMessage) { return broadcastMessage.equals(mBMsgNewData);}

    public boolean isBroadcastMessageError(String broadcastMessage) { return broadcastMessage.equals(mBMsgError);}

    public boolean isBroadcastMessageOffline(String broadcastMessage) { return broadcastMessage.equals(mBMsgOffline);}

    public boolean isBroadcastMessageOnline(String broadcastMessage) { return broadcastMessage.equals(mBMsgOnline);}

    public void savePendingList()
    {
        // Backups for several spreadsheets share one file and are keyed by spreadsheet id. Edits
        // for an id that already has a backup are appended to that entry.
        ArrayList<PendingModifListBackup> spreadSheetBackup = (ArrayList<PendingModifListBackup>) mFileManager.load();
        PendingModifListBackup pendingModifListBackup = new PendingModifListBackup();
        pendingModifListBackup.spreadsheetId = mSpreadsheetId;
        pendingModifListBackup.pendingModifList = new ArrayList<>(mPendingModifListFlip);
        pendingModifListBackup.pendingModifList.addAll(mPendingModifListFlop);
        // Nothing is written when there are no pending edits, so an existing backup stays
        // unchanged.
        if(pendingModifListBackup.pendingModifList.size() > 0) {
            if (spreadSheetBackup != null) {
                boolean isEditOfAlreadySaveDocumentDone = false;
                for (PendingModifListBackup singleBackup : spreadSheetBackup) {
                    if (singleBackup.spreadsheetId.equals(mSpreadsheetId)) {
                        isEditOfAlreadySaveDocumentDone = true;
                        singleBackup.pendingModifList.addAll(pendingModifListBackup.pendingModifList);
                    }
                }
                if (!isEditOfAlreadySaveDocumentDone) {
                    spreadSheetBackup.add(pendingModifListBackup);
                }
            } else { spreadSheetBackup = new ArrayList<>();
                spreadSheetBackup.add(pendingModifListBackup);
            }
            mFileManager.save(spreadSheetBackup);
        }
    }

    /**
     * Saved edits for this spreadsheet replace the active list. The entry is then removed from the
     * file so it is not loaded a second time. If several entries share the id, only the last one
     * is used and removed.
     */
    public void loadPendingList()
    {
        ArrayList<PendingModifListBackup> spreadSheetBackup = (ArrayList<PendingModifListBackup>) mFileManager.load();
        int spreadSheetBackupDeleteIndex = -1;
        if (spreadSheetBackup != null) {
            for(int i=0;i<spreadSheetBackup.size();i++) {
                if (spreadSheetBackup.get(i).spreadsheetId.equals(mSpreadsheetId)) {
                    if (mPendingModifListIsFlip) {
                        mPendingModifListFlip = spreadSheetBackup.get(i).pendingModifList;
                    } else {
                        mPendingModifListFlop = spreadSheetBackup.get(i).pendingModifList;
                    }
                    spreadSheetBackupDeleteIndex = i;
                }
            }
            if (spreadSheetBackupDeleteIndex != -1) {
                spreadSheetBackup.remove(spreadSheetBackupDeleteIndex);
                mFileManager.save(spreadSheetBackup);
            }
        }
    }

    /**
     * True when a backup exists for any spreadsheet.
     */
    public boolean hasModificationSaved() {
        ArrayList<PendingModifListBackup> listBackup = (ArrayList<PendingModifListBackup>) mFileManager.load();
        if (listBackup != null) {
            if (listBackup.size() > 0) {
                return true;
            } else { return false; }
        }
        else { return false; }
    }

    /**
     * True only when a backup exists for the given spreadsheet id.
     */
    public boolean hasModificationSaved(String id) {
        ArrayList<PendingModifListBackup> listBackup = (ArrayList<PendingModifListBackup>) mFileManager.load();
        if (listBackup != null) {
            for(int i=0;i<listBackup.size();i++) {
                if (listBackup.get(i).spreadsheetId.equals(id)) {
                    return true;
                }
            }
            return false;
        }
        else { return false; }
    }

    public boolean haveData() {
        if (mData == null) {
            return false;
        }
        else if (mData.size() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Public function that permits to get an opinion of each permission request.
     * if permission is accepted by the user, a check list is produce for the initialization, otherwise, error is throw.
     *
     * @param requestCode : code of the permission request
     * @param permissions : string from each permission requested
     * @param grantResults : status (accepted or declined) of each permission
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(isNotSerialized || mSerializedIsInitialized) {
            if((permissions != null) && (grantResults != null)) {
                int declinedPermission = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        declinedPermission += 1;
                        mErrorManager.addError(INSUFFICIENT_PERMISSION, permissions[i] + " declined by user.");
                    }
                }
                // An empty grantResults counts as no refusal, so initialize runs again and
                // re-checks the permissions itself.
                if (declinedPermission == 0) {
                    initialize();
                }
            }
            else { mErrorManager.addError(UNEXPECTED_PARAMETER, "Null parameter(s)."); }
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before onRequestPermissionsResult.");
        }
    }
    /**
     * Public function that permits to get an opinion of each request from GoogleAPI.
     * if request result is successful (in function of the request type), proceed with a check of initialization, otherwise, error is throw.
     *
     * @param requestCode : code of the request
     * @param resultCode : result as success (-1) or error (0)
     * @param data : intent (loaded if accepted or save if declined)
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(isNotSerialized || mSerializedIsInitialized) {
            switch (requestCode) {
                case REQUEST_GOOGLE_PLAY_SERVICES:
                    if (resultCode == Activity.RESULT_OK) {
                        initialize();
                    } else {
                        mErrorManager.addError(MISSING_RESOURCE, "This app requires Google Play Services. Please install " +
                                "Google Play Services on your device and relaunch this app.");
                    }
                    break;

                case REQUEST_ACCOUNT_PICKER:
                    if (data != null) {
                        if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                            if (accountName != null) {
                                DBLibrary.setSharedPreferences(PREF_ACCOUNT_NAME, accountName, mContext);
                                mUserCredential.setSelectedAccountName(accountName);
                                initialize();
                            } else {
                                mErrorManager.addError(MISSING_RESOURCE, "Bad account request. accountName is null");
                            }
                        } else {
                            mErrorManager.addError(MISSING_RESOURCE, "Bad account request. Activity is KO or getExtras is null.");
                        }
                    } else {
                        // With no result intent, the account held before resetAccount is restored,
                        // so a cancelled picker keeps the previous account.
                        if(mLastAccountName != null) {
                            mAccountName = mLastAccountName;
                            DBLibrary.setSharedPreferences(PREF_ACCOUNT_NAME, mLastAccountName, mContext);
                        }
                        else {
                            mErrorManager.addError(MISSING_RESOURCE, "No account given and no LastAccountName");
                        }
                    }
                    break;
                case REQUEST_AUTHORIZATION:
                    if (resultCode == Activity.RESULT_OK) {
                        initialize();
                    } else {
                        mErrorManager.addError(INSUFFICIENT_PERMISSION, "GSheet authorization declined by user.");
                    }
                    break;

                case REQUEST_UPDATE_DATA:
                    // Another activity returns a serialized copy of this object under EXTRA. Its
                    // data and pending edits are merged into this instance. Without a result
                    // intent (e.g. back pressed) there is nothing to merge.
                    DBLibraryGoogleAPI result = data == null ? null : (DBLibraryGoogleAPI) data.getSerializableExtra(EXTRA);
                    if (result != null) {
                        update(result);
                    }
                    break;
            }
        }
        else {
            mErrorManager.addError(UNEXPECTED_PARAMETER, "GoogleAPI is serialized. Call reCreate before onActivityResult.");
        }
    }
    /**
     * Private function that permits to set mOnline false and send a broadcast message to the
     * activity;
     */
    private void switchOffline() {

        // A broadcast is sent only on a change of state. mOnLine starts true, so the first offline
        // detection is always announced.
        if (mOnLine) { mOnLine = false;
            DBLibrary.sendBroadcastMessage(mBMsgOffline, mContext); }
    }
    /**
     * Private function that permits to set mOnline true and send a broadcast message to the
     * activity
     */
    private void switchOnline() {
        if (!mOnLine) { mOnLine = true;
            DBLibrary.sendBroadcastMessage(mBMsgOnline, mContext); }
    }
    /**
     * Private function that permits to check if GooglePlayService is available or not
     *
     * @return true if available
     * @return false if not available
     */
    private boolean isGooglePlayServicesAvailable() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }
    /**
     * Private function that permits to request the GooglePlayService
     *
     */
    private void acquireGooglePlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final Dialog dialog = apiAvailability.getErrorDialog(mActivity, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    private void initializeTimer() {
        // Handler() binds to the looper of the thread calling initializeTimer. As a result,
        // refreshData runs on that thread instead of the Timer thread, and AsyncTask.execute is
        // meant to be called from the UI thread.
        mTimerHandler = new Handler();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run()
            {
                mTimerHandler.post(new Runnable() {
                    public void run() {
                        refreshData();
                    }
                });
            }
        };
    }

    private void destroyTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }

    /**
     * Both arguments are zero-based. Column index 2 and row index 4 give numberToLetter(3)
     * followed by "5".
     */
    private String indexToA1Notation(int indexColumn, int indexRow) {
        return DBLibrary.numberToLetter(indexColumn + 1) + (indexRow + 1);
    }
    /**
     * An asynchronous task that handles the Google Sheets API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class MakeRequestTask extends AsyncTask<Void, Void, Void> {
        private Sheets mService = null;
        private Exception mLastError = null;

        MakeRequestTask() {
            HttpTransport transport = new NetHttpTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            if (mIsUserCredential) {
                mService = new Sheets.Builder(transport, jsonFactory, mUserCredential)
                        .setApplicationName(APP_NAME)
                        .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Sheets.DEFAULT_ROOT_URL))
                        .build();
            }
            else {
                mService = new Sheets.Builder(transport, jsonFactory, mServiceCredential)
                        .setApplicationName(APP_NAME)
                        .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Sheets.DEFAULT_ROOT_URL))
                        .build();
            }
        }
        /**
         * Background task to call Google Sheets API.
         * @param params no parameters needed for this task.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // The request is still attempted after going offline, and a successful pass switches
            // back online.
            if (!DBLibrary.isDeviceOnline(mContext)) {
                switchOffline();
            }
            try {
                // Edits go to the active list while the flag is flipped here, so the list that was
                // active becomes the one uploaded by updateCellSheet. Any setValue or addRow made
                // during the upload lands in the other list and waits for the next pass.
                if((!mPendingModifListFlop.isEmpty() && !mPendingModifListIsFlip)
                        || (!mPendingModifListFlip.isEmpty() && mPendingModifListIsFlip))
                {
                    mPendingModifListIsFlip = !mPendingModifListIsFlip;
                    updateCellSheet();
                }
                getDataFromApi();
                if (mFlagGsheetToBeSorted && sortedSheetEnable) {
                    sortGsheet(sortedSheetColumn,sortedSheetFirstRowToSort);
                }
                // The flag is cleared after every successful pass, even when sorting is disabled.
                // This means sortGsheet runs at most once per addRow burst.
                mFlagGsheetToBeSorted = false;
                switchOnline();
            } catch(UserRecoverableAuthIOException e) {
                // Starting this intent leads to onActivityResult with REQUEST_AUTHORIZATION, which
                // calls initialize again on success.
                mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    // A host resolution failure is treated as a loss of connectivity rather than
                    // an error. All other failures are recorded in the error manager.
                    if (e.getMessage().contains("Unable to resolve host")) {
                        switchOffline();
                    } else {
                        mErrorManager.addError(MISSING_RESOURCE, e.getMessage());
                    }
                } else {
                    mErrorManager.addError(MISSING_RESOURCE, e.getMessage());
                }
            }
            return null;
        }
        /**
         * Fetch the values of the sheet and replace mData with them,
         * unless modifications are still pending.
         * @throws IOException
        */
        private void getDataFromApi() throws IOException {
            ValueRange response = mService.spreadsheets().values()
                    .get(mSpreadsheetId, mSheetName)
                    .execute();
            List<List<Object>> values = response.getValues();

            // The flag was already toggled in doInBackground, so this checks the list that
            // collects edits made after the upload started. If it holds anything, mData keeps the
            // local edits and the fetched values are dropped for this pass.
            if((!mPendingModifListFlop.isEmpty() && !mPendingModifListIsFlip)
                    || (!mPendingModifListFlip.isEmpty() && mPendingModifListIsFlip))
            {
                // Prevent any modification import from GoogleAPI during a cell edition
                return;
            }

            // A null value list leaves mData as it was.
            if (values != null) {
                mData.clear();
                for(int i=0;i<values.size();i++) {
                    mData.add(new ArrayList<String>());
                    for (int j=0; j<values.get(i).size();j++) {
                        mData.get(i).add(values.get(i).get(j).toString());
                    }
                }
                // Rows are passed through DBLibrary.formatArray with mMaxColumn and an empty
                // filler before the new-data broadcast.
                mData = DBLibrary.formatArray(mData, mMaxColumn,"");
                DBLibrary.sendBroadcastMessage(mBMsgNewData, mContext);
            }
        }
        /**
         * Write the pending modifications of the inactive list to the spreadsheet.
         * Structure : List of value, each value is a ValueRange
         *     ValueRange structure : value.Range  = sheetName!A1 (or sheetName!row:row for a new row)
         *                           -- value.Value = new value(s)
         * @throws IOException
         */
        private void updateCellSheet() throws IOException {

            List<ValueRange> data = new ArrayList<ValueRange>();
            BatchUpdateValuesRequest requestBody = new BatchUpdateValuesRequest();
            ArrayList<ArrayList<String>> pendingModifListToUpload;

            // This picks the list that is not active, the reverse of the choice in setValue and
            // addRow. The lists are swapped just before this call, so this is the list that held
            // the edits.
            if (mPendingModifListIsFlip) {
                pendingModifListToUpload = mPendingModifListFlop;
            }
            else {
                pendingModifListToUpload = mPendingModifListFlip;
            }

            for(int i=0;i<pendingModifListToUpload.size();i++) {
                ValueRange valueToFill = new ValueRange();
                String range = mSheetName + "!" + pendingModifListToUpload.get(i).get(0);
                // An entry of size 2 is either one cell ("B3", value) or a one-value row ("7:7",
                // value); both are sent as a one-by-one value. A row queued with no values has
                // size 1 and is reported below instead of sent.
                if (pendingModifListToUpload.get(i).size() == 2) {
                    valueToFill.setValues(Arrays.asList(Arrays.<Object>asList(pendingModifListToUpload.get(i).get(1))));
                    valueToFill.setRange(range);
                    data.add(valueToFill);
                }
                else if (pendingModifListToUpload.get(i).size() >= 2) {
                    List<Object> newValues = new ArrayList<>(pendingModifListToUpload.get(i));
                    newValues.remove(0);
                    valueToFill.setValues(Arrays.asList(newValues));
                    valueToFill.setRange(range);
                    data.add(valueToFill);
                }
                else { mErrorManager.addError(UNEXPECTED_PARAMETER, "updateCellSheet (wrong modif format)"); }
            }

            // With RAW, the strings are stored exactly as given and are not parsed as numbers,
            // dates or formulas.
            requestBody.setValueInputOption("RAW");
            requestBody.setData(data);

            mService.spreadsheets().values().batchUpdate(mSpreadsheetId, requestBody).execute();
            // The list is cleared only after batchUpdate returns. If execute throws, its entries
            // remain in this list.
            pendingModifListToUpload.clear();
        }

        private void sortGsheet(int column, int firstRowToSort) throws IOException {

            BatchUpdateSpreadsheetRequest body = new BatchUpdateSpreadsheetRequest();
            SortSpec sortSpec = new SortSpec();
            // SortSpec and GridRange take zero-based indices. Column 1 becomes dimension 0, and
            // firstRowToSort 2 starts the sort at row index 1, which leaves the first row in
            // place.
            sortSpec.setDimensionIndex(column-1);
            sortSpec.setSortOrder("ASCENDING");
            SortRangeRequest sortRangeRequest = new SortRangeRequest();
            sortRangeRequest.setSortSpecs(Arrays.asList(sortSpec));
            GridRange gridRange = new GridRange();
            // The sheet is the configured one, found by its title; only the start row is set,
            // the end row and the columns are left unset on the GridRange.
            for (Sheet sheet : mService.spreadsheets().get(mSpreadsheetId).execute().getSheets()) {
                if (sheet.getProperties().getTitle().equals(mSheetName)) {
                    gridRange.setSheetId(sheet.getProperties().getSheetId());
                }
            }
            gridRange.setStartRowIndex(firstRowToSort-1);
            sortRangeRequest.setRange(gridRange);
            com.google.api.services.sheets.v4.model.Request request = new com.google.api.services.sheets.v4.model.Request();
            request.setSortRange(sortRangeRequest);
            body.setRequests(Arrays.asList(request));
            mService.spreadsheets().batchUpdate(mSpreadsheetId, body).execute();
        }

        @Override
        protected void onCancelled() {
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
                    mErrorManager.addError(MISSING_RESOURCE, mLastError.getMessage());
                } else {
                    mErrorManager.addError(MISSING_RESOURCE, mLastError.getMessage());
                }
            } else { mErrorManager.addError(MISSING_RESOURCE, "API request cancelled."); }
        }
    }
}
