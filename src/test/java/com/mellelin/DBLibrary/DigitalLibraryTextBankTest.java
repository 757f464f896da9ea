/*
 * Checks how DigitalLibraryTextBank joins one text from each list with its separator and advances
 * every list one step per call, wrapping each list at its own length, and that a shuffled simple
 * bank gives each text once per round.
 */
package com.mellelin.DBLibrary;

import static com.mellelin.DBLibrary.DBLibraryTest.list;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class DigitalLibraryTextBankTest {
    @Test
    public void banksWrapAroundAndJoinWithSeparator() {
        DigitalLibraryTextBank bank = new DigitalLibraryTextBank(list("a", "b"), list("1", "2", "3"), false, "-");
        assertEquals("a-1", bank.getText());
        assertEquals("b-2", bank.getText());
        // The lists wrap independently: after "b-2" the first list is back at "a" while the second
        // reaches "3".
        assertEquals("a-3", bank.getText());
        assertEquals("b-1", bank.getText());
        // An index past the two lists gives the empty string.
        assertEquals("", bank.getText(2));
        DigitalLibraryTextBank single = new DigitalLibraryTextBank(new ArrayList<>(Arrays.asList(
                new DigitalLibrarySimpleTextBank(list("x")), new DigitalLibrarySimpleTextBank(list("y")))), "+");
        assertEquals("x+y", single.getText());
        // getText with an index returns only that list's text.
        assertEquals("x", single.getText(0));
    }

    @Test
    public void shuffledBankGivesEachTextOncePerRound() {
        DigitalLibrarySimpleTextBank bank = new DigitalLibrarySimpleTextBank(list("a", "b", "c"), true);
        for (int round = 0; round < 3; round++) {
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < 3; i++) seen.add(bank.getText());
            assertEquals(new HashSet<>(list("a", "b", "c")), seen);
        }
    }

    @Test
    public void listsAreAddedInsertedAndExtended() {
        DigitalLibraryTextBank bank = new DigitalLibraryTextBank();
        bank.setSeparator(" ");
        bank.addTextList(list("world"));
        bank.addTextList(list("hello"), 0);
        assertEquals("hello world", bank.getText());
        bank.addInTextList(1, list("there"));
        bank.addInTextList(5, list("ignored"));
        // "there" joined list 1 after "world", which had wrapped back to the start, so the next
        // two calls give "world" then "there"; the insert at index 5 is out of range and changes
        // nothing.
        assertEquals("hello world", bank.getText());
        assertEquals("hello there", bank.getText());
    }
}
