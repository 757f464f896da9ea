/*
 * Serializable pair of a spreadsheet ID and nested string lists.
 */
package com.mellelin.DBLibrary;

import java.io.Serializable;
import java.util.ArrayList;

class PendingModifListBackup implements Serializable
{
    String spreadsheetId;
    ArrayList<ArrayList<String>> pendingModifList;
}
