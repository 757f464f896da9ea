/*
 * Joins several simple text banks, so that each call can build a phrase from one string per bank.
 * getText() draws once from every bank in list order and puts the separator between the pieces.
 * getText(index) draws from a single bank. Every draw moves that bank's own cursor, so the two
 * kinds of call share progress through each bank.
 */
package com.mellelin.DBLibrary;

import java.util.ArrayList;
import java.util.List;

public class DigitalLibraryTextBank {
    private List<DigitalLibrarySimpleTextBank> mMultipleTextBank;
    private boolean mShuffle;
    private String mSeparator;

    public DigitalLibraryTextBank(List<DigitalLibrarySimpleTextBank> list, String separator) {
        mMultipleTextBank = list;
        mSeparator = separator;
        // The shuffle flag is taken from the first bank only; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        mShuffle = list.get(0).getShuffle();
    }

    public DigitalLibraryTextBank(List<String> textList1, boolean shuffle) {
        DigitalLibrarySimpleTextBank textBank = new DigitalLibrarySimpleTextBank(textList1, shuffle);
        mMultipleTextBank = new ArrayList<>();
        mMultipleTextBank.add(textBank);
        mShuffle = shuffle;
    }

    public DigitalLibraryTextBank(List<String> textList1, List<String> textList2, boolean shuffle, String separator) {
        DigitalLibrarySimpleTextBank textBank1 = new DigitalLibrarySimpleTextBank(textList1, shuffle);
        DigitalLibrarySimpleTextBank textBank2 = new DigitalLibrarySimpleTextBank(textList2, shuffle);
        mMultipleTextBank = new ArrayList<>();
        mMultipleTextBank.add(textBank1);
        mMultipleTextBank.add(textBank2);
        mShuffle = shuffle;
        mSeparator = separator;
    }

    public DigitalLibraryTextBank(List<String> textList1, List<String> textList2, List<String> textList3, boolean shuffle, String separator) {
        DigitalLibrarySimpleTextBank textBank1 = new DigitalLibrarySimpleTextBank(textList1, shuffle);
        DigitalLibrarySimpleTextBank textBank2 = new DigitalLibrarySimpleTextBank(textList2, shuffle);
        DigitalLibrarySimpleTextBank textBank3 = new DigitalLibrarySimpleTextBank(textList3, shuffle);
        mMultipleTextBank = new ArrayList<>();
        mMultipleTextBank.add(textBank1);
        mMultipleTextBank.add(textBank2);
        mMultipleTextBank.add(textBank3);
        mShuffle = shuffle;
        mSeparator = separator;
    }

    public DigitalLibraryTextBank() {
        mMultipleTextBank = new ArrayList<>();
        mShuffle = false;
        mSeparator = "";
    }

    public String getText(int index) {
        // An index past the end gives an empty string, but a negative index still throws from
        // List.get.
        if (index >= mMultipleTextBank.size())
            return "";
        return mMultipleTextBank.get(index).getText();
    }

    /**
     * Example with shuffle off, banks ["Hello","Hi"] and ["world"], separator " ": the first call
     * gives "Hello world"; the second gives "Hi world", because the one-entry bank wraps each
     * time. No banks gives "".
     */
    public String getText() {
        String text = "";
        for (int i = 0; i < mMultipleTextBank.size(); i ++) {
            text += mMultipleTextBank.get(i).getText();
            if (i != mMultipleTextBank.size() - 1)
                text += mSeparator;
        }
        return text;
    }

    /**
     * Only banks built later by the add methods use this flag; existing banks keep their own.
     */
    public void setShuffle(boolean shuffle) {
        mShuffle = shuffle;
    }

    public void setSeparator(String separator) {
        mSeparator = separator;
    }

    public void addTextList(List<String> list, int index) {
        DigitalLibrarySimpleTextBank textBank = new DigitalLibrarySimpleTextBank(list, mShuffle);
        // Later banks shift one place to the right; an index above the current size throws
        // IndexOutOfBoundsException.
        mMultipleTextBank.add(index, textBank);
    }

    public void addTextList(List<String> list) {
        DigitalLibrarySimpleTextBank textBank = new DigitalLibrarySimpleTextBank(list, mShuffle);
        mMultipleTextBank.add(textBank);
    }

    public void addInTextList(int index_list_of_list, List<String> list) {
        // An out-of-range index is ignored without error.
        if (index_list_of_list < mMultipleTextBank.size()) {
            // The bank is rebuilt rather than extended: the old entries and the new ones go into a
            // fresh bank with its cursor at 0, using the current shuffle flag rather than the old
            // bank's.
            DigitalLibrarySimpleTextBank textBank = new DigitalLibrarySimpleTextBank(mShuffle);
            textBank.add(mMultipleTextBank.get(index_list_of_list).getTextList());
            textBank.add(list);
            // Removing and then inserting at the same index keeps the bank in its position among
            // the others.
            mMultipleTextBank.remove(index_list_of_list);
            mMultipleTextBank.add(index_list_of_list, textBank);
        }
    }
}
