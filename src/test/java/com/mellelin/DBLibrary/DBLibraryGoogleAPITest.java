/*
 * Runs DBLibraryGoogleAPI against a local SheetsServer on port 18089, whose root URL reaches the
 * library through a system property, reading and writing one spreadsheet's sheets. Each test
 * builds the library on a fresh SettingsActivity layout and collects its broadcasts in messages;
 * AsyncTasks run on the calling thread and the main looper is idled so posted results and
 * broadcasts arrive before checks. The library's cycle is initialize, then refreshData, which
 * fetches rows and uploads the edits made since; setValue and addRow change only the local copy.
 * Periodic refresh, offline start, account picking, saved pending edits, serialized copies and
 * recorded errors are covered too.
 */
package com.mellelin.DBLibrary;

import static com.mellelin.DBLibrary.DBLibraryTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.common.ConnectionResult;
import com.mellelin.Activity.SettingsActivity;
import com.mellelin.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import standin.SheetsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class DBLibraryGoogleAPITest {
    private static final String ID = "sheet-id";
    private static final String USER = "user@gmail.com";
    /**
     * One server serves the whole class, started and stopped once; setUp rewrites Sheet1 before
     * each test.
     */
    private static SheetsServer server;
    private final ArrayList<String> messages = new ArrayList<>();
    private SettingsActivity activity;
    /**
     * Sheet the next api() call targets; a test may change it before building.
     */
    private String sheet = "Sheet1";

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SheetsServer(18089);
        // The server is given the service account whose key the app ships in its assets, so the
        // library's service account login is accepted.
        server.addServiceAccount(new String(Files.readAllBytes(Paths.get("src/main/assets/service-account-key.json"))));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Resets Sheet1 to a header row and two data rows, so edits from earlier tests do not
        // carry over.
        server.putRows(ID, "Sheet1", Arrays.asList(list("name", "age"), list("zoe", "30"), list("bob", "25")));
        System.setProperty(DBLibraryGoogleAPI.ROOT_URL_PROPERTY, server.getRootUrl());
        // AsyncTasks run at once on the calling thread, so only their posted callbacks need the
        // looper idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The availability status is static, so it is reset to available here in case a test
        // changed it.
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;
    }

    /** A caller's activity with its layout, the library listening there, permissions granted. */
    private DBLibraryGoogleAPI api(boolean user, String spreadsheetId) {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ConstraintLayout layout = activity.findViewById(R.id.mainLayout_settings);
        // Granted up front so initialize does not stop to request them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.GET_ACCOUNTS);
        DBLibraryGoogleAPI api = new DBLibraryGoogleAPI(activity, layout, spreadsheetId, sheet, user);
        listen(api);
        return api;
    }

    private void listen(DBLibraryGoogleAPI api) {
        api.subscribeBroadcast(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast's message text is recorded in arrival order.
                messages.add(DBLibrary.getBroadcastMessage(intent));
            }
        });
    }

    private DBLibraryGoogleAPI ready() {
        DBLibraryGoogleAPI api = api(false, ID);
        api.initialize();
        api.refreshData();
        // One idle delivers both the initialization and the first data.
        idle();
        return api;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastError(DBLibraryGoogleAPI api) {
        return api.getError().getLastError().getMessage();
    }

    @Test
    public void serviceAccountInitializesAndReadsTheSheet() {
        DBLibraryGoogleAPI api = api(false, ID);
        api.initialize();
        idle();
        // The first broadcast reports initialization and names the activity the library was built
        // for.
        assertTrue(api.isBroadcastMessageInitialized(messages.get(0)));
        assertTrue(messages.get(0).startsWith("DBLGoogleAPI-Initialized - " + activity));
        assertEquals("mellelin-sync@mellelin.iam.gserviceaccount.com", api.getAccount());
        assertFalse(api.haveData());
        // Before any refresh the data is empty, not null.
        assertTrue(api.getData().isEmpty());
        api.refreshData();
        idle();
        assertTrue(api.isBroadcastMessageNewData(messages.get(1)));
        // The row count includes the header: one header plus two people gives 3.
        assertEquals(3, api.getRowNb());
        assertTrue(api.haveData());
        // getValue takes (row, column), both counted from 1: row 2, column 1 is zoe; a column past
        // the sheet gives an empty string.
        assertEquals("zoe", api.getValue(2, 1));
        assertEquals("", api.getValue(2, 3));
        // getData is indexed by column: entry 1 is the second column, age followed by its values.
        assertEquals(list("age", "30", "25"), api.getData().get(1));
        // A clean run records no error, so the last one is null.
        assertEquals(null, api.getError().getLastError());
    }

    @Test
    public void editsAreUploadedOnTheNextRefreshAndTheConfiguredSheetSorted() {
        // Sheet2 is targeted so the edits and sort must reach only the configured sheet, while
        // Sheet1 stays as setUp wrote it.
        sheet = "Sheet2";
        server.putRows(ID, sheet, Arrays.asList(list("name", "age"), list("zoe", "30"), list("bob", "25")));
        DBLibraryGoogleAPI api = ready();
        api.setSortConfig(true, 1, 2);
        api.setValue(2, 2, "31");
        // Two edits to the same cell: only the last value, 32, reaches the sheet.
        api.setValue(2, 2, "32");
        api.addRow(list("amy", "40"));
        // addRow grows the local table at once, from 3 to 4 rows, while the server keeps the old
        // rows until the next refresh.
        assertEquals(4, api.getRowNb());
        assertEquals("zoe", server.getRows(ID, sheet).get(1).get(0));
        api.refreshData();
        idle();
        // After upload the sheet is sorted; with these settings the data rows come back in name
        // order under the header.
        assertEquals(Arrays.asList(list("name", "age"), list("amy", "40"), list("bob", "25"), list("zoe", "32")),
                server.getRows(ID, sheet));
        assertEquals(list("zoe", "30"), server.getRows(ID, "Sheet1").get(1));
    }

    @Test
    public void savingEditsInFlightDoesNotUploadThemTwice() {
        DBLibraryGoogleAPI api = ready();
        api.setSortConfig(true, 1, 2);
        api.addRow(list("amy", "40"));
        api.refreshData();
        // amy is taken by the refresh already started; cid is added afterwards and saved with the
        // pending list, so the two following refreshes must send cid once and amy not again.
        api.addRow(list("cid", "35"));
        api.savePendingList();
        api.refreshData();
        api.refreshData();
        idle();
        // Each new row appears exactly once, in name order.
        assertEquals(Arrays.asList(list("name", "age"), list("amy", "40"), list("bob", "25"), list("cid", "35"), list("zoe", "30")),
                server.getRows(ID, "Sheet1"));
    }

    @Test
    public void periodicRefreshStopsOnPauseAndCloseAndRestartsOnResume() throws Exception {
        DBLibraryGoogleAPI api = api(false, ID);
        api.initialize();
        // Refresh every 300 ms; refreshesWithin stops at two new-data broadcasts, so 2 shows the
        // timer is running.
        api.refreshData(300);
        assertEquals(2, refreshesWithin(api, 3000));
        api.pause();
        // Real time lets a refresh already in flight finish, and idle delivers its broadcast
        // before counting starts afresh.
        Thread.sleep(50);
        idle();
        // 700 ms covers two 300 ms periods, so seeing none shows the timer stopped.
        assertEquals(0, refreshesWithin(api, 700));
        api.resume();
        assertEquals(2, refreshesWithin(api, 3000));
        api.close();
        Thread.sleep(50);
        idle();
        assertEquals(0, refreshesWithin(api, 700));
    }

    /** Counts the new-data broadcasts while waiting, until there are two or the time is up. */
    private int refreshesWithin(DBLibraryGoogleAPI api, long millis) throws InterruptedException {
        messages.clear();
        int refreshes = 0;
        // Sleeps in real time, as the timer does, and recounts all messages each round, leaving
        // early once two are seen.
        for (long end = System.currentTimeMillis() + millis; refreshes < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
            refreshes = 0;
            for (String message : messages) if (api.isBroadcastMessageNewData(message)) refreshes++;
        }
        return refreshes;
    }

    @Test
    public void offlineThenOnlineAgain() {
        DBLibraryGoogleAPI api = api(false, ID);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network, so initialize must report being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With public messages a second receiver is added; the list then holds only the plain
        // "DBLGoogleAPI-Offline", with nothing after it.
        api.setBroadcastMessagePublic();
        listen(api);
        api.initialize();
        idle();
        assertFalse(api.isOnline());
        assertEquals(Arrays.asList("DBLGoogleAPI-Offline"), messages);
        // The network is restored; initializing again and refreshing makes the last broadcast
        // report being online.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        api.initialize();
        api.refreshData();
        idle();
        assertTrue(api.isOnline());
        assertTrue(api.isBroadcastMessageOnline(messages.get(messages.size() - 1)));
    }

    @Test
    public void userAccountIsPickedUsedAndKeptWhenThePickerIsCancelled() {
        // One Google account on the device for the picker to return.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(USER, "com.google"));
        DBLibraryGoogleAPI api = api(true, ID);
        api.initialize();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // initialize opens the account picker with request code 1000.
        assertEquals(1000, picker.requestCode);
        // The picker's result is handed back directly, as the activity would forward it.
        api.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
        idle();
        assertTrue(api.isBroadcastMessageInitialized(messages.get(0)));
        assertEquals(USER, api.getAccount());
        api.refreshData();
        idle();
        assertEquals("bob", api.getValue(3, 1));
        // After resetAccount, initialize opens the picker again; cancelling it leaves the account
        // as it was.
        api.resetAccount();
        api.initialize();
        assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        api.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertEquals(USER, api.getAccount());
    }

    @Test
    public void pendingEditsAreSavedAndLoadedByANewInstance() {
        DBLibraryGoogleAPI api = ready();
        // No pending list has been saved yet.
        assertFalse(api.hasModificationSaved());
        api.addRow(list("amy", "40"));
        // Saves the unsent row so a later instance can pick it up.
        api.savePendingList();
        DBLibraryGoogleAPI next = api(false, ID);
        // A new instance finds the saved list for the same spreadsheet id, and not for another id.
        assertTrue(next.hasModificationSaved());
        assertTrue(next.hasModificationSaved(ID));
        assertFalse(next.hasModificationSaved("other"));
        next.loadPendingList();
        // Loading takes the saved list, so afterwards none is reported.
        assertFalse(next.hasModificationSaved());
        next.initialize();
        next.refreshData();
        idle();
        // The loaded row is uploaded on the next refresh, appended as the fourth row after the two
        // data rows.
        assertEquals(list("amy", "40"), server.getRows(ID, "Sheet1").get(3));
    }

    @Test
    public void copyIsRefusedUntilRecreatedAndItsEditsComeBack() throws Exception {
        DBLibraryGoogleAPI api = ready();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serialized copy refuses edits until reCreate gives it an activity and layout.
        new ObjectOutputStream(bytes).writeObject(api);
        DBLibraryGoogleAPI copy = (DBLibraryGoogleAPI) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        copy.setValue(2, 1, "refused");
        assertEquals("GoogleAPI is serialized. Call reCreate before setValue.", lastError(copy));
        SettingsActivity other = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // With GET_ACCOUNTS denied on the new activity, the service account copy still initializes
        // and uploads.
        shadowOf(other.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        copy.reCreate(other, other.findViewById(R.id.mainLayout_settings));
        copy.setValue(2, 1, "zed");
        copy.initialize();
        copy.refreshData();
        idle();
        assertEquals("zed", server.getRows(ID, "Sheet1").get(1).get(0));
        copy.setValue(3, 1, "kim");
        api.onActivityResult(DBLibraryGoogleAPI.REQUEST_UPDATE_DATA, Activity.RESULT_CANCELED, null);
        // A cancelled update result changes nothing; an OK one carrying the copy in EXTRA takes
        // over its unsent edit, kim, which the next refresh uploads.
        api.onActivityResult(DBLibraryGoogleAPI.REQUEST_UPDATE_DATA, Activity.RESULT_OK, new Intent().putExtra(DBLibraryGoogleAPI.EXTRA, copy));
        assertEquals("kim", api.getValue(3, 1));
        api.refreshData();
        idle();
        assertEquals("kim", server.getRows(ID, "Sheet1").get(2).get(0));
    }

    @Test
    public void declinedPermissionsAndAuthorizationAndBadEditsAreRecorded() {
        DBLibraryGoogleAPI api = api(false, ID);
        // INTERNET is denied so initialize requests permissions; the result is then fed back with
        // the first entry, INTERNET, declined.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        api.initialize();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        api.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.INTERNET + " declined by user.", lastError(api));
        api.refreshData();
        // Refreshing without a successful initialization is refused with a recorded error.
        assertEquals("No data. Please initialize first.", lastError(api));
        // Request code 1001 is the sheet authorization; cancelling it is recorded.
        api.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals("GSheet authorization declined by user.", lastError(api));
        api.setValue(9, 1, "x");
        // The message gives (column,row): setValue(9,1) reports (1,9).
        assertEquals("setValue : Index out of range (1,9)", lastError(api));
        // A row longer than the table, here 101 cells against 2 columns, is refused.
        api.addRow(new ArrayList<>(Collections.nCopies(101, "x")));
        assertEquals("addRow : Row size exceed of the table", lastError(api));
        api.addRow(null);
        assertEquals("addRow : new values given pointer is null", lastError(api));
        DBLibraryGoogleAPI unknown = api(false, "unknown");
        unknown.initialize();
        unknown.refreshData();
        // An unknown spreadsheet id gets the server's 404, recorded with that status first.
        assertTrue(lastError(unknown).startsWith("404"));
    }

    @Test
    public void missingPlayServicesShowItsDialog() {
        // Play services reported missing: initialize records it and shows the platform's
        // resolution dialog.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        DBLibraryGoogleAPI api = api(false, ID);
        api.initialize();
        assertTrue(lastError(api).startsWith("GooglePlayServices are not available."));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;
        // Request code 1002 is that dialog's result; with services now available, initialization
        // completes.
        api.onActivityResult(1002, Activity.RESULT_OK, null);
        idle();
        assertTrue(api.isBroadcastMessageInitialized(messages.get(0)));
    }
}
