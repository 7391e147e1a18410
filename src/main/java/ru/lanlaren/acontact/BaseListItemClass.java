/*
 * Mutable record for one row of the contact, favorites or call-history lists held by
 * ContactAccessor; it has no behavior, and callers fill and read its public fields directly.
 */
package ru.lanlaren.acontact;

public class BaseListItemClass {
    public String Name;
    public String KeysName;
    public long ContactID;
    public String PhotoID;
    public String PhoneNumber;
    public String PhoneType;
    public String PhoneLabel;
    public String KeysPhoneNumber;
    public String CallDate;
    public String CallType;
    public long CalllogDateAligned;
    public String CallDuration;
    public String account_name;
    public String account_type;
    public String OrgAndTitle;
    public String KeysOrgAndTitle;
    public int iCallType;
    /**
     * GetCalllogItemsCollapsed scans history indices iGroupStart through iGroupEnd inclusive,
     * collecting ItemID of entries whose iGroupItem equals the top item's.
     */
    public int iGroupStart;
    public int iGroupEnd;
    public int iGroupItem;
    public int iTimesContacted = 0;
    public boolean bSkip;
    public int numRepeatsGroup;
    public char ABCGroup = 'C';
    public String ItemID;
    public String AllPhoneNumbersKeys = "|";
    public String AllPhoneNumbersTypes = "|";
    public String AllPhoneNumbersLabels = "|";
    public long iSIMID = 0;

    public BaseListItemClass() {

    }

}
