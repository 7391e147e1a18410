/*
 * Checks ContactAccessor's static key and match functions and the list queries built on them,
 * using the contacts and call log seen after start(). Each test starts the app before calling the
 * static functions. The key functions read aContactActivity.matchSearchType, so tests set it
 * before calling them. The list queries use the accessor of the activity that start() created.
 */
package ru.lanlaren.acontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The key, match, grouping and filter rules that the lists rest on, with the app's own alphabet. */
public class ContactAccessorTest extends AppTestBase {

    @Test
    public void smartKeysSplitWordsAtSeparatorsCapitalsAndDigits() {
        start();
        // The part before '|' lists each word as start,end offsets, and the part after spells the
        // name in keypad digits: 'John' is 0,4 and 'Smith' is 5,10, spelled 5646 and 76484 with
        // the space kept.
        assertEquals("0,4.5,10.|5646 76484", ContactAccessor.SmartStringToKey("John Smith"));
        // A capital inside a word starts a new word: 'Mc' is 0,2 and 'Kay' is 2,5.
        assertEquals("0,2.2,5.|62529", ContactAccessor.SmartStringToKey("McKay"));
        // Every digit counts as a word of its own.
        assertEquals("0,1.1,2.|12", ContactAccessor.SmartStringToKey("12"));
        // Dashes become spaces in the digits but start no words.
        assertEquals("0,3.|222  ", ContactAccessor.SmartStringToKey("abc--"));
    }

    @Test
    public void smartMatchSpreadsThePatternOverWordStarts() {
        start();
        String ivan = ContactAccessor.SmartStringToKey("Ivan Petrov");
        // The result lists the matched pieces as start,length pairs: '4' takes the 'I' at 0 and
        // '738' takes the 'Pet' at 5.
        assertEquals("0,1.5,3.", ContactAccessor.SmartFindMatch(ivan, "4738"));
        assertEquals("0,4.", ContactAccessor.SmartFindMatch(ivan, "4826"));
        // An empty string means no match, both for a pattern that does not begin at a word start
        // and for an empty pattern.
        assertEquals("", ContactAccessor.SmartFindMatch(ivan, "826"));
        assertEquals("", ContactAccessor.SmartFindMatch(ivan, ""));
    }

    @Test
    public void wordStartAndAnywhereSearchTypesMatchDifferently() {
        start();
        // Search type 1 keeps the space between words and matches only at word starts, so '738' is
        // found at offset 5 but '826' inside 'Ivan' is not.
        aContactActivity.matchSearchType = 1;
        assertEquals("4826 738768", ContactAccessor.StringToKey("Ivan Petrov"));
        assertEquals(5, ContactAccessor.FindMatch("4826 738768", "738", false));
        assertEquals(-1, ContactAccessor.FindMatch("4826 738768", "826", false));
        // Search type 2 joins the words with 0 and matches anywhere; an empty pattern still gives
        // -1 when the last argument is true.
        aContactActivity.matchSearchType = 2;
        assertEquals("48260738768", ContactAccessor.StringToKey("Ivan Petrov"));
        assertEquals(1, ContactAccessor.FindMatch("48260738768", "826", false));
        assertEquals(-1, ContactAccessor.FindMatch("48260738768", "", true));
    }

    @Test
    public void searchTypeFromTheSettingsFiltersTheList() {
        // Search type 2 from the settings lets 8, 2, 6 match inside 'Ivan' and 'Ivanov'.
        prefs().edit().putString("search_type", "2").commit();
        aContactActivity activity = start();
        for (int id : new int[] { R.id.button8, R.id.button2, R.id.button6 }) {
            click(activity, id);
        }
        assertEquals(java.util.Arrays.asList("Boris Ivanov", "Ivan Petrov"), names(activity));
    }

    @Test
    public void numberMatchKeepsThePlaceInTheShownNumber() {
        start();
        // Mode 2 searches by number, and column 12 holds where the match starts in the shown
        // number: '495' in '8 495 111-22-33' starts at 2.
        Cursor rows = main.get().contactAccessor.ReloadListItems("495", 2);
        assertTrue(rows.moveToFirst());
        assertEquals("Boris Ivanov", rows.getString(1));
        assertEquals(3, rows.getInt(12));
        assertTrue(rows.moveToNext());
        assertEquals("8 495 111-22-33", rows.getString(2));
        assertEquals(2, rows.getInt(12));
        rows.close();
    }

    @Test
    public void historyGroupsTheCallsOfANumberOnADayAndCollapsesTheirIds() {
        start();
        ContactAccessor accessor = main.get().contactAccessor;
        // Grouping mode 1 folds the repeated calls of one number on one day into the first row:
        // that row counts them and the others are marked to skip.
        accessor.GroupCalllogItems(ContactAccessor.alHistory, 1);
        BaseListItemClass top = ContactAccessor.alHistory.get(2);
        assertEquals("+79161234567", top.PhoneNumber);
        assertEquals(2, top.numRepeatsGroup);
        assertTrue(ContactAccessor.alHistory.get(3).bSkip);
        // The collapsed id list is comma-terminated and covers the grouped row and the row folded
        // into it.
        assertEquals(top.ItemID + "," + ContactAccessor.alHistory.get(3).ItemID + ",",
                ContactAccessor.GetCalllogItemsCollapsed(2));

        // Mode 0 undoes the grouping, so the row again collapses to its own id and all eight
        // history rows are listed.
        accessor.GroupCalllogItems(ContactAccessor.alHistory, 0);
        assertEquals(top.ItemID + ",", ContactAccessor.GetCalllogItemsCollapsed(2));
        assertEquals(8, accessor.ReloadListItems("", 1).getCount());
    }

    @Test
    public void accountsSettingsChooseTheContactsAndTheDebugFileListsThem() throws Exception {
        // Hiding the Google account leaves only the other contacts, and the debug flag writes the
        // accounts it saw to the backup folder.
        prefs().edit().putBoolean("accounts_google_show", false).putBoolean("accounts_save_debug_file_info", true).commit();
        aContactActivity activity = start();
        assertEquals(java.util.Arrays.asList("Anna Smirnova", "Maria Kuznetsova"), names(activity));
        String accounts = new String(Files.readAllBytes(new File(Preferences.getBackupDir(),
                "ru.lanlaren.acontact_accounts.txt").toPath()));
        // Each account is written as type / name on its own line, including one with neither.
        assertEquals("com.google / sample\nnull / null\nvnd.sec.contact.sim / sample\n", accounts);
    }
}
