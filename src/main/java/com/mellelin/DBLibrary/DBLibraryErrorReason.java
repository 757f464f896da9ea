/*
 * Categories whose names are stored as each DBLibraryError record's reason.
 */
package com.mellelin.DBLibrary;

public enum DBLibraryErrorReason {
    NO_TYPE,
    UNEXPECTED_PARAMETER,
    INSUFFICIENT_PERMISSION,
    MISSING_RESOURCE
}
