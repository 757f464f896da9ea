/*
 * Collects error records for one component. addError reports each error to Firebase Crashlytics,
 * stores it as an ErrorInfo with reason, message and a file and method from the stack, then
 * broadcasts, logs or posts a notification according to flags toggled by the activate and
 * deactivate methods. Records can be read back first or last, as a formatted summary, or merged
 * from another manager.
 */
package com.mellelin.DBLibrary;

import android.content.Context;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class DBLibraryError {
    /**
     * Read by other classes to decide whether to turn on notifications and logging; false unless
     * set.
     */
    public static boolean DEBUG;

    /**
     * Grows with every addError and merge; nothing in this class removes entries.
     */
    private ArrayList<ErrorInfo> mErrorList;
    private boolean mSendBroadcast;
    private boolean mSendNotification;
    private boolean mSendLog;
    private String mBroadcastMessageKey;
    private Context mBroadcastContext;
    private Context mNotificationContext;

    public DBLibraryError(){
        mErrorList = new ArrayList<ErrorInfo>();
        mSendBroadcast = false;
        mSendNotification = false;
        mSendLog = false;
        mBroadcastMessageKey = "";
        mBroadcastContext = null;
        mNotificationContext = null;
    }

    public void addError(DBLibraryErrorReason reason) {
        addError(reason, "");
    }

    public void addError(String message) {
        addError(DBLibraryErrorReason.NO_TYPE, message);
    }

    /**
     * Every call is reported to Crashlytics, whatever the output flags. Domain and location are
     * taken from index 3 of the current thread's stack trace, so they depend on how many calls lie
     * between the caller and this method.
     */
    public void addError(DBLibraryErrorReason reason, String message) {
        Throwable e = new Throwable(message);
        FirebaseCrashlytics.getInstance().recordException(e);
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        ErrorInfo newError = new ErrorInfo();
        newError.setMessage(message);
        newError.setReason(reason.name());
        newError.setDomain(stackTraceElements[3].getFileName());
        newError.setLocation(stackTraceElements[3].getMethodName());
        newError.setLocationType("No location type");
        mErrorList.add(newError);

        if (mSendBroadcast) {
            // The broadcast carries only the configured key, not the error itself.
            DBLibrary.sendBroadcastMessage(mBroadcastMessageKey, mBroadcastContext);
        }
        if (mSendLog) {
            Log.e("DBLibraryError", getSynthesis(newError));
        }
        if (mSendNotification) {
            // Passes the running error count, the reason and the three summary lines.
            DBLibrary.sendNotification(mNotificationContext, mErrorList.size(), "DBLibraryError",
                    newError.getReason(), getArraySynthesis(newError));
        }
    }

    /**
     * Returns null on an empty list; the synthesis methods turn that into "No Error".
     */
    public ErrorInfo getFirstError(){
        if (mErrorList.size() > 0) {
            return mErrorList.get(0);
        }
        else {
            return null;
        }
    }

    public ErrorInfo getLastError(){
        if (mErrorList.size() > 0) {
            return mErrorList.get(mErrorList.size()-1);
        }
        else {
            return null;
        }
    }

    public String getLastErrorSynthesis() {
        return getSynthesis(getLastError());
    }

    public String getFirstErrorSynthesis() {
        return getSynthesis(getFirstError());
    }

    /**
     * Returns the live list, so changes made by the caller alter this manager's records.
     */
    public ArrayList<ErrorInfo> getmErrorList() {
        return mErrorList;
    }

    /**
     * A null context is ignored and leaves any earlier broadcast setup in place.
     */
    public void activateBroadcast(String key, Context context) {
        if (context != null) {
            mSendBroadcast = true;
            mBroadcastMessageKey = key;
            mBroadcastContext = context;
        }
    }

    public void deactivateBroadcast() {
        mSendBroadcast = false;
    }

    public void activateLog() {
        mSendLog = true;
    }

    public void deactivateLog() {
        mSendLog = false;
    }

    /**
     * Also creates the notification channel straight away, so it needs a usable context.
     */
    public void activateNotification(Context context) {
        mSendNotification = true;
        mNotificationContext = context;
        DBLibrary.createNotificationChannel(context);
    }

    public void deactivateNotification() {
        mSendNotification = false;
    }

    /**
     * Appends the other manager's records after this one's, keeping their order; a null argument
     * is itself recorded as an error.
     */
    public void merge(DBLibraryError error) {
        if (error == null) {
            addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER, "_errorManager on recreate is null.");
        }
        else {
            mErrorList.addAll(error.mErrorList);
        }
    }

    /**
     * Joins reason, location and message with " - ", e.g. "Reason : MISSING_RESOURCE - Location :
     * DBLibraryFile.java/load - Message : Class not found"; a null error gives "No Error".
     */
    private String getSynthesis (ErrorInfo error) {
        String result = "No Error";

        if (error != null) {
            result = "";
            ArrayList<String> msgs = getArraySynthesis(error);
            result += msgs.get(0);
            result += " - ";
            result += msgs.get(1);
            result += " - ";
            result += msgs.get(2);
        }
        return result;
    }

    private ArrayList<String> getArraySynthesis (ErrorInfo error) {
        ArrayList<String> result = new ArrayList<String>();
        if (error != null) {
            result.add("Reason : " + error.getReason());
            result.add("Location : " + error.getDomain() + "/" + error.getLocation());
            result.add("Message : " + error.getMessage());
        }
        return result;
    }
}
