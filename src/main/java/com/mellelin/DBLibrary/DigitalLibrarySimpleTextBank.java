/*
 * Hands out strings from a list one at a time in order, wrapping back to the start after the last
 * one and reshuffling at each wrap when shuffle is on.
 */
package com.mellelin.DBLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DigitalLibrarySimpleTextBank {
    private List<String> mTextBank;
    private boolean mShuffle;
    private int mTextIndex = 0;

    public DigitalLibrarySimpleTextBank(List<String> textBank, boolean shuffle) {
        // The caller's list is kept by reference, so shuffling reorders that same list.
        mTextBank = textBank;
        mShuffle = shuffle;
        if (shuffle) {
            Collections.shuffle(textBank);
        }
    }

    public DigitalLibrarySimpleTextBank(List<String> textBank) {
        this(textBank, false);
    }

    public DigitalLibrarySimpleTextBank(boolean shuffle) {
        mTextBank = new ArrayList<>();
        mShuffle = shuffle;
    }

    public DigitalLibrarySimpleTextBank() {
        this(false);
    }

    public List<String> getTextList() {
        return mTextBank;
    }

    public String getText() {
        // With three texts, the fourth call resets the index to 0; an empty bank makes get(0)
        // throw IndexOutOfBoundsException.
        if (mTextIndex == mTextBank.size()) {
            mTextIndex = 0;
            if (mShuffle)
                Collections.shuffle(mTextBank);
        }
        return mTextBank.get(mTextIndex ++);
    }

    public boolean getShuffle() {
        return mShuffle;
    }

    public void add(List<String> textList) {
        // The whole bank is reshuffled, but the index is not reset, so already-given texts can
        // come up again before the wrap.
        mTextBank.addAll(textList);
        if (mShuffle) {
            Collections.shuffle(mTextBank);
        }
    }


}
