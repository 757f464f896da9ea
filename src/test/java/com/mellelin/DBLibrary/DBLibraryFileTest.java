/*
 * Checks DBLibraryFile, which stores one serializable object under a name in app storage: what one
 * instance saves, another with the same name loads, and clear empties it. A missing file or a null
 * or unserializable object is recorded in the DBLibraryError passed in, while successful use
 * records nothing.
 */
package com.mellelin.DBLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBLibraryFileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBLibraryError errors = new DBLibraryError();

    @Test
    public void savedObjectIsLoadedBackByAnotherInstance() {
        DBLibraryFile file = new DBLibraryFile("scores", app, errors);
        assertFalse(file.exists());
        file.save(DBLibraryTest.list("12", "15"));
        assertTrue(file.exists());
        // A second instance, built without an error list, reads what the first one saved.
        assertEquals(DBLibraryTest.list("12", "15"), new DBLibraryFile("scores", app).load());
        file.clear();
        // After clear, load gives null without recording an error, as the final count shows.
        assertNull(file.load());
        assertEquals(0, errors.getmErrorList().size());
    }

    @Test
    public void missingFileIsAnErrorButCreatedFileLoadsNull() {
        DBLibraryFile file = new DBLibraryFile("missing", app, errors);
        assertNull(file.load());
        assertTrue(errors.getLastError().getMessage().startsWith("File not found"));
        // create makes an empty file: it exists, and loading it gives null without a second error.
        file.create();
        assertTrue(file.exists());
        assertNull(file.load());
        assertEquals(1, errors.getmErrorList().size());
    }

    @Test
    public void nullAndUnserializableObjectsAreRefused() {
        DBLibraryFile file = new DBLibraryFile("refused", app, errors);
        file.save(null);
        assertEquals("MISSING_RESOURCE", errors.getLastError().getReason());
        file.save(new Object());
        assertEquals("UNEXPECTED_PARAMETER", errors.getLastError().getReason());
        // Neither refused save creates the file.
        assertFalse(file.exists());
    }
}
