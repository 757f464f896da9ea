/*
 * Stores one Java-serialized object in a named file inside the app's internal files directory,
 * recording failures in a DBLibraryError instead of throwing. save truncates the file and writes
 * the object, and load reads it back or returns null. create writes an empty object stream, so a
 * later load finds a readable file and returns null.
 */
package com.mellelin.DBLibrary;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DBLibraryFile {
    private DBLibraryError mErrorManager;
    private File mFile;

    public DBLibraryFile(String filename, Context context) {
        mFile = new File(context.getFilesDir(), filename);

        // Without a shared manager it makes its own, which posts notifications only when
        // DBLibraryError.DEBUG is true and does not log.
        mErrorManager = new DBLibraryError();
        if (DBLibraryError.DEBUG) mErrorManager.activateNotification(context);
    }

    /**
     * Shares the caller's manager, so file errors land in the same list as the caller's.
     */
    public DBLibraryFile(String filename, Context context, DBLibraryError errorManager) {
        mFile = new File(context.getFilesDir(), filename);

        mErrorManager = errorManager;
    }

    /**
     * Checks for a null object, a null file and serializability in that order and records the
     * first failure; otherwise it replaces the file's content with the object.
     */
    public void save (Object serializableObject) {
        if (serializableObject == null) {
            mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"_serializableObject is null");
        }
        else if (mFile == null) {
            mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"mFile is null");
        }
        else if (!DBLibrary.isSerializable(serializableObject)) {
            mErrorManager.addError(DBLibraryErrorReason.UNEXPECTED_PARAMETER,
                    "_serializableObject is not serializable");
        }
        else {
            // A failure while truncating is only printed, and the write below still runs.
            clear();
            try (FileOutputStream fos = new FileOutputStream(mFile);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(serializableObject);
            }
            catch(FileNotFoundException fE) {
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"File not found : " + mFile);
            }
            catch(IOException iE) {
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,iE.getMessage());
            }
        }
    }

    /**
     * Returns the stored object, or null when the file is missing, holds no object or cannot be
     * read; the caller must cast the result.
     */
    public Object load () {
        Object result = null;

        if (mFile == null) {
            mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"mFile is null");
        }
        else  {
            try (FileInputStream fis = new FileInputStream(mFile);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                result = ois.readObject();
            }
            catch(EOFException eofE) {}
            catch (FileNotFoundException fE) {
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"File not found : " + mFile);
            }
            catch (ClassNotFoundException cnfE) {
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"Class not found");
            }
            catch(IOException iE) {
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,iE.getMessage());
            }
        }
        return result;
    }

    /**
     * Truncates the file to zero length and creates it if absent; I/O failures are only printed
     * with printStackTrace, not recorded.
     */
    public void clear () {
        if (mFile == null) {
            mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"mFile is null");
        }
        else {
            try  {
                FileWriter fwOb = new FileWriter(mFile);
                fwOb.write("");
                fwOb.close();
            }
            catch(IOException iE) {
                iE.printStackTrace();
            }
        }
    }

    /**
     * Writes only the serialization header, so load() on the new file reaches end of stream and
     * returns null.
     */
    public void create () {
        if (mFile == null) {
            mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"mFile is null");
        }
        else  {
            try  {
                FileOutputStream fos = new FileOutputStream(mFile);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.close();
                fos.close();
            }
            catch(FileNotFoundException fE) {
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"File not found : " + mFile);
            }
            catch(IOException iE) {
                mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,iE.getMessage());
            }
        }
    }

    /**
     * A null file counts as absent and is also recorded as an error.
     */
    public boolean exists() {
        if (mFile == null) {
            mErrorManager.addError(DBLibraryErrorReason.MISSING_RESOURCE,"mFile is null");
            return false;
        }
        else {
            return mFile.exists();
        }
    }
}
