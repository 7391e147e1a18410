/*
 * Loads contacts, favorites and the call log from the Android contacts and call-log providers into
 * in-memory item lists, then filters those lists into matrix cursors for the list screens.
 * setQueryStrings must run first, because it fixes the name column and the projections that every
 * load reads by position. getContactsOrganizationAndWork fixes the contact-ID range that
 * GetOrgAndTitle, LoadGroupItems and IsInGroup index by. getContactsNumbersParameters builds the
 * number map that LoadHistoryList looks callers up in. Each item gets its search keys once, at
 * load time, so ReloadListItems only compares keys against the typed mask on each keystroke.
 */
package ru.lanlaren.acontact;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;

/**
 * Contact accessor for Sdk 5 and later: the ContactsContract and CallLog providers. Each list is
 * built aside and then assigned, so a reader on the UI thread never sees half a list.
 */
final class ContactAccessorSdk5 extends ContactAccessor {
    private static final String TAG = "aContact+++ ContactAccessorSdk5";

    /**
     * Starts with empty lists, so ReloadListItems and the incremental history load can read them
     * before the first load; LoadHistoryList calls isEmpty on the current history without a null
     * check.
     */
    public ContactAccessorSdk5() {
        alContacts = new ArrayList<BaseListItemClass>();
        alFavorites = new ArrayList<BaseListItemClass>();
        alHistory = new ArrayList<BaseListItemClass>();
        alListSections = new ArrayList<CallogDateSectionsInfo>();
    }

    @Override
    public void setQueryStrings() {
        // With last-name-first on, the alternative display name is both shown and sorted by, since
        // PEOPLE_SORT below is built from the same field.
        CONTACT_DISPLAY_NAME_FIELD = aContactActivity.bLastNameFirst ? Contacts.DISPLAY_NAME_ALTERNATIVE
                : Contacts.DISPLAY_NAME;
        // LoadPhonesList reads these columns by the numbered positions, so adding or reordering a
        // column means changing the indexes there too.
        PEOPLE_PHONE_PROJECTION = new String[] {
                Phone.CONTACT_ID,               // 0
                CONTACT_DISPLAY_NAME_FIELD,     // 1
                Phone.PHOTO_ID,                 // 2
                Phone.NUMBER,                   // 3
                Phone.TYPE,                     // 4
                Phone.LABEL,                    // 5
                Phone.TIMES_CONTACTED,          // 6
                RawContacts.ACCOUNT_NAME,       // 7
                RawContacts.ACCOUNT_TYPE,       // 8
        };
        // COLLATE LOCALIZED orders names by the device locale's collation rather than by raw
        // character codes, and the ABC sections of ReloadListItems follow this order.
        PEOPLE_SORT = CONTACT_DISPLAY_NAME_FIELD + " COLLATE LOCALIZED ASC";
        // LoadHistoryList reads these by position; column 5 is parsed there as a numeric SIM id.
        CALL_LOG_PROJECTION = new String[] {
                Calls._ID,                      // 0
                Calls.NUMBER,                   // 1
                Calls.DATE,                     // 2
                Calls.DURATION,                 // 3
                Calls.TYPE,                     // 4
                Calls.PHONE_ACCOUNT_ID,         // 5
        };
        // The row layout that MakeMatchedRow fills element by element; ReloadListItems then sets
        // entries 15 and 16 itself.
        MATRIX_PROJECTION = CalllogDetails.CALLLOG_DETAILS_MATRIX_PROJECTION;
        // The setting is copied into a field so that the static SimSlot reads the value that was
        // current when the query strings were set.
        bUseNamesSIMInHistoryValue = aContactActivity.bUseNamesSIMInHistory;
    }

    /**
     * OrgAndTitleArray[id - iMinContactID] is "company, title" of the contact, either part alone
     * when the other is empty, "" when it has none.
     */
    @Override
    public void getContactsOrganizationAndWork() {
        long iMin = 0;
        long iMax = 0;
        // Only the IDs are fetched, in ascending order, so the first and last rows give the
        // smallest and largest ID. When the table is empty both stay 0 and the array below has a
        // single slot.
        Cursor cur = myContentResolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID },
                null, null, Contacts._ID + " ASC");
        if (cur.moveToFirst()) {
            iMin = cur.getLong(0);
            cur.moveToLast();
            iMax = cur.getLong(0);
        }
        cur.close();
        // There is one slot per ID in the range, not one per contact: if only IDs 100 and 104
        // exist, the array has 104 - 100 + 1 = 5 slots.
        String[] orgAndTitle = new String[(int) (iMax - iMin + 1)];
        // Every slot starts as "", so contacts without an organisation read "", and the emptiness
        // check below can tell free slots from filled ones.
        Arrays.fill(orgAndTitle, "");
        cur = myContentResolver.query(Data.CONTENT_URI, new String[] { Organization.CONTACT_ID,
                Organization.COMPANY, Organization.TITLE }, Data.MIMETYPE + " = ?",
                new String[] { Organization.CONTENT_ITEM_TYPE }, null);
        while (cur.moveToNext()) {
            int idx = (int) (cur.getLong(0) - iMin);
            // The bounds check drops rows whose contact lies outside the range read above. Only
            // the first non-empty organisation of a contact is kept, because a filled slot is no
            // longer empty. A row with both parts empty leaves "", so a later row can still fill
            // the slot.
            if (idx >= 0 && idx < orgAndTitle.length && orgAndTitle[idx].length() == 0) {
                orgAndTitle[idx] = JoinNotEmpty(cur.getString(1), cur.getString(2));
            }
        }
        cur.close();
        // The range and the array are assigned only after the array is complete.
        iMinContactID = iMin;
        iMaxContactID = iMax;
        OrgAndTitleArray = orgAndTitle;
    }

    /**
     * Null counts as empty. For example, ("Shop", "Clerk") gives "Shop, Clerk", ("Shop", null)
     * gives "Shop" and (null, "Clerk") gives "Clerk".
     */
    private static String JoinNotEmpty(String s1, String s2) {
        s1 = (s1 == null) ? "" : s1;
        s2 = (s2 == null) ? "" : s2;
        if (s1.length() == 0) {
            return s2;
        }
        return (s2.length() == 0) ? s1 : s1 + ", " + s2;
    }

    private static String GetOrgAndTitle(long iContactID) {
        // The array is read once into a local, so a reload that assigns a new array between the
        // bounds check and the read cannot swap it. Before the first build, or for an ID outside
        // the range such as the -1 of an unknown caller, the result is "".
        String[] orgAndTitle = OrgAndTitleArray;
        int idx = (int) (iContactID - iMinContactID);
        return (orgAndTitle != null && idx >= 0 && idx < orgAndTitle.length) ? orgAndTitle[idx] : "";
    }

    /**
     * The caller-ID lookup of the history: every phone number keyed by its last
     * iCallerIDDigitsNumber digits.
     */
    @Override
    public void getContactsNumbersParameters() {
        HashMap<String, ContactsNumbersInfo> map = new HashMap<String, ContactsNumbersInfo>();
        Cursor cur = myContentResolver.query(Phone.CONTENT_URI, new String[] { Phone.CONTACT_ID,
                Phone.PHOTO_ID, CONTACT_DISPLAY_NAME_FIELD, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
                null, null, null);
        while (cur.moveToNext()) {
            // A number with no digits gives an empty key and is left out, so it never matches a
            // call.
            String sKey = CallerIDKey(cur.getString(3));
            if (sKey.length() > 0) {
                // When two numbers share a key, the later row overwrites the earlier one, so the
                // caller ID names whichever contact the provider listed last.
                map.put(sKey, new ContactsNumbersInfo(cur.getInt(0), cur.getInt(1), cur.getString(2),
                        cur.getString(3), cur.getString(4), cur.getString(5)));
            }
        }
        cur.close();
        mapContactsNumbers = map;
    }

    /**
     * Keeps only the digits of a number, then only its last iCallerIDDigitsNumber digits, so
     * numbers that differ in prefix or separators map to one key. With 7 digits, "+7 (912)
     * 345-67-89" gives 79123456789 and then "3456789", and "8 912 345 67 89" gives the same key.
     */
    private static String CallerIDKey(String sNumber) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; sNumber != null && i < sNumber.length(); i++) {
            if (Character.isDigit(sNumber.charAt(i))) {
                digits.append(sNumber.charAt(i));
            }
        }
        int nDigits = aContactActivity.iCallerIDDigitsNumber;
        return digits.length() > nDigits ? digits.substring(digits.length() - nDigits) : digits.toString();
    }

    /** Search keys of a name or organisation, as the chosen search type matches them. */
    private static String NameKey(String s) {
        // A matchSearchType of 0 picks SmartStringToKey, and any other value picks StringToKey.
        // MakeMatchedRow must use the finder that fits these keys, SmartFindMatch or FindMatch.
        return (aContactActivity.matchSearchType == 0) ? SmartStringToKey(s) : StringToKey(s);
    }

    /**
     * NumberKey and NumberMatch both use this test; they must agree on which characters count, or
     * the match positions that NumberMatch maps back would shift.
     */
    static boolean IsDialable(char ch) {
        return Character.isDigit(ch) || "+*#".indexOf(ch) >= 0;
    }

    /** The dialable characters of a number, digits, '+', '*' and '#', without its separators. */
    private static String NumberKey(String sNumber) {
        // For example, "+7 (912) 345" gives "+7912345".
        StringBuilder key = new StringBuilder();
        for (int i = 0; sNumber != null && i < sNumber.length(); i++) {
            if (IsDialable(sNumber.charAt(i))) {
                key.append(sNumber.charAt(i));
            }
        }
        return key.toString();
    }

    /** The index in the written number of the first character that the mask matches, or -1. */
    private static int NumberMatch(String sNumber, String sKey, String strMask) {
        // FindMatch gives a position in the key. The loop maps it back to the written number by
        // counting dialable characters and passing over separators. For "+7 (912) 345", whose key
        // is "+7912345", a match at key index 2 (the '9') maps to index 4 of the written number. A
        // -1 from FindMatch skips the loop.
        int iMatch = FindMatch(sKey, strMask, true);
        for (int i = 0; iMatch >= 0 && i < sNumber.length(); i++) {
            if (IsDialable(sNumber.charAt(i))) {
                if (iMatch == 0) {
                    return i;
                }
                iMatch--;
            }
        }
        return -1;
    }

    /**
     * Keys are computed once per item; ReloadListItems uses them on every keystroke instead of
     * recomputing them. This must run after Name, OrgAndTitle and PhoneNumber are set.
     */
    private static void SetSearchKeys(BaseListItemClass item) {
        item.KeysName = NameKey(item.Name);
        item.KeysOrgAndTitle = NameKey(item.OrgAndTitle);
        item.KeysPhoneNumber = NumberKey(item.PhoneNumber);
    }

    /**
     * One item per contact from the phone rows of the selection, in the given order, with the
     * first number as the item's and all numbers in AllPhoneNumbersKeys/Types/Labels. Rows whose
     * account the settings hide are left out; accountsMet, when given, gets every account seen.
     */
    private ArrayList<BaseListItemClass> LoadPhonesList(String selection, String[] selectionArgs,
            String sortOrder, TreeSet<String> accountsMet) {
        // Items are keyed by contact ID, so the later phone rows of a contact join its first item.
        // The linked map keeps the cursor's sort order in the result.
        LinkedHashMap<Long, BaseListItemClass> items = new LinkedHashMap<Long, BaseListItemClass>();
        Cursor cur = myContentResolver.query(Phone.CONTENT_URI, PEOPLE_PHONE_PROJECTION, selection,
                selectionArgs, sortOrder);
        while (cur.moveToNext()) {
            String sAccountType = cur.getString(8);
            // Accounts are noted before the visibility check, so the debug list also names
            // accounts the settings hide.
            if (accountsMet != null) {
                accountsMet.add(sAccountType + " / " + cur.getString(7));
            }
            if (!IsAccountShown(sAccountType)) {
                continue;
            }
            long iContactID = cur.getLong(0);
            // The type is read as text to fit PhoneType; a null type stays null rather than
            // becoming a number.
            String sType = cur.isNull(4) ? null : cur.getString(4);
            String sLabel = cur.getString(5);
            BaseListItemClass item = items.get(iContactID);
            if (item == null) {
                item = new BaseListItemClass();
                item.ContactID = iContactID;
                item.ItemID = String.valueOf(iContactID);
                item.Name = cur.getString(1);
                // A photo ID of 0 or less is stored as null, meaning no photo.
                item.PhotoID = (cur.getLong(2) > 0) ? cur.getString(2) : null;
                item.PhoneNumber = cur.getString(3);
                item.PhoneType = sType;
                item.PhoneLabel = sLabel;
                item.iTimesContacted = cur.getInt(6);
                item.account_name = cur.getString(7);
                item.account_type = sAccountType;
                item.OrgAndTitle = GetOrgAndTitle(iContactID);
                // The first letter, upper-cased, is the contacts view's section; an empty name
                // falls into the ' ' section.
                item.ABCGroup = TextUtils.isEmpty(item.Name) ? ' ' : Character.toUpperCase(item.Name.charAt(0));
                SetSearchKeys(item);
                items.put(iContactID, item);
            }
            // Each number, the item's first one included, is appended with a '|' after it. The
            // three fields gain one entry per row in step, so MakeMatchedRow can take a number's
            // type and label by the same index, with "" standing for a null type or label.
            item.AllPhoneNumbersKeys += cur.getString(3) + "|";
            item.AllPhoneNumbersTypes += (sType == null ? "" : sType) + "|";
            item.AllPhoneNumbersLabels += (sLabel == null ? "" : sLabel) + "|";
        }
        cur.close();
        return new ArrayList<BaseListItemClass>(items.values());
    }

    private static boolean IsAccountShown(String sAccountType) {
        // Case is ignored, and the checks run in order: a type containing "sim" counts as SIM even
        // if it also contains "phone". A null or empty type counts as a phone account, and a type
        // starting with com.google uses the Google setting. Every other type uses the setting for
        // other accounts.
        String sType = (sAccountType == null) ? "" : sAccountType.toLowerCase();
        if (sType.contains("sim")) {
            return aContactActivity.bAccountsShowSIM;
        }
        if (sType.length() == 0 || sType.contains("phone") || sType.contains("local")) {
            return aContactActivity.bAccountsShowPhone;
        }
        if (sType.startsWith("com.google")) {
            return aContactActivity.bAccountsShowGoogle;
        }
        return aContactActivity.bAccountsShowOther;
    }

    @Override
    public void LoadContactsList() {
        // The account set exists only when the debug file is wanted; otherwise null tells
        // LoadPhonesList to skip that bookkeeping.
        TreeSet<String> accountsMet = aContactActivity.bAccountsSaveDebugFile ? new TreeSet<String>() : null;
        alContacts = LoadPhonesList(null, null, PEOPLE_SORT, accountsMet);
        if (accountsMet != null) {
            try {
                // The file holds the sorted accounts, one "type / name" per line, and replaces any
                // earlier file of that name. A write failure is only logged, because the contacts
                // list is already assigned.
                FileWriter writer = new FileWriter(new File(Preferences.getBackupDir(),
                        "ru.lanlaren.acontact_accounts.txt"));
                for (String sAccount : accountsMet) {
                    writer.write(sAccount + "\n");
                }
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "LoadContactsList - accounts file", e);
            }
        }
        // The saved group is restored by onCreate without loading its members.
        LoadGroupItems();
    }

    /** Mode 0: the starred contacts by name; mode 1: the contacted ones, most contacted first. */
    @Override
    public void LoadFavoritesList() {
        // A mode of 1 lists contacts that were contacted at least once, ties broken by name. Any
        // other mode lists the starred contacts.
        if (aContactActivity.iCurrentFavoritesMode == 1) {
            alFavorites = LoadPhonesList(Phone.TIMES_CONTACTED + " > ?", new String[] { "0" },
                    Phone.TIMES_CONTACTED + " DESC, " + PEOPLE_SORT, null);
        } else {
            alFavorites = LoadPhonesList(Phone.STARRED + " = ?", new String[] { "1" }, PEOPLE_SORT, null);
        }
    }

    @Override
    public void LoadHistoryList() {
        // A full reload that discards the current history.
        LoadHistoryList(false);
    }

    /**
     * Every call, newest first, with its contact found by the caller-ID lookup. With bModeAddNew
     * only the calls newer than the newest loaded one are read and put in front; when there are
     * none, the whole history is read again.
     */
    @Override
    public void LoadHistoryList(boolean bModeAddNew) {
        // The current list is read once. It is kept only for an incremental load, where its first
        // item is the newest call because the list is sorted newest first.
        ArrayList<BaseListItemClass> alOld = alHistory;
        String selection = null;
        String[] selectionArgs = null;
        if (bModeAddNew && !alOld.isEmpty()) {
            selection = Calls.DATE + " > ?";
            // CallDate holds the provider's DATE as text, so the query compares against that same
            // millisecond value.
            selectionArgs = new String[] { alOld.get(0).CallDate };
        } else {
            alOld = new ArrayList<BaseListItemClass>();
        }
        // The map is taken as a local, so the whole pass uses one map even if a reload replaces it
        // meanwhile.
        HashMap<String, ContactsNumbersInfo> map = mapContactsNumbers;
        ArrayList<BaseListItemClass> alNew = new ArrayList<BaseListItemClass>();
        Cursor cur = myContentResolver.query(Calls.CONTENT_URI, CALL_LOG_PROJECTION, selection,
                selectionArgs, Calls.DATE + " DESC");
        if (selection != null && cur.getCount() == 0) {
            // No newer call: the change was a deletion or an older call, so read them all.
            cur.close();
            // The recursion goes at most one level deep: with bModeAddNew false the selection
            // stays null, so this branch cannot be taken again.
            LoadHistoryList(false);
            return;
        }
        while (cur.moveToNext()) {
            BaseListItemClass item = new BaseListItemClass();
            item.ItemID = cur.getString(0);
            // A null number becomes "", so the equals checks below have a string to compare.
            item.PhoneNumber = (cur.getString(1) == null) ? "" : cur.getString(1);
            item.CallDate = cur.getString(2);
            item.CallDuration = cur.getString(3);
            item.CallType = cur.getString(4);
            item.iCallType = cur.getInt(4);
            // The day start is the key for grouping and for sections. Calls at 09:00 and at 23:59
            // on one day get the same value.
            item.CalllogDateAligned = DayStart(cur.getLong(2));
            // PHONE_ACCOUNT_ID is text. A missing or non-numeric id throws NumberFormatException
            // from Long.parseLong and is counted as SIM 0.
            try {
                item.iSIMID = Long.parseLong(cur.getString(5));
            } catch (NumberFormatException e) {
                item.iSIMID = 0;
            }
            ContactsNumbersInfo info = null;
            // Unknown and private callers are never looked up, so they stay without a contact even
            // if their text would give a key that matches.
            if (!item.PhoneNumber.equals(aContactActivity.UNKNOWN_NUMBER)
                    && !item.PhoneNumber.equals(aContactActivity.PRIVATE_NUMBER)) {
                info = map.get(CallerIDKey(item.PhoneNumber));
            }
            if (info != null) {
                item.Name = info.CONTACT_DISPLAY_NAME;
                item.ContactID = info.CONTACT_ID;
                item.PhotoID = (info.PHOTO_ID > 0) ? String.valueOf(info.PHOTO_ID) : null;
                item.PhoneType = info.CONTACT_PHONE_TYPE;
                item.PhoneLabel = info.CONTACT_PHONE_LABEL;
                item.OrgAndTitle = GetOrgAndTitle(info.CONTACT_ID);
            } else {
                // A ContactID of -1 marks a call with no known contact. IsInGroup and
                // GetOrgAndTitle find nothing for it, and MakeContactPhoneNumberList skips its
                // query.
                item.Name = "";
                item.ContactID = -1;
                item.OrgAndTitle = "";
            }
            SetSearchKeys(item);
            alNew.add(item);
        }
        cur.close();
        // New calls go in front of the kept ones, which keeps the list newest first.
        alNew.addAll(alOld);
        long iMin = 0;
        long iMax = 0;
        // These are the smallest and largest SIM ids over all calls, old and new, for SimSlot to
        // read. An empty list leaves both at 0.
        for (int i = 0; i < alNew.size(); i++) {
            long iSIMID = alNew.get(i).iSIMID;
            iMin = (i == 0 || iSIMID < iMin) ? iSIMID : iMin;
            iMax = (i == 0 || iSIMID > iMax) ? iSIMID : iMax;
        }
        iMinSimID = iMin;
        iMaxSimID = iMax;
        // Grouping is redone over the whole merged list, because new calls in front shift every
        // index and can join a group that an older call of the same day started.
        GroupCalllogItems(alNew, aContactActivity.iCurrentHistroryMode);
        // The list is assigned only after grouping, so ReloadListItems never reads ungrouped rows.
        alHistory = alNew;
    }

    /** The local midnight of the day of a call. */
    private static long DayStart(long date) {
        // Calendar.getInstance uses the default time zone, so the day boundary is local midnight
        // in the zone that is current when the list is loaded.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Mode 0: every call is its own row. Mode 1: the calls of one number on one day collapse into
     * the newest, which counts them; the others are skipped. A group shares the index of its top
     * row as iGroupItem, and iGroupStart..iGroupEnd is the range that holds it.
     */
    @Override
    public void GroupCalllogItems(ArrayList<BaseListItemClass> alList, int iGroupMode) {
        // Maps "number|day" to the index of the group's first row. Because the list is sorted
        // newest first, the first row is also the newest call.
        HashMap<String, Integer> groupTops = new HashMap<String, Integer>();
        for (int i = 0; i < alList.size(); i++) {
            BaseListItemClass item = alList.get(i);
            String sKey = item.PhoneNumber + "|" + item.CalllogDateAligned;
            // In mode 0 the lookup is skipped, so every row starts its own group.
            Integer iTop = (iGroupMode == 1) ? groupTops.get(sKey) : null;
            if (iTop == null) {
                groupTops.put(sKey, i);
                item.bSkip = false;
                item.numRepeatsGroup = 1;
                item.iGroupItem = i;
                item.iGroupStart = i;
            } else {
                // Example: three calls from one number on one day at indexes 2, 5 and 7. Row 2
                // ends with numRepeatsGroup 3, and rows 5 and 7 get 0 and bSkip. All three get
                // iGroupItem 2 and iGroupStart 2.
                alList.get(iTop).numRepeatsGroup++;
                item.bSkip = true;
                item.numRepeatsGroup = 0;
                item.iGroupItem = iTop;
                item.iGroupStart = iTop;
            }
            // The top row's iGroupEnd follows the last member seen so far. After the pass it is
            // the index of the group's last row, 7 in the example above.
            alList.get(item.iGroupItem).iGroupEnd = i;
        }
        // In the first pass members only set their top row's iGroupEnd, so this pass copies the
        // final end to each member: rows 2, 5 and 7 all get 7.
        for (BaseListItemClass item : alList) {
            item.iGroupEnd = alList.get(item.iGroupItem).iGroupEnd;
        }
    }

    /** Entry 0 is left for the caller; then "Title (members)" of each visible group. */
    @Override
    public String[] LoadGroupsList() {
        ArrayList<String> groups = new ArrayList<String>();
        groups.add("");
        // Only groups that are visible and not deleted are listed. The summary URI supplies
        // SUMMARY_COUNT, the member count shown in brackets.
        Cursor cur = myContentResolver.query(Groups.CONTENT_SUMMARY_URI, new String[] { Groups.TITLE,
                Groups.SUMMARY_COUNT }, Groups.GROUP_VISIBLE + " = ? AND " + Groups.DELETED + " = ?",
                new String[] { "1", "0" }, null);
        while (cur.moveToNext()) {
            groups.add(cur.getString(0) + " (" + cur.getInt(1) + ")");
        }
        cur.close();
        return groups.toArray(new String[groups.size()]);
    }

    /** Marks the members of the group titled sCurrentContactsGroup; no title means no filter. */
    @Override
    public void LoadGroupItems() {
        // Members are indexed by the contact-ID range of getContactsOrganizationAndWork; a member
        // whose ID lies outside that range stays unmarked.
        String sGroup = aContactActivity.sCurrentContactsGroup;
        if (TextUtils.isEmpty(sGroup)) {
            ContactGroupArray = null;
            return;
        }
        boolean[] members = new boolean[(int) (iMaxContactID - iMinContactID + 1)];
        // Several groups can share a title, and the members of all of them are marked.
        Cursor grpCur = myContentResolver.query(Groups.CONTENT_URI, new String[] { Groups._ID },
                Groups.TITLE + " = ? AND " + Groups.DELETED + " = ?", new String[] { sGroup, "0" }, null);
        while (grpCur.moveToNext()) {
            Cursor cur = myContentResolver.query(Data.CONTENT_URI,
                    new String[] { GroupMembership.CONTACT_ID },
                    Data.MIMETYPE + " = ? AND " + GroupMembership.GROUP_ROW_ID + " = ?",
                    new String[] { GroupMembership.CONTENT_ITEM_TYPE, grpCur.getString(0) }, null);
            while (cur.moveToNext()) {
                int idx = (int) (cur.getLong(0) - iMinContactID);
                if (idx >= 0 && idx < members.length) {
                    members[idx] = true;
                }
            }
            cur.close();
        }
        grpCur.close();
        // A null array, set above when no group is chosen, makes ReloadListItems show every
        // contact.
        ContactGroupArray = members;
    }

    /**
     * An ID outside the range, -1 included, counts as not in the group.
     */
    private static boolean IsInGroup(boolean[] members, long iContactID) {
        int idx = (int) (iContactID - iMinContactID);
        return idx >= 0 && idx < members.length && members[idx];
    }

    /** The SIM slot of a call as CalllogDetails.MakeCalllogListCursor computes it. */
    private static String SimSlot(BaseListItemClass item) {
        // When the history holds only one SIM id, every call gets "0".
        if (iMinSimID == iMaxSimID) {
            return "0";
        }
        if (bUseNamesSIMInHistoryValue) {
            // With SIM names on, a call's slot is numbered from 1 by its offset from the lowest
            // id, but only when the ids span at most 6. For example, ids 3 and 5 give slots 1 and
            // 3.
            return (iMaxSimID - iMinSimID <= 6) ? String.valueOf(item.iSIMID - iMinSimID + 1) : "0";
        }
        // Otherwise only the lowest id gets "1" and the highest gets "2"; any id between them gets
        // "0".
        return (item.iSIMID == iMinSimID) ? "1" : (item.iSIMID == iMaxSimID) ? "2" : "0";
    }

    /**
     * The row of an item over MATRIX_PROJECTION, or null when neither its name, any of its
     * numbers nor its organisation matches the mask.
     */
    private static String[] MakeMatchedRow(BaseListItemClass item, String strMask) {
        // The two finders report differently. SmartFindMatch returns text that is empty when
        // nothing matches, and FindMatch returns an index that is negative when nothing matches.
        // Either result goes into the row as text.
        boolean bSmart = aContactActivity.matchSearchType == 0;
        String sNameMatch;
        String sOrgMatch;
        boolean bMatched;
        if (bSmart) {
            sNameMatch = SmartFindMatch(item.KeysName, strMask);
            sOrgMatch = SmartFindMatch(item.KeysOrgAndTitle, strMask);
            bMatched = sNameMatch.length() > 0 || sOrgMatch.length() > 0;
        } else {
            int iNameMatch = FindMatch(item.KeysName, strMask, false);
            int iOrgMatch = FindMatch(item.KeysOrgAndTitle, strMask, false);
            sNameMatch = String.valueOf(iNameMatch);
            sOrgMatch = String.valueOf(iOrgMatch);
            bMatched = iNameMatch >= 0 || iOrgMatch >= 0;
        }
        String sNumber = item.PhoneNumber;
        String sType = item.PhoneType;
        String sLabel = item.PhoneLabel;
        // The item's own number is tried first, against its stored key.
        int iNumberMatch = NumberMatch(sNumber, item.KeysPhoneNumber, strMask);
        if (iNumberMatch < 0 && strMask.length() > 0) {
            // Another number of the contact that matches becomes the row's number. Entry 1 is the
            // item's own number, tried above.
            String[] numbers = item.AllPhoneNumbersKeys.split("\\|", -1);
            String[] types = item.AllPhoneNumbersTypes.split("\\|", -1);
            String[] labels = item.AllPhoneNumbersLabels.split("\\|", -1);
            // The loop stops before the last entry, the empty text after the trailing '|' that
            // LoadPhonesList always appends.
            for (int i = 2; i < numbers.length - 1; i++) {
                // The other numbers have no stored key, so their keys are computed here on each
                // call.
                int iMatch = NumberMatch(numbers[i], NumberKey(numbers[i]), strMask);
                if (iMatch >= 0) {
                    iNumberMatch = iMatch;
                    sNumber = numbers[i];
                    // Empty entries were stored for a null type or label, and they turn back into
                    // null here.
                    sType = (types[i].length() == 0) ? null : types[i];
                    sLabel = (labels[i].length() == 0) ? null : labels[i];
                    break;
                }
            }
        }
        // An empty mask keeps every item; a non-empty one needs a match in the name, the
        // organisation or a number.
        if (strMask.length() > 0 && !bMatched && iNumberMatch < 0) {
            return null;
        }
        // The element order must follow MATRIX_PROJECTION. Entry 15 is left null and entry 16 is
        // "0" for ReloadListItems to fill.
        return new String[] { item.ItemID, item.Name, sNumber, sType, sLabel, item.PhotoID,
                String.valueOf(item.ContactID), item.OrgAndTitle,
                item.CallType, item.CallDate, item.CallDuration, sNameMatch,
                String.valueOf(iNumberMatch), sOrgMatch, String.valueOf(item.numRepeatsGroup), null,
                "0" };
    }

    /**
     * The rows of favorites (0), history (1) or contacts (2, within the chosen group) that match
     * the typed mask, all rows for an empty mask. alListSections gets a section at each change of
     * the first letter, or of the day in history.
     */
    @Override
    public Cursor ReloadListItems(String strMask, int iCurrentViewMode) {
        // Each call builds a new cursor and a new section list. The sections are assigned only
        // once they are complete.
        MatrixCursor cursor = new MatrixCursor(MATRIX_PROJECTION);
        ArrayList<CallogDateSectionsInfo> sections = new ArrayList<CallogDateSectionsInfo>();
        // Any view mode other than 0 or 1 reads the contacts list.
        ArrayList<BaseListItemClass> alList = (iCurrentViewMode == 0) ? alFavorites
                : (iCurrentViewMode == 1) ? alHistory : alContacts;
        // The group filter applies only to the contacts view.
        boolean[] members = (iCurrentViewMode == 2) ? ContactGroupArray : null;
        String sPrevSection = null;
        for (int i = 0; i < alList.size(); i++) {
            BaseListItemClass item = alList.get(i);
            // Collapsed history rows are hidden; their count is shown by the group's top row.
            if ((iCurrentViewMode == 1 && item.bSkip) || (members != null && !IsInGroup(members, item.ContactID))) {
                continue;
            }
            String[] row = MakeMatchedRow(item, strMask);
            if (row == null) {
                continue;
            }
            // Entry 15 is the item's index in the source list, not in the cursor. Skipped and
            // unmatched items make the two differ, so the item at list index 7 may become cursor
            // row 3.
            row[15] = String.valueOf(i);
            String sSection;
            if (iCurrentViewMode == 1) {
                row[16] = SimSlot(item);
                // History sections split by day, formatted as day, short month and weekday in the
                // current locale.
                sSection = DateFormat.format("dd MMM, E", item.CalllogDateAligned).toString();
            } else {
                sSection = String.valueOf(item.ABCGroup);
            }
            // A section starts wherever its text differs from the previous kept row, and it points
            // at the cursor row about to be added. A sorted list gives one run per letter or day.
            if (!sSection.equals(sPrevSection)) {
                sections.add(new CallogDateSectionsInfo(sSection, cursor.getCount()));
                sPrevSection = sSection;
            }
            cursor.addRow(row);
        }
        alListSections = sections;
        return cursor;
    }

    /** For a contact each of its numbers as "number\nType label"; else the given number alone. */
    @Override
    public String[] MakeContactPhoneNumberList(String aContactID, String aContactPhoneNumbers, Context context) {
        ArrayList<String> numbers = new ArrayList<String>();
        // A negative ID, which the history uses for a caller with no contact, skips the query.
        if (Long.valueOf(aContactID) >= 0) {
            Cursor cur = myContentResolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER,
                    Phone.TYPE, Phone.LABEL }, Phone.CONTACT_ID + " = ?", new String[] { aContactID },
                    null);
            while (cur.moveToNext()) {
                // Phone.getTypeLabel turns the type code into its localised name, or returns the
                // custom label for a custom type.
                numbers.add(cur.getString(0) + "\n"
                        + Phone.getTypeLabel(context.getResources(), cur.getInt(1), cur.getString(2)));
            }
            cur.close();
        }
        // A contact with no number rows also falls back to the given text.
        if (numbers.isEmpty()) {
            numbers.add(aContactPhoneNumbers);
        }
        return numbers.toArray(new String[numbers.size()]);
    }
}
