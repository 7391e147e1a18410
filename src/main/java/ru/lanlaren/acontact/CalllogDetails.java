/*
 * Shows one call-history entry or one contact in two lists that the user can switch between. The
 * call list is built from the shared in-memory ContactAccessor.alHistory, and the contact list is
 * built from ContactsContract data queries. onCreate reads the intent extras and fills the header:
 * name, organization, nickname, photo and star. It then starts background tasks whose
 * onPostExecute hands fresh MatrixCursors and section lists to the two adapters on the UI thread.
 * bContactDetailsMode picks the visible list; SetViewScreenMode applies it, and the header tap or
 * a menu item toggles it. Menu items and row taps edit the contact (star, groups, events,
 * deletion) or launch other apps, and edits start a new contact-list load.
 */
package ru.lanlaren.acontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The activity is its own listener for both lists and all buttons. The single onClick dispatches
 * by view id: the header, the star icon, the SMS button in call rows and the sub-action button in
 * contact rows. The adapters attach that same onClick when they create row views.
 */
public class CalllogDetails extends Activity
					   implements	View.OnClickListener, OnScrollListener, OnItemClickListener, OnItemLongClickListener, OnLongClickListener {
	private static final String	TAG = "aContact+++ CalllogDetails";
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult switches on them to decide
	 * whether to reload the contact list or to finish with ACTIVITY_RESULT_CODE_REFRESH.
	 */
	private static final int ACTIVITY_REQUEST_CODE_EDIT_CONTACTS		= 101;
	private static final int ACTIVITY_REQUEST_CODE_NEW_CONTACT			= 102;
	private static final int ACTIVITY_REQUEST_CODE_ADD_TO_CONTACT		= 103;

	/**
	 * Result codes returned to the caller. CALL is set together with the static
	 * aContactActivity.strDialedNumber just before finish(). REFRESH is set after the history or
	 * the contact set may have changed.
	 */
	private static final int ACTIVITY_RESULT_CODE_CALL					= 1;
	private static final int ACTIVITY_RESULT_CODE_REFRESH				= 2;
	
	/**
	 * Menu item ids, which DoContactAction also takes as action ids. onItemClick calls
	 * DoContactAction(MENU_CONTACT_GROUPS) directly for the groups row, so these values must stay
	 * distinct from each other.
	 */
	private static final int MENU_CREATE_NEW_CONTACT					= 1;
	private static final int MENU_ADD_TO_CONTACT						= 2;
	private static final int MENU_DELETE_FROM_CALLLOG					= 3;
	private static final int MENU_CHANGE_CALLLOG_CONTACT				= 4;
	private static final int MENU_EDIT_CONTACT							= 5;
	private static final int MENU_ADD_TO_FAVORITES						= 6;
	private static final int MENU_CONTACT_GROUPS						= 7;
	private static final int MENU_DELETE_CONTACT						= 8;
	private static final int MENU_NEW_EVENT								= 9;
	
	/**
	 * Kept after onCreateOptionsMenu so onPrepareOptionsMenu can change visibility and titles each
	 * time the menu opens, without rebuilding the menu.
	 */
	private MenuItem mMENU_CREATE_NEW_CONTACT;
	private MenuItem mMENU_ADD_TO_CONTACT;
	private MenuItem mMENU_DELETE_FROM_CALLLOG;
	private MenuItem mMENU_CHANGE_CALLLOG_CONTACT;
	private MenuItem mMENU_EDIT_CONTACT;
	private MenuItem mMENU_ADD_TO_FAVORITES;
	private MenuItem mMENU_CONTACT_GROUPS;
	private MenuItem mMENU_DELETE_CONTACT;
	private MenuItem mMENU_NEW_EVENT;
	
	/**
	 * Index into ContactAccessor.alHistory taken from the "calllog_array_idx" extra, or -1 when
	 * the screen was opened for a contact rather than a history entry.
	 */
	private int 	iCalllogDetailsArrayIdx;
	/**
	 * Contact whose data is shown, or -1 when there is none. It comes from the history entry's
	 * ContactID when that is non-negative, otherwise from the "contact_details_id" extra. Almost
	 * every contact action checks that it is >= 0 first.
	 */
	private long	iContactDetailsContactID;
	/**
	 * Cursor row of the tapped history entry within the call list. The cursor builders write it on
	 * the background thread, and SetCalllogDetailsListCursor reads it on the UI thread to scroll
	 * there.
	 */
	private int		iCalllogTopIdxScrollItemOffset;

	private ListView						myCalllogDetailsListView;
    private CalllogDetailsListAdapterClass 	myCalllogDetailsListAdapter;	
	
	private ListView						myContactDetailsListView;
    private ContactDetailsListAdapterClass 	myContactDetailsListAdapter;	

	/**
	 * Section start lists read by the adapters' SectionIndexer methods. The loading tasks replace
	 * each list as a whole in onPostExecute rather than filling it in place.
	 */
	public 	ArrayList<CallogDateSectionsInfo>	alContactItemListSections;	
	public 	ArrayList<CallogDateSectionsInfo>	alCalllogItemListSections;	

	/**
	 * Copies of the SIM id range from ContactAccessor. When both are equal the call rows get SIM
	 * column value 0, so no SIM marker is drawn.
	 */
	public	long									iMinSimID;
	public	long									iMaxSimID;
		
	/**
	 * Snapshot of aContactActivity.bUseNamesSIMInHistory, used by the cursor builders to choose
	 * how the SIM column is numbered.
	 */
	public	boolean									bUseNamesSIMInHistoryValue;

	/**
	 * Number of the shown entry. onCreate replaces it with the unknown or private placeholder text
	 * when the number is empty, unknown or private.
	 */
	String	sDetailsItemPhoneNumber;
    
    ImageView			ivHeaderActionIcon;		

    ImageView			ivHeaderStarredIcon;		

    private boolean		bContactStarred;

    /**
     * True only when the entry has no name and a real number, meaning one that is not empty,
     * unknown or private. It enables the create and add-to-contact menu items and the header's
     * insert-or-edit tap. Without a contact, it also makes history matching use that number.
     */
    private boolean		bNumberCanAdded=false;
	/**
	 * True shows the contact data list and false shows the call list. It starts true only when the
	 * screen is opened for a contact with no history index.
	 */
	private boolean     bContactDetailsMode=false;
	
	/**
	 * Columns of the contact detail rows; the CDMP_ constants below index them. "_id" holds the
	 * row's own position, while "data_id" holds whatever the click handlers need for that kind of
	 * row.
	 */
	public static String[]  CONTACT_DETAILS_MATRIX_PROJECTION =
    	{
    		"_id",						// 0
    		"action",					// 1
    		"label",					// 2
    		"data",						// 3
    		"subaction",				// 4
    		"data_id",					// 5
    	};

	/**
	 * Columns of the call rows. The adapter's index constants must match this order, and the two
	 * cursor builders fill the columns by number.
	 */
	public static String[]  CALLLOG_DETAILS_MATRIX_PROJECTION =
    	{
    		"_id",						// 0
    		"name",						// 1
    		"phone_number",				// 2
    		"phone_type",				// 3
    		"phone_type_label",			// 4
    		"photo_id",					// 5
    		"contact_id",				// 6
    		"org_and_title",			// 7
    		"calllog_type",				// 8
    		"calllog_date",				// 9
    		"calllog_duration",			// 10
    		"name_match",				// 11
    		"number_match",				// 12
    		"orgtitle_match",			// 13
    		"calllog_repeats",			// 14
    		"calllog_array_idx",		// 15
    		"calllog_simid",			// 16
    	};

	/**
	 * Column indices into CONTACT_DETAILS_MATRIX_PROJECTION, matching the numbered comments there.
	 */
	final int	CDMP_ACTION 	= 1;
	final int	CDMP_LABEL 		= 2;
	final int	CDMP_DATA 		= 3;
	final int	CDMP_SUBACTION 	= 4;
	final int	CDMP_DATAID 	= 5;

	/**
	 * Action codes stored in the action and subaction columns. The contact adapter also uses them
	 * as indices into its 12-entry icon array, so the values 0 to 11 must keep that order. 0 means
	 * no button is shown.
	 */
	final int	CDA_NONE 		= 0;
	final int	CDA_CALL 		= 1;
	final int	CDA_SMS 		= 2;
	final int	CDA_EMAIL 		= 3;
	final int	CDA_IM 			= 4;
	final int	CDA_ORGANIZATION = 5;
	final int	CDA_ADDRESS 	= 6;
	final int	CDA_NOTE 		= 7;
	final int	CDA_WEBSITE 	= 8;
	final int	CDA_GROUP	 	= 9;
	final int	CDA_EVENT	 	= 10;
	final int	CDA_DELETE	 	= 11;
    
    
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The theme is applied before setContentView so the inflated layout picks up its styles.
		ThemeUtils.SetTheme(this);	
        setContentView( R.layout.calllog_details );
        
        alContactItemListSections  = new ArrayList<CallogDateSectionsInfo>();
        alCalllogItemListSections  = new ArrayList<CallogDateSectionsInfo>();
        
        // Copies the static settings once, so the background cursor builders read stable values
        // while they run.
        bUseNamesSIMInHistoryValue		= aContactActivity.bUseNamesSIMInHistory;
        
		// Get min-max sim id
        iMinSimID	= ContactAccessor.iMinSimID;
        iMaxSimID	= ContactAccessor.iMaxSimID;
        
        bContactDetailsMode = false;
        
    	// Defaults that leave the header empty when a history entry or contact lacks a name,
    	// organization or photo.
    	sDetailsItemPhoneNumber = "";
        String name = "";
        String organdtitle = "";
        String sphotoid = "";
        
        bNumberCanAdded = false;
        bContactStarred = false;

        View v = findViewById(R.id.cld_contact_header);
        v.setOnClickListener(this);

        Intent i = this.getIntent();
		// Both extras default to -1. The history index wins when it is present; otherwise the
		// contact id selects contact mode below.
		iCalllogDetailsArrayIdx = i.getIntExtra("calllog_array_idx", -1);
		iContactDetailsContactID = i.getLongExtra("contact_details_id", -1);
        
        ivHeaderActionIcon	= (ImageView)findViewById(R.id.cls_contact_action);
        ivHeaderStarredIcon	= (ImageView)findViewById(R.id.cls_contact_starred);
        
        ivHeaderStarredIcon.setOnClickListener(this);

		if( iCalllogDetailsArrayIdx>=0 ) {
			// calllog item clicked

			BaseListItemClass topCalllogItem = ContactAccessor.alHistory.get(iCalllogDetailsArrayIdx); 

			name = topCalllogItem.Name;
			sDetailsItemPhoneNumber = topCalllogItem.PhoneNumber;
			organdtitle = topCalllogItem.OrgAndTitle;
			
			// A history entry without a contact (ContactID < 0) leaves the contact id from the
			// extra, which a history launch normally does not set, so it stays -1.
			if( topCalllogItem.ContactID>=0 ) {
				iContactDetailsContactID = topCalllogItem.ContactID;
			}
			if( !TextUtils.isEmpty(topCalllogItem.PhotoID) ) { 
		        sphotoid = topCalllogItem.PhotoID;
			}	
		} else {
			// contact item clicked
			
			if( iContactDetailsContactID>=0 ) {
				bContactDetailsMode = true;
				// OrgAndTitleArray is indexed by contact id minus iMinContactID. For example, with
				// iMinContactID 5, contact 12 reads slot 7. Ids above iMaxContactID are skipped
				// and keep an empty organization.
				if( iContactDetailsContactID<=ContactAccessor.iMaxContactID ) {
					organdtitle = ContactAccessor.OrgAndTitleArray[(int)(iContactDetailsContactID-ContactAccessor.iMinContactID)];
				}
	            // Looks up the display name and photo id of the contact. Only the first row is
	            // read, and a missing contact leaves the defaults.
	            Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
	            		new String[] {
	            				ContactAccessor.CONTACT_DISPLAY_NAME_FIELD,
	            				ContactsContract.Contacts.PHOTO_ID,
	            			},
	            		"_id" + " = " + String.valueOf(iContactDetailsContactID), null, null);
        		if (cur.moveToFirst()) {
        			name = cur.getString(0);
        			sphotoid = cur.getString(1);
        		}
        		cur.close();
			}
			
		}
		
		// The star icon is shown for any known contact in either mode. Its state comes from the
		// STARRED column and sets bContactStarred, which the favorites menu and star tap flip
		// later.
		if( iContactDetailsContactID>=0 ) {
        	ivHeaderStarredIcon.setVisibility(View.VISIBLE);
        	Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
            		new String[] {
            				ContactsContract.Contacts.STARRED,
            			},
            		"_id" + " = " + String.valueOf(iContactDetailsContactID), null, null);
    		if (cur.moveToFirst()) {
    			bContactStarred = cur.getInt(0)!=0;
    		}
    		cur.close();
    		if( bContactStarred ) {
                ivHeaderStarredIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));        		
        	} else {
                ivHeaderStarredIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));        		
        	}
		} else {
        	ivHeaderStarredIcon.setVisibility(View.GONE);
		}
		
   	    // With no name, the header shows the number instead. Empty or unknown numbers show the
   	    // unknown placeholder and private numbers the private placeholder. Only a real number sets
   	    // bNumberCanAdded; for example, an unnamed history entry with PRIVATE_NUMBER shows
   	    // PRIVATE_NUMBER_NAME and offers no add actions.
   	    if (TextUtils.isEmpty(name)) {
   	    	if( TextUtils.isEmpty(sDetailsItemPhoneNumber) ) {
   	    		sDetailsItemPhoneNumber = aContactActivity.UNKNOWN_NUMBER_NAME;
   	    	} else {
   	    		if( sDetailsItemPhoneNumber.equals(aContactActivity.UNKNOWN_NUMBER) ) {
   	    			sDetailsItemPhoneNumber = aContactActivity.UNKNOWN_NUMBER_NAME;
   	    		} else {
   	    			if( sDetailsItemPhoneNumber.equals(aContactActivity.PRIVATE_NUMBER) ) {
   	    				sDetailsItemPhoneNumber = aContactActivity.PRIVATE_NUMBER_NAME;
   	    			} else {
   	    				bNumberCanAdded = true;
   	    			}
   	    		}
   	    	}
   	    	name = sDetailsItemPhoneNumber;
        }
   	    TextView tv = (TextView)findViewById(R.id.cld_name);
        tv.setText(name);

	    TextView tv1 = (TextView)findViewById(R.id.cld_orgtitlename);
        tv1.setText(organdtitle);

        TextView tvNickName = (TextView)findViewById(R.id.cld_nickname);
        tvNickName.setVisibility(View.GONE);

        QuickContactBadge photoView = (QuickContactBadge)findViewById(R.id.cld_photo);
        // The badge opens the known contact by its contacts URI. Without a contact, it does a
        // phone lookup, but only for an addable number.
        if( iContactDetailsContactID>=0 ) {
        	photoView.assignContactUri(Uri.parse("content://com.android.contacts/contacts/"+String.valueOf(iContactDetailsContactID)));        	
        	
            // The nickname comes from the contact's Data rows of the Nickname type. Only the first
            // row is shown, and the view stays hidden when there is none.
            String nnWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
            String[] nnWhereParams = new String[]{String.valueOf(iContactDetailsContactID),
                                                  CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
            Cursor nnCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{CommonDataKinds.Nickname.NAME}, nnWhere, nnWhereParams, null);
    		if (nnCur.moveToFirst()) {
    			tvNickName.setVisibility(View.VISIBLE);
    	        tvNickName.setText(nnCur.getString(0));
        		}
    		nnCur.close();
        } else if( bNumberCanAdded ) {
        	photoView.assignContactFromPhone(sDetailsItemPhoneNumber, true);
        }
        photoView.setVisibility(View.VISIBLE);
        // The photo id arrives as a string; -1 marks "no photo", so the default contact picture is
        // used.
        long photoId = -1;
        if (!TextUtils.isEmpty(sphotoid)) {
            photoId = Long.valueOf(sphotoid);
        }
		Bitmap photo = null;
        if (photoId != -1) {
        	photo = aContactActivity.loadContactPhoto(this, photoId, null);
        }

		if (photo != null) {
            photoView.setImageBitmap(photo);
        } else {
            photoView.setImageResource(R.drawable.ic_contact_list_picture);
        }
	        
	    // Both adapters start with no cursor. The loading tasks later supply cursors through
	    // SetCalllogDetailsListCursor and SetContactDetailsListCursor, which then take the
	    // changeCursor path because the adapters already exist.
	    myCalllogDetailsListAdapter = new CalllogDetailsListAdapterClass(this, null);
    	myCalllogDetailsListView = (ListView)findViewById(R.id.calllogdetailslistview);
	    myCalllogDetailsListView.setOnCreateContextMenuListener(this);
	    myCalllogDetailsListView.setAdapter(myCalllogDetailsListAdapter);
   		myCalllogDetailsListView.setFastScrollEnabled(false);
   		myCalllogDetailsListView.setOnItemClickListener(this);
   		myCalllogDetailsListView.setOnItemLongClickListener(this);
   		myCalllogDetailsListView.setOnScrollListener(this);

	    myContactDetailsListAdapter = new ContactDetailsListAdapterClass(this, null);
    	myContactDetailsListView = (ListView)findViewById(R.id.contactdetailslistview);
    	myContactDetailsListView.setOnCreateContextMenuListener(this);
	    myContactDetailsListView.setAdapter(myContactDetailsListAdapter);
    	myContactDetailsListView.setFastScrollEnabled(false);
    	myContactDetailsListView.setOnItemClickListener(this);
    	myContactDetailsListView.setOnItemLongClickListener(this);
   		myContactDetailsListView.setOnScrollListener(this);
        
        // The call list is built by the All variant, so it lists every history entry of this
        // contact or number, not just the tapped entry's group. The tapped entry's row is
        // remembered for scrolling.
        new LoadCalllogItemListTaskAll().execute();
        new LoadContactItemListTask().execute();
        
        // Applied before either task finishes, so the chosen list is visible and fills in once its
        // cursor arrives.
        SetViewScreenMode();
	}
	
	/**
	 * The cursor and its sections are built off the UI thread and attached together in
	 * onPostExecute on the UI thread, so the adapter never reads a list being filled.
	 */
	class LoadCalllogItemListTask extends AsyncTask<Void, Void, Cursor> {
		final ArrayList<CallogDateSectionsInfo> alSections = new ArrayList<CallogDateSectionsInfo>();
		protected void onPostExecute(Cursor result) {
			alCalllogItemListSections = alSections;
			SetCalllogDetailsListCursor( result );
			}

		@Override
		protected Cursor doInBackground(Void... params) {
			return MakeCalllogListCursor(iCalllogDetailsArrayIdx, alSections);
		}
	}
	
	/**
	 * Same handoff as LoadCalllogItemListTask, but the cursor lists the whole matching history.
	 * onCreate uses it, and so does clearing the history for a contact.
	 */
	class LoadCalllogItemListTaskAll extends AsyncTask<Void, Void, Cursor> {
		final ArrayList<CallogDateSectionsInfo> alSections = new ArrayList<CallogDateSectionsInfo>();
		protected void onPostExecute(Cursor result) {
			alCalllogItemListSections = alSections;
			SetCalllogDetailsListCursor( result );
			}

		@Override
		protected Cursor doInBackground(Void... params) {
			return MakeCalllogListCursorAll(iCalllogDetailsArrayIdx, alSections);
		}
	}
		
	/**
	 * Rebuilds the contact detail list. It is started after every edit made on this screen: star,
	 * groups, events, editing the contact and deleting an event.
	 */
	class LoadContactItemListTask extends AsyncTask<Void, Void, Cursor> {
		final ArrayList<CallogDateSectionsInfo> alSections = new ArrayList<CallogDateSectionsInfo>();
		protected void onPostExecute(Cursor result) {
			alContactItemListSections = alSections;
			SetContactDetailsListCursor( result );
			}

		@Override
		protected Cursor doInBackground(Void... params) {
			return MakeContactListCursor(alSections);
		}
	}
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Every item is added once here. onPrepareOptionsMenu decides which items are visible for
        // the current contact and number.
        mMENU_CREATE_NEW_CONTACT 		= menu.add(0, MENU_CREATE_NEW_CONTACT, 0, R.string.menu_new_contacts).
        				setIcon(android.R.drawable.ic_menu_add);
    	mMENU_ADD_TO_CONTACT			= menu.add(0, MENU_ADD_TO_CONTACT, 0, R.string.menu_add_contacts).
    					setIcon(R.drawable.sym_action_add_contact);
        mMENU_CHANGE_CALLLOG_CONTACT	= menu.add(0, MENU_CHANGE_CALLLOG_CONTACT, 0, R.string.menu_to_contact).
        				setIcon(R.drawable.ic_tab_unselected_contacts);
        mMENU_EDIT_CONTACT				= menu.add(0, MENU_EDIT_CONTACT, 0, R.string.menu_edit_contact).
        				setIcon(android.R.drawable.ic_menu_edit);
        mMENU_ADD_TO_FAVORITES			= menu.add(0, MENU_ADD_TO_FAVORITES, 0, R.string.menu_add_to_favorites).
        				setIcon(R.drawable.ic_tab_unselected_starred);
        mMENU_CONTACT_GROUPS			= menu.add(0, MENU_CONTACT_GROUPS, 0, R.string.menu_contact_groups).
        				setIcon(R.drawable.sym_action_group);
        mMENU_NEW_EVENT 				= menu.add(0, MENU_NEW_EVENT, 0, R.string.menu_new_event).
        				setIcon(android.R.drawable.ic_menu_day);
        mMENU_DELETE_FROM_CALLLOG		= menu.add(0, MENU_DELETE_FROM_CALLLOG, 0, R.string.menu_clear_calllog).
						setIcon(android.R.drawable.ic_notification_clear_all);
        mMENU_DELETE_CONTACT 			= menu.add(0, MENU_DELETE_CONTACT, 0, R.string.menu_delete_contact).
        				setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }
          
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
   	
		// Known contact: offer the contact actions and hide the create/add items. The list switch
		// is offered only when the call list has rows, the same test DoContactAction and the
		// header tap use.
		if (iContactDetailsContactID>=0) {
		   	mMENU_CREATE_NEW_CONTACT.setVisible(false);
		   	mMENU_ADD_TO_CONTACT.setVisible(false);
		   	if( myCalllogDetailsListView.getCount()>0 ) {
		   		mMENU_CHANGE_CALLLOG_CONTACT.setVisible(true);
		   	} else {
		   		mMENU_CHANGE_CALLLOG_CONTACT.setVisible(false);
		   	}
		   	mMENU_EDIT_CONTACT.setVisible(true);
		   	mMENU_ADD_TO_FAVORITES.setVisible(true);
		   	mMENU_CONTACT_GROUPS.setVisible(true);
		   	mMENU_DELETE_FROM_CALLLOG.setVisible(true);
		   	mMENU_DELETE_CONTACT.setVisible(true);
		   	mMENU_NEW_EVENT.setVisible(true);
		   	
		   	// The switch item's title and icon name the list that is not shown now: history while
		   	// in contact mode, contact while in call mode.
		   	if( bContactDetailsMode ) {
				mMENU_CHANGE_CALLLOG_CONTACT.setTitle(R.string.menu_to_history);
				mMENU_CHANGE_CALLLOG_CONTACT.setIcon(R.drawable.ic_tab_unselected_recent);
		   	} else {
				mMENU_CHANGE_CALLLOG_CONTACT.setTitle(R.string.menu_to_contact);
				mMENU_CHANGE_CALLLOG_CONTACT.setIcon(R.drawable.ic_tab_unselected_contacts);
		   	}
		   	
		   	// The favorites title reflects bContactStarred, so the same item stars or unstars.
		   	if( bContactStarred ) {
				mMENU_ADD_TO_FAVORITES.setTitle(R.string.menu_delete_from_favorites);
		   	} else {
				mMENU_ADD_TO_FAVORITES.setTitle(R.string.menu_add_to_favorites);
		   	}
		} else {
			
			// No contact: only clearing the history is always offered. Create and add appear just
			// for a real number (bNumberCanAdded).
			if (bNumberCanAdded) {
			   	mMENU_CREATE_NEW_CONTACT.setVisible(true);
			   	mMENU_ADD_TO_CONTACT.setVisible(true);
			} else {
			   	mMENU_CREATE_NEW_CONTACT.setVisible(false);
			   	mMENU_ADD_TO_CONTACT.setVisible(false);
			}
		   	mMENU_CHANGE_CALLLOG_CONTACT.setVisible(false);
		   	mMENU_EDIT_CONTACT.setVisible(false);
		   	mMENU_ADD_TO_FAVORITES.setVisible(false);
		   	mMENU_CONTACT_GROUPS.setVisible(false);
		   	mMENU_DELETE_FROM_CALLLOG.setVisible(true);
		   	mMENU_DELETE_CONTACT.setVisible(false);
		   	mMENU_NEW_EVENT.setVisible(false);
		}
		
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu id is routed through DoContactAction, which ignores ids it has no case for.
		DoContactAction(item.getItemId());
        return super.onOptionsItemSelected(item);
    }
          
    /**
     * Runs one menu action by its MENU_ id; onItemClick also calls it for the groups row. Every
     * contact action first checks that a contact id is known, so calling them without a contact
     * does nothing.
     */
    public void DoContactAction( int iActionID ) {
        Intent intent = null;
        switch (iActionID) {
	        case MENU_CREATE_NEW_CONTACT:
	        	// Starts the contact insert screen with the number in the "phone" extra. If it
	        	// does not end in RESULT_CANCELED, onActivityResult finishes this screen with
	        	// REFRESH.
	        	intent = new Intent(Intent.ACTION_INSERT, Contacts.People.CONTENT_URI);
	        	intent.putExtra("phone", sDetailsItemPhoneNumber);
	        	startActivityForResult(intent, ACTIVITY_REQUEST_CODE_NEW_CONTACT);	
	        	break;
	        case MENU_ADD_TO_CONTACT:
	        	intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	        	intent.putExtra("phone", sDetailsItemPhoneNumber);
	        	intent.setType(Contacts.People.CONTENT_ITEM_TYPE);
	        	startActivityForResult(intent, ACTIVITY_REQUEST_CODE_ADD_TO_CONTACT);	
	        	break;
	        case MENU_DELETE_FROM_CALLLOG: {
	        		// The id list ends with a comma, for example "17,23,". The test length > 1
	        		// rejects both an empty result and the lone "," returned for an empty history,
	        		// so no dialog appears when there is nothing to delete.
	        		final String strCalllogItemsCollapsed = GetCalllogItemsCollapsedAll();
	        		
	        		if( strCalllogItemsCollapsed.length()>1 ) {
	        			AlertDialog.Builder dcbuilder = new AlertDialog.Builder(this);
	        			dcbuilder.setMessage(R.string.alertdialog_clear_calllog_contact)
	        				    .setCancelable(false)
	        				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        				        public void onClick(DialogInterface dialog, int id) {
	        		        		if( strCalllogItemsCollapsed.length()>1 ) {
		        		        		// remove last comma
		        		        		String strWhere = Calls._ID + " IN (" + strCalllogItemsCollapsed.substring( 0, strCalllogItemsCollapsed.length() - 1 ) + ")";
			        			        getContentResolver().delete(Calls.CONTENT_URI, strWhere, null);
									}
	        				        // For a contact, the call list is rebuilt and the screen
	        				        // switches to the contact list if it was not already there.
	        				        // Without a contact nothing else is shown, so the screen
	        				        // finishes and asks the caller to refresh.
	        				        if( iContactDetailsContactID>=0 ) {
	        				        	new LoadCalllogItemListTaskAll().execute();
	        				        	if( !bContactDetailsMode ) {
	        				        		bContactDetailsMode = true;
	        				        		SetViewScreenMode();
	        				        	}
	        				        } else {
	        				        	setResult(ACTIVITY_RESULT_CODE_REFRESH);
	        				        	finish();
	        				        }
	        				    	}
	        				    })
	        				    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	        				        public void onClick(DialogInterface dialog, int id) {
	        				           dialog.cancel();
	        				        }
	        				    });
	        			AlertDialog dcalert = dcbuilder.create();
	        			dcalert.show();
	        		}
	        	}
	        	break;
	        case MENU_CHANGE_CALLLOG_CONTACT:
	        	// Switching is allowed only for a known contact with a non-empty call list,
	        	// matching onPrepareOptionsMenu and the header tap.
	        	if( iContactDetailsContactID>=0 && myCalllogDetailsListView.getCount()>0 ) {
	        		bContactDetailsMode =! bContactDetailsMode;
	        		SetViewScreenMode();
	        	}
	        	break;
	        case MENU_EDIT_CONTACT:
	        	if( iContactDetailsContactID>=0 ) {
		        	final Intent i = new Intent(Intent.ACTION_EDIT);
		        	i.setData(Uri.parse("content://com.android.contacts/contacts/"+String.valueOf(iContactDetailsContactID)));
		        	startActivityForResult(i, ACTIVITY_REQUEST_CODE_EDIT_CONTACTS);
	        	}
	        	break;
	        case MENU_ADD_TO_FAVORITES:
	        	if( iContactDetailsContactID>=0 ) {
					ContentValues values = new ContentValues(1);
					// Writes the opposite of the current star state to every raw contact of the
					// contact, then flips the local flag and icon. The star tap in onClick does
					// the same.
					values.put(ContactsContract.Contacts.STARRED, bContactStarred?0:1);
					getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, "contact_id" + " = " + String.valueOf(iContactDetailsContactID), null);
			    	new LoadContactItemListTask().execute();

			    	bContactStarred =! bContactStarred;

			    	if( bContactStarred ) {
		                ivHeaderStarredIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));        		
		        	} else {
		                ivHeaderStarredIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));        		
		        	}
	        	}
			    break;
	        case MENU_CONTACT_GROUPS:
	        	if( iContactDetailsContactID>=0 ) {
	        		
					// Collects the contact's raw contacts. The first raw id is kept for inserting
					// new memberships, and every id goes into an OR clause.
					final Cursor cur = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
							new String[] {
								RawContacts._ID,
							},
							"contact_id" + " = " + String.valueOf(iContactDetailsContactID), null, null);
					String strWhere = "";
					final String curRawContactID;
					String curContactID;
					if( cur.moveToFirst() ) {
						curRawContactID = cur.getString(0);
						do {
							strWhere += " OR " + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=" + cur.getString(0);
						} while ( cur.moveToNext() ) ;
						// substring(4) drops the leading " OR ". For raw ids 3 and 8 the clause
						// becomes "(raw_contact_id=3 OR raw_contact_id=8) AND
						// mimetype='vnd.android.cursor.item/group_membership'".
						strWhere = strWhere.substring( 4 );
						strWhere = "(" + strWhere + ") AND mimetype='vnd.android.cursor.item/group_membership'";
					} else {
						curRawContactID = "";
					}
	        		cur.close();
					
	        		if( strWhere.length()!=0 ) {
	        			Cursor crp = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
	    		        		new String[] {
	    		        				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,		//0
	    		        			},
	    		        			strWhere, null, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);

	        			// Group ids the contact belongs to, each wrapped in bars, for example
	        			// "|4|12|". The indexOf test below then matches whole ids, so group 1 does
	        			// not match "|12|".
	        			String strGroups = "|";
	        			if( crp.moveToFirst() ) {
	        				do {
	        					strGroups += crp.getString(0)+"|";
	        				} while ( crp.moveToNext() );
	        			}
	        			crp.close();
	        			
						final Cursor curg = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
	    					new String[] {
	    							ContactsContract.Groups._ID,							// 0
	    							ContactsContract.Groups.TITLE,					// 1
	    							}
	    					, ContactsContract.Groups.DELETED + "=0", null, null);
			        	if( curg.moveToFirst() ) {

			        		// Parallel arrays with one slot per non-deleted group. groupsContact
			        		// keeps the state at dialog open, so OK can apply only the groups
			        		// whose check mark changed.
			        		final int	nGroupItems = curg.getCount();
			        		final String[]	groupsId = new String[nGroupItems];
			        		final String[] 	groupsName = new String[nGroupItems];
			        		final boolean[]	groupsChecked = new boolean[nGroupItems];
			        		final boolean[]	groupsContact = new boolean[nGroupItems];
			        		curContactID = String.valueOf(iContactDetailsContactID);
				        	int	i=0;
				        	do {
				        		groupsId[i] = curg.getString(0);
				        		groupsName[i] = curg.getString(1);
				        		if( strGroups.indexOf("|"+groupsId[i]+"|")>=0 ) {
				        			groupsChecked[i] = true;
				        		} else {
				        			groupsChecked[i] = false;
				        		}
				        		groupsContact[i] = groupsChecked[i];
				        		i++;
				        	} while ( curg.moveToNext() ) 
				        	;
			        		
					        AlertDialog.Builder alertDialogBuilde = new AlertDialog.Builder(this);
				    		alertDialogBuilde.setTitle(R.string.alertdialog_select_groups);
				    		alertDialogBuilde.setMultiChoiceItems(groupsName, groupsChecked, 
				    			new DialogInterface.OnMultiChoiceClickListener() {
				    				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				    		    		// The dialog reports each toggle here; the array was also
				    		    		// passed as the dialog's initial checked state.
				    		    		groupsChecked[which] = isChecked;
							        }
				    			});
				    		alertDialogBuilde.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				boolean bReRead = false;
				    	        	// A newly checked group gets a membership row on the first raw
				    	        	// contact. A newly unchecked group has its membership rows
				    	        	// deleted by contact_id, which removes them for every raw
				    	        	// contact of the contact. The list is reloaded only if
				    	        	// something changed.
				    	        	for( int i=0; i<nGroupItems; i++ ) {
				    	        		if( groupsChecked[i]!=groupsContact[i] ) {
					    	        		bReRead = true;
				    	        			if( groupsChecked[i] ) {
			    	    					    ContentValues values = new ContentValues();
			    	    					    values.put("mimetype", "vnd.android.cursor.item/group_membership");
			    	    					    values.put("data1", Long.valueOf(groupsId[i]));
			    	    					    values.put("raw_contact_id", Long.valueOf(curRawContactID));
			    	    					    getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			    	        				} else {
			    	    					    getContentResolver().delete(ContactsContract.Data.CONTENT_URI, 
			    	    			        			"mimetype"+"='vnd.android.cursor.item/group_membership' and "+ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"="+groupsId[i]+" and "+"contact_id"+"="+curContactID,
			    	        			        	null);
			    	        				}
				    	        		}
				    	        	}
				    	        	if( bReRead ) {
				    					new LoadContactItemListTask().execute();
				    	        	}
				                }
				    		});
				    		alertDialogBuilde.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				    			public void onClick(DialogInterface dialog, int which) {
				    				dialog.cancel();
				                }
				    		});
					        AlertDialog ad = alertDialogBuilde.create();
				    		ad.show();        		
			        		
			        	}
			        	// The cursor can be closed right after the dialog is shown because the
			        	// dialog works only from the copied arrays.
			        	curg.close();
	        		}
	        	}
	        	break;
	        case MENU_DELETE_CONTACT:
	        	if( iContactDetailsContactID>=0 ) {
	        		// After confirmation, every raw contact of the contact is deleted and the
	        		// screen finishes with no result code set.
	        		final String curContactID = String.valueOf(iContactDetailsContactID);
					AlertDialog.Builder dcbuilder = new AlertDialog.Builder(this);
					dcbuilder.setMessage(R.string.alertdialog_delete_contact)
	    				    .setCancelable(false)
	    				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    				        public void onClick(DialogInterface dialog, int id) {
	    				        	getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, 
	    				        			"contact_id" + " = " + curContactID,
	    				        			null);
	    			        		finish();
	    				    	}
	    				    })
	    				    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	    				        public void onClick(DialogInterface dialog, int id) {
	    				           dialog.cancel();
	    				        }
	    				    });
					AlertDialog dcalert = dcbuilder.create();
					dcalert.show();
	        	}
	        	break;
	        case MENU_NEW_EVENT:
        		{
		        	if( iContactDetailsContactID>=0 ) {
		        		// get rawcontactid
		        		long currentRawContactID = -1;
		        		
			        	// A new event is attached to the first raw contact found. Empty date and
			        	// label make CreateOrUpdateEvent insert rather than update.
			        	final String curContactID = String.valueOf(iContactDetailsContactID);
			        	Cursor c = getContentResolver().query(
			        			  RawContacts.CONTENT_URI,
			        			  new String[] {
			        			      RawContacts._ID,
			        			    },
			        			  RawContacts.CONTACT_ID + "=?",
			        			  new String[] {curContactID},
			        			  null);
			        	
			        	try {
			        	  if (c.moveToFirst()) {
			        		  currentRawContactID = c.getLong(0);
			        	  }
			        	} finally {
			        	  c.close();
			        	}
		        		if( currentRawContactID>=0 ) {
		        			CreateOrUpdateEvent(String.valueOf(currentRawContactID), "", "");
		        		}
		        	}
        		}
				break;	
        }
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// Editing the contact reloads the contact list unless it was cancelled. Creating or adding
		// a contact finishes this screen with REFRESH, since the number may now belong to a
		// contact.
		switch( requestCode ) {
			case ACTIVITY_REQUEST_CODE_EDIT_CONTACTS:
				if( resultCode!=RESULT_CANCELED ) {
					new LoadContactItemListTask().execute();
				}
				break;
			case ACTIVITY_REQUEST_CODE_NEW_CONTACT:
			case ACTIVITY_REQUEST_CODE_ADD_TO_CONTACT:
				if (resultCode!=RESULT_CANCELED) {
					setResult( ACTIVITY_RESULT_CODE_REFRESH);
					finish();
				}
				break;
		}
    }

	/**
	 * Builds rows only for the group of the entry at iTopItemIdx: entries between its iGroupStart
	 * and iGroupEnd that share its iGroupItem. An index outside the history gives an empty cursor.
	 * The date sections go to the given list, which the loading task hands to the adapter.
	 */
	public Cursor MakeCalllogListCursor(int iTopItemIdx, ArrayList<CallogDateSectionsInfo> alCalllogItemListSections)
	{
    	// This builder always leaves the scroll offset at 0, so the list opens at its first row.
    	iCalllogTopIdxScrollItemOffset = 0; 
        MatrixCursor matrixCursor = new MatrixCursor(CALLLOG_DETAILS_MATRIX_PROJECTION);
        // The same value array is refilled for every row, and every column from 0 to 16 is
        // assigned before each addRow.
        String[] arrayOfValuesCurrent = new String[CALLLOG_DETAILS_MATRIX_PROJECTION.length];
        long prevdate = 0;
        
    	Log.i(TAG, "MakeCalllogListCursor - Start");

    	int  nItems = ContactAccessor.alHistory.size();
    	
    	if( nItems>0 ) {
    		if( iTopItemIdx>=0 && iTopItemIdx<nItems ) {
    			BaseListItemClass alTopItem = ContactAccessor.alHistory.get(iTopItemIdx); 

    			final int is = alTopItem.iGroupStart;
    			final int ie = alTopItem.iGroupEnd;
    			final int iGroupItem = alTopItem.iGroupItem;
    	    	BaseListItemClass alItem;
    	    	int				  iCursorPos=0;
    	    	
    	    	// The group runs from iGroupStart to iGroupEnd inclusive. Only entries with the
    	    	// top entry's iGroupItem are kept, and iCursorPos counts just the rows actually
    	    	// added.
    	    	for( int iIdx=is; iIdx<=ie; iIdx++ ) {
    	    		alItem = ContactAccessor.alHistory.get(iIdx); 
    	    		if( alItem.iGroupItem==iGroupItem ) {
	    	    		arrayOfValuesCurrent[1] = alItem.Name;
			    		arrayOfValuesCurrent[2] = alItem.PhoneNumber;
			    		arrayOfValuesCurrent[3] = alItem.PhoneType;
			    		arrayOfValuesCurrent[4] = alItem.PhoneLabel;
			    		arrayOfValuesCurrent[5] = alItem.PhotoID;
				        arrayOfValuesCurrent[0] = alItem.ItemID;
			    		arrayOfValuesCurrent[6] = String.valueOf(alItem.ContactID);
			    		arrayOfValuesCurrent[7] = alItem.OrgAndTitle;
			    		arrayOfValuesCurrent[9] = alItem.CallDate;
			    		arrayOfValuesCurrent[8] = alItem.CallType;
			    		arrayOfValuesCurrent[10] = alItem.CallDuration;
			    		arrayOfValuesCurrent[11] = "-1";
			    		arrayOfValuesCurrent[12] = "-1";
			    		arrayOfValuesCurrent[13] = "-1";
			    		arrayOfValuesCurrent[14] = String.valueOf(alItem.numRepeatsGroup);
			    		arrayOfValuesCurrent[15] = String.valueOf(iIdx);
			    		
			    		// SIM column: 0 means no marker. With SIM names and a range of at most 6,
			    		// it holds the slot number from 1; for example, min 3, max 5 and SIM 4
			    		// give "2". Without names, only the min and max SIMs get 1 and 2, and any
			    		// SIM between them gets 0.
			    		if( iMinSimID!=iMaxSimID ) {
				    		// show simname
				    		if( bUseNamesSIMInHistoryValue ) {
				    			if( iMaxSimID-iMinSimID<=6 ) {
				    				arrayOfValuesCurrent[16] = String.valueOf(alItem.iSIMID-iMinSimID+1);
				    			} else {
				    	    		arrayOfValuesCurrent[16] = String.valueOf(0);
				    			}
				    		} else {
				    			if( alItem.iSIMID==iMinSimID ) {
					        		arrayOfValuesCurrent[16] = String.valueOf(1);
					        	} else if( alItem.iSIMID==iMaxSimID ) {
					        		arrayOfValuesCurrent[16] = String.valueOf(2);
					        	} else {
				    	    		arrayOfValuesCurrent[16] = String.valueOf(0);
					        	}
				    		}
			    		} else {
			        		arrayOfValuesCurrent[16] = String.valueOf(0);
				        }
			    		
			    		// A date section starts whenever the aligned day changes. Rows arrive in
			    		// history order, so each run of entries from one day shares one header
			    		// labelled "dd MMM, E". prevdate starts at 0, so the first row opens a
			    		// section unless its aligned date is itself 0.
			    		if( alItem.CalllogDateAligned!=prevdate ) {
			    			prevdate=alItem.CalllogDateAligned;
			    			alCalllogItemListSections.add(new CallogDateSectionsInfo(DateFormat.format("dd MMM, E", prevdate).toString(), iCursorPos));
			    		}
			    		
	            		matrixCursor.addRow( arrayOfValuesCurrent );
	            		iCursorPos++;
    	    		}
    	    	}
    		}
    	}
    	
    	Log.i(TAG, "MakeCalllogListCursor - End");

    	return matrixCursor;
	}

	/**
	 * Returns the ids of all history entries that belong to this contact, or to this number when
	 * there is no contact. Each id is followed by a comma. The delete action trims the last comma
	 * and uses the list in an IN clause.
	 */
	public String GetCalllogItemsCollapsedAll()
	{
    	long iItemContactID = iContactDetailsContactID;
    	String sItemNumber = "";
    	
    	if( bNumberCanAdded ) {
    		sItemNumber = sDetailsItemPhoneNumber;
    	}
		
    	BaseListItemClass alItem;
    	String 			  asResult = "";
    	int  			  nItems = ContactAccessor.alHistory.size();
    	
    	if( nItems>0 ) {
	    	for( int iIdx=0; iIdx<nItems; iIdx++ ) {
	    		alItem = ContactAccessor.alHistory.get(iIdx); 
	    		// Known contact: match by ContactID. Otherwise compare the number exactly;
	    		// sItemNumber is the empty string unless bNumberCanAdded, so then only entries
	    		// whose number equals "" match.
	    		if( iItemContactID!=-1 ? alItem.ContactID==iItemContactID : sItemNumber.equals(alItem.PhoneNumber) ) {
	    			asResult = asResult + alItem.ItemID + ",";
	    		}
	    	}
    	} else {
    		// An empty history yields ",", which the caller's length > 1 test treats as nothing to
    		// delete.
    		asResult = ",";
    	}
    	
    	return asResult;
	}
	
	/**
	 * Scans the whole history and keeps the entries that match the contact or number, as in
	 * GetCalllogItemsCollapsedAll. The date sections go to the given list, as in
	 * MakeCalllogListCursor.
	 */
	public Cursor MakeCalllogListCursorAll(int iTopItemIdx, ArrayList<CallogDateSectionsInfo> alCalllogItemListSections)
	{
    	// Stays 0 when the tapped entry is not among the matched rows, for example when the screen
    	// was opened for a contact.
    	iCalllogTopIdxScrollItemOffset = 0; 
        MatrixCursor matrixCursor = new MatrixCursor(CALLLOG_DETAILS_MATRIX_PROJECTION);
    	long iItemContactID = iContactDetailsContactID;
    	String sItemNumber = "";
    	
    	if( bNumberCanAdded ) {
    		sItemNumber = sDetailsItemPhoneNumber;
    	}
    	
        String[] arrayOfValuesCurrent = new String[CALLLOG_DETAILS_MATRIX_PROJECTION.length];
        long prevdate = 0;
        
    	Log.i(TAG, "MakeCalllogItemListCursor - Start");

    	int  nItems = ContactAccessor.alHistory.size();
    	
    	if( nItems>0 ) {
	    	BaseListItemClass alItem;
	    	int				  iCursorPos=0;
	    	
	    	for( int iIdx=0; iIdx<nItems; iIdx++ ) {
	    		alItem = ContactAccessor.alHistory.get(iIdx); 
	    		// Uses the same contact-or-number match as GetCalllogItemsCollapsedAll, so the
	    		// rows listed here are the entries that clearing the history deletes.
	    		if( iItemContactID!=-1 ? alItem.ContactID==iItemContactID : sItemNumber.equals(alItem.PhoneNumber) ) {
	    			// Remembers the cursor row of the tapped entry so SetCalllogDetailsListCursor
	    			// can scroll straight to it.
	    			if( iIdx==iTopItemIdx ) {
	    				iCalllogTopIdxScrollItemOffset = iCursorPos;
	    			}
		    		arrayOfValuesCurrent[1] = alItem.Name;
		    		arrayOfValuesCurrent[2] = alItem.PhoneNumber;
		    		arrayOfValuesCurrent[3] = alItem.PhoneType;
	            	arrayOfValuesCurrent[4] = alItem.PhoneLabel;
		    		arrayOfValuesCurrent[5] = alItem.PhotoID;
			    	arrayOfValuesCurrent[0] = alItem.ItemID;
		    		arrayOfValuesCurrent[6] = String.valueOf(alItem.ContactID);
		    		arrayOfValuesCurrent[7] = alItem.OrgAndTitle;
		    		arrayOfValuesCurrent[9] = alItem.CallDate;
		    		arrayOfValuesCurrent[8] = alItem.CallType;
		    		arrayOfValuesCurrent[10] = alItem.CallDuration;
		    		arrayOfValuesCurrent[11] = "-1";
		    		arrayOfValuesCurrent[12] = "-1";
		    		arrayOfValuesCurrent[13] = "-1";
		    		arrayOfValuesCurrent[14] = String.valueOf(alItem.numRepeatsGroup);
		    		arrayOfValuesCurrent[15] = String.valueOf(iIdx);
		    		
		    		// Same SIM column numbering as in MakeCalllogListCursor; both builders must
		    		// stay in step with the adapter's bindView.
		    		if( iMinSimID!=iMaxSimID ) {
			    		// show simname
			    		if( bUseNamesSIMInHistoryValue ) {
				    		if( iMaxSimID-iMinSimID<=6 ) {
				    			arrayOfValuesCurrent[16] = String.valueOf(alItem.iSIMID-iMinSimID+1);
				    		} else {
				    	        arrayOfValuesCurrent[16] = String.valueOf(0);				    			
				    		}
			    		} else {
				        	if( alItem.iSIMID==iMinSimID ) {
				        		arrayOfValuesCurrent[16] = String.valueOf(1);
				        	} else if( alItem.iSIMID==iMaxSimID ) {
				        		arrayOfValuesCurrent[16] = String.valueOf(2);
				        	} else {
				    	        arrayOfValuesCurrent[16] = String.valueOf(0);
				        	}
			    		}
		    		} else {
		        		arrayOfValuesCurrent[16] = String.valueOf(0);
		        	}
		    		
		    		// Same per-day sectioning as MakeCalllogListCursor, but over the whole matched
		    		// history.
		    		if( alItem.CalllogDateAligned!=prevdate ) {
		    			prevdate=alItem.CalllogDateAligned;
		    			alCalllogItemListSections.add(new CallogDateSectionsInfo(DateFormat.format("dd MMM, E", prevdate).toString(), iCursorPos));
		    		}
		    		
            		matrixCursor.addRow( arrayOfValuesCurrent );
            		iCursorPos++;
	    		}
	    	}
    	}
    	
    	Log.i(TAG, "MakeCalllogItemListCursor - End");

    	return matrixCursor;
	}

	/**
	 * Builds the contact detail rows in a fixed section order: phones, e-mails, IMs, addresses,
	 * organizations, groups, websites, events, note. iCursorPos only grows, so section start rows
	 * are ascending, which getSectionForPosition relies on. A section header is added only when
	 * its query returns rows. The sections go to the given list, which the loading task hands to
	 * the adapter.
	 */
	public Cursor MakeContactListCursor(ArrayList<CallogDateSectionsInfo> alContactItemListSections)
	{
		int iCursorPos = 0; 
        MatrixCursor matrixCursor = new MatrixCursor(CONTACT_DETAILS_MATRIX_PROJECTION);
        String[] arrayOfValuesCurrent = new String[CONTACT_DETAILS_MATRIX_PROJECTION.length];
        
        ContentResolver cr = getContentResolver();        

        // The contact id is passed as a selection argument to most queries below; the group
        // queries concatenate it into the clause instead.
        String id = String.valueOf(iContactDetailsContactID);

    	// Get all phones
		Cursor pCur = cr.query(CommonDataKinds.Phone.CONTENT_URI,
		        new String[] {
		        	CommonDataKinds.Phone.NUMBER,			// 0
		        	CommonDataKinds.Phone.TYPE, 			// 1
		        	CommonDataKinds.Phone.LABEL,			// 2
		        	CommonDataKinds.Phone._ID,				// 3
		        }, // Which columns to return.
		        CommonDataKinds.Phone.CONTACT_ID + " = ?",
		        new String[]{id}, null);
		// Phone rows get a call action and an SMS sub-action. Phone.getTypeLabel turns the type
		// into localized text and uses the stored label for the custom type; a null type falls
		// back to the unknown string.
		if (pCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_phone), iCursorPos));
			do {			
		        // Column 0 is just the row's position. It gives each row a distinct _id, since
		        // rows from different queries could share provider ids.
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
	        	arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_CALL);
	        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_SMS);
	        	if( !pCur.isNull(1) ) {
	        		arrayOfValuesCurrent[CDMP_LABEL] = (String)CommonDataKinds.Phone.getTypeLabel(getResources(), pCur.getInt(1), pCur.getString(2));
	        	} else {
        	        arrayOfValuesCurrent[CDMP_LABEL] = getResources().getString(R.string.contact_details_unknown);
	        	}
		        arrayOfValuesCurrent[CDMP_DATA] = pCur.getString(0);
		        arrayOfValuesCurrent[CDMP_DATAID] = pCur.getString(3);
		        matrixCursor.addRow( arrayOfValuesCurrent );
		        iCursorPos++;
				} while ( pCur.moveToNext() );
		}
		pCur.close();

    	// Get all e-Mails
		Cursor emailCur = cr.query(
				CommonDataKinds.Email.CONTENT_URI, 
				new String[] {
						CommonDataKinds.Email.DATA, 			// 0
						CommonDataKinds.Email.TYPE, 			// 1
						CommonDataKinds.Email.LABEL, 			// 2
						CommonDataKinds.Email._ID, 				// 3
						},
				CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null);
		// E-mail rows get the e-mail action and no sub-action. A tap then opens a mailto: intent
		// from the shown address.
		if (emailCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_email), iCursorPos));
			do {			
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
	        	arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_EMAIL);
	        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_NONE);
	        	if( !emailCur.isNull(1) ) {
	        		arrayOfValuesCurrent[CDMP_LABEL] = (String)CommonDataKinds.Email.getTypeLabel(getResources(), emailCur.getInt(1), emailCur.getString(2));
	        	} else {
        	        arrayOfValuesCurrent[CDMP_LABEL] = getResources().getString(R.string.contact_details_unknown);
	        	}
		        arrayOfValuesCurrent[CDMP_DATA] = emailCur.getString(0);
		        arrayOfValuesCurrent[CDMP_DATAID] = emailCur.getString(3);
		        matrixCursor.addRow( arrayOfValuesCurrent );
 		        iCursorPos++;
			} while ( emailCur.moveToNext() );
		}
		emailCur.close();
		        
        // Get all IM's
        String imWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] imWhereParams = new String[]{id,
                Im.CONTENT_ITEM_TYPE};
        
		Cursor imCur = cr.query(ContactsContract.Data.CONTENT_URI,
		        new String[] {
		        	Data.DATA1,				// 0
                	Im.PROTOCOL, 			// 1
                	Im.CUSTOM_PROTOCOL,		// 2
                	Im._ID,					// 3
		        }, // Which columns to return.
		        imWhere, imWhereParams, null);
		if (imCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_im), iCursorPos));
			do {			
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
	            arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_IM);
	            // Only Skype IM rows get a call sub-action. onClick reads the protocol back from
	            // dataid to build the skype: call URI.
	            int imProtocol = imCur.getInt(1);
	            if (imProtocol == Im.PROTOCOL_SKYPE) {
	            	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_CALL);
	            } else {
	            	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_NONE);
	            }
	            if( !imCur.isNull(1) ) {		              
	            	arrayOfValuesCurrent[CDMP_LABEL] = (String)CommonDataKinds.Im.getProtocolLabel(getResources(), imProtocol, imCur.getString(2));
	        	} else {
        	        arrayOfValuesCurrent[CDMP_LABEL] = getResources().getString(R.string.contact_details_unknown);
	        	}
		        arrayOfValuesCurrent[CDMP_DATA] = imCur.getString(0);
		        arrayOfValuesCurrent[CDMP_DATAID] = imCur.getString(1);
		        matrixCursor.addRow( arrayOfValuesCurrent );
		        iCursorPos++;
				} while ( imCur.moveToNext() );
		}
		imCur.close();
	        
        // Get all Addresses
        String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] addrWhereParams = new String[]{id,
                StructuredPostal.CONTENT_ITEM_TYPE};
		Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, 
				new String[] {
						StructuredPostal.POSTCODE,					// 0
						StructuredPostal.TYPE, 						// 1
						StructuredPostal.LABEL,						// 2
						StructuredPostal.COUNTRY, 					// 3
						StructuredPostal.REGION, 					// 4
						StructuredPostal.CITY,						// 5
						StructuredPostal.STREET,					// 6
						StructuredPostal.NEIGHBORHOOD,				// 7
						StructuredPostal.POBOX,						// 8
                    Data._ID,            						// 9
				}, addrWhere, addrWhereParams, null);
		if (addrCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_postal_address), iCursorPos));
			do {			
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
	        	arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_ADDRESS);
	        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_NONE);
	        	if( !addrCur.isNull(1) ) {    		
	        		arrayOfValuesCurrent[CDMP_LABEL] = (String)StructuredPostal.getTypeLabel(getResources(), addrCur.getInt(1), addrCur.getString(2));
		        } else {
        	        arrayOfValuesCurrent[CDMP_LABEL] = getResources().getString(R.string.contact_details_unknown);
	        	}
	        	// The address text is built from postcode, country, region, city, street,
	        	// neighborhood and PO box in that order, joined by ", " and skipping empty parts.
	        	// For example, a null postcode, country "A" and city "B", with the rest null, give
	        	// "A, B".
	        	String str = addrCur.getString(0);
	        	if( str==null ) {
	        		str = "";
	        	}
	        	for( int ii=3; ii<=8; ii++ ) {
		        	String stmp = addrCur.getString(ii);
		        	if( stmp==null ) {
		        		stmp = "";
		        	}
	        		if( str.length()>0 ) {
			        	if( stmp.length()>0 ) {
			        		str = str + ", " + stmp;
			        	}
		        	} else {
		        		str = stmp;
		        	}
	        	}
		        arrayOfValuesCurrent[CDMP_DATA] = str;
		        // dataid holds the Data row _id. onItemClick builds the Data row URI from it and
		        // opens it with ACTION_VIEW.
		        arrayOfValuesCurrent[CDMP_DATAID] = addrCur.getString(9);
	            matrixCursor.addRow( arrayOfValuesCurrent );
	            iCursorPos++;
	            } while ( addrCur.moveToNext() );
	        }
    	addrCur.close();

		// Get all Organizations
    	String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
    	String[] orgWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
    	// Organization text is "company, title", or whichever of the two is non-empty when the
    	// other is missing.
    	Cursor orgCur = cr.query(ContactsContract.Data.CONTENT_URI,
    			new String[] {
    					Organization.COMPANY,						// 0
    					Organization.TYPE, 							// 1
    					Organization.LABEL, 						// 2
    					Organization.TITLE, 						// 3
                    	Data._ID,               					// 4
    			}, orgWhere, orgWhereParams, null);
    	if (orgCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_organization), iCursorPos));
			do {			
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
	            arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_ORGANIZATION);
	            arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_NONE);
	            if( !orgCur.isNull(1) ) {              
	            	arrayOfValuesCurrent[CDMP_LABEL] = (String)CommonDataKinds.Organization.getTypeLabel(getResources(), orgCur.getInt(1), orgCur.getString(2));
		        } else {
        	        arrayOfValuesCurrent[CDMP_LABEL] = getResources().getString(R.string.contact_details_unknown);
	        	}
	            
	            String orgName = orgCur.getString(0);
	            String title = orgCur.getString(3);
	            if( orgName==null ) {
		        	orgName = "";
		        }
	            if( title==null ) { 
	            	title = ""; 
	            }
	        	String str = orgName;

	        	if( str.length()>0 ) {
	        		if( title.length()>0 ) {        	
	        			str = str + ", " + title;
	        		}
	        	} else {
	        		str = title;
	        	}

		        arrayOfValuesCurrent[CDMP_DATA] = str;
		        arrayOfValuesCurrent[CDMP_DATAID] = orgCur.getString(4);
		        matrixCursor.addRow( arrayOfValuesCurrent );
		        iCursorPos++;
				} while ( orgCur.moveToNext() );
		}
		orgCur.close();

		// Groups are resolved in three steps: the contact's raw contacts, their group membership
		// rows, then the titles of the non-deleted groups. The result is one row whose data holds
		// every title.
		final Cursor grpCur = cr.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] {
					RawContacts._ID,			// 0
				},
				"contact_id" + " = " + id, null, null);
		String strWhereGroup = "";
		if( grpCur.moveToFirst() ) {
			do {
				strWhereGroup += " OR " + ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + "=" + grpCur.getString(0);
			} while ( grpCur.moveToNext() ) ;
			// substring(4) drops the leading " OR " of the raw-contact clause, as in the groups
			// menu action.
			strWhereGroup = strWhereGroup.substring( 4 );
			strWhereGroup = "(" + strWhereGroup + ") AND mimetype='vnd.android.cursor.item/group_membership'";
		}
		grpCur.close();
		
		if( strWhereGroup.length()>0 ) {
			final Cursor crp = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
		        		new String[] {
		        				ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,			// 0
		        			},
		        			strWhereGroup, null, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);

			// Retrieve group ids
			String strWhereGroupsIDs = "";
			if( crp.moveToFirst() ) {
				do {
					strWhereGroupsIDs += " OR " + ContactsContract.Groups._ID + "=" + crp.getString( 0 );
				} while( crp.moveToNext() );
				strWhereGroupsIDs = strWhereGroupsIDs.substring( 4 );
				// The trailing " AND " lets the DELETED=0 filter be appended directly in the
				// titles query.
				strWhereGroupsIDs = "(" + strWhereGroupsIDs + ") AND ";
			}
			crp.close();
			
			if( strWhereGroupsIDs.length()>0 ) {
				final Cursor curg = getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
					new String[] {
							ContactsContract.Groups.TITLE,									// 0
						},
					strWhereGroupsIDs + ContactsContract.Groups.DELETED + "=0", null, null);
	        	
	        	String sGroupTitles = "";
	        	if( curg.moveToFirst() ) {
	        		do {
	        			sGroupTitles += ", " + curg.getString( 0 );
	        		} while( curg.moveToNext() );
	        		// The titles are joined with ", " and the leading separator dropped, so titles
	        		// "A" and "B" become "A, B".
	        		sGroupTitles = sGroupTitles.substring( 2 );

	        		alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_groups), iCursorPos));
		            arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
		        	arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_GROUP);
		        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_NONE);
		        	// The row label is a fixed English "Groups", not a resource string. A tap on
		        	// the row opens the same group dialog as the menu.
		        	arrayOfValuesCurrent[CDMP_LABEL] = "Groups";
		        	arrayOfValuesCurrent[CDMP_DATA] = sGroupTitles;
		        	arrayOfValuesCurrent[CDMP_DATAID] = "";
		            matrixCursor.addRow( arrayOfValuesCurrent );
		            iCursorPos++;
	        	}
	        	curg.close();
			}
	    }

    	// Get all Websites
        String wsWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] wsWhereParams = new String[]{id,
                Website.CONTENT_ITEM_TYPE};
		Cursor wsCur = cr.query(ContactsContract.Data.CONTENT_URI, 
				new String[] {
						Website.DATA, 					// 0
						Website.TYPE,					// 1
						Website.LABEL,					// 2
				}, wsWhere, wsWhereParams, null);
		
		// Website labels come from a local switch over the type. A type the switch does not list
		// keeps "Unknown", and a custom type with a null label falls back to the localized unknown
		// string.
		if (wsCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_website), iCursorPos));
			do {			
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
	        	arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_WEBSITE);
	        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_NONE);
	        	if( !wsCur.isNull(1) ) {
	            	String sType = "Unknown";
	            	switch( wsCur.getInt( 1 ) ) {
		            	case Website.TYPE_CUSTOM:
		            		sType = wsCur.getString(2);
		            		break;
		            	case Website.TYPE_HOMEPAGE:
		            		sType = getResources().getString(R.string.contact_details_website_homepage);
		            		break;
		            	case Website.TYPE_BLOG:
		            		sType = getResources().getString(R.string.contact_details_website_blog);
		            		break;
		            	case Website.TYPE_PROFILE:
		            		sType = getResources().getString(R.string.contact_details_website_profile);
		            		break;
		            	case Website.TYPE_HOME:
		            		sType = getResources().getString(R.string.contact_details_website_home);
		            		break;
		            	case Website.TYPE_WORK:
		            		sType = getResources().getString(R.string.contact_details_website_work);
		            		break;
		            	case Website.TYPE_FTP:
		            		sType = getResources().getString(R.string.contact_details_website_ftp);
		            		break;
		            	case Website.TYPE_OTHER:
		            		sType = getResources().getString(R.string.contact_details_website_other);
		            		break;
	            	}
	            	if( sType==null ) {
	            		sType = getResources().getString(R.string.contact_details_unknown);
	            	}
	            	arrayOfValuesCurrent[CDMP_LABEL] = sType;
	        	} else {
        	        arrayOfValuesCurrent[CDMP_LABEL] = getResources().getString(R.string.contact_details_unknown);
	        	}
	            arrayOfValuesCurrent[CDMP_DATA] = wsCur.getString(0);
	        	// Website rows keep dataid empty; a tap opens the shown address in a browser
	        	// instead.
	        	arrayOfValuesCurrent[CDMP_DATAID] = "";
	            matrixCursor.addRow( arrayOfValuesCurrent );
	            iCursorPos++;
				} while ( wsCur.moveToNext() );
		}
		wsCur.close();
        
    	// Get events
        String eventWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] eventWhereParams = new String[]{id,
                Event.CONTENT_ITEM_TYPE};
		Cursor eventCur = cr.query(ContactsContract.Data.CONTENT_URI,
		        new String[] {
		        	Data.DATA1,				// 0
                	Event.TYPE, 			// 1
                	Event.LABEL,			// 2
                	Event._ID,				// 3
		        }, // Which columns to return.
		        eventWhere, eventWhereParams, null);
		// Event rows get the event action and a delete sub-action. The data is the stored start
		// date string, and dataid is the Data row _id used by delete and by CreateOrUpdateEvent
		// when updating.
		if (eventCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_events), iCursorPos));
			do {			
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
	            arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_EVENT);
	            arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_DELETE);
	            if( !eventCur.isNull(1) ) {		              
	            	String sType = "Unknown";
	            	switch( eventCur.getInt( 1 ) ) {
		            	case Event.TYPE_CUSTOM:
		            		sType = eventCur.getString(2);
		            		break;
		            	case Event.TYPE_ANNIVERSARY:
		            		sType = getResources().getString(R.string.contact_details_events_anniversary);
		            		break;
		            	case Event.TYPE_OTHER:
		            		sType = getResources().getString(R.string.contact_details_events_other);
		            		break;
		            	case Event.TYPE_BIRTHDAY:
		            		sType = getResources().getString(R.string.contact_details_events_birthday);
		            		break;
	            	}
	            	if( sType==null ) {
	            		sType = getResources().getString(R.string.contact_details_unknown);
	            	}
	            	arrayOfValuesCurrent[CDMP_LABEL] = sType;
	        	} else {
        	        arrayOfValuesCurrent[CDMP_LABEL] = getResources().getString(R.string.contact_details_unknown);
	        	}
		        arrayOfValuesCurrent[CDMP_DATA] = eventCur.getString(0);
		        arrayOfValuesCurrent[CDMP_DATAID] = eventCur.getString(3);
		        matrixCursor.addRow( arrayOfValuesCurrent );
		        iCursorPos++;
				} while ( eventCur.moveToNext() );
		}
		eventCur.close();

    	// Get note
        String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
        String[] noteWhereParams = new String[]{id,
                CommonDataKinds.Note.CONTENT_ITEM_TYPE};
		Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI,
		        new String[] {
		        	CommonDataKinds.Note.NOTE,		// 0
		        }, // Which columns to return.
		        noteWhere, noteWhereParams, null);
		// Only the first note row is read, and a row is added only when its text is non-empty.
		if (noteCur.moveToFirst()) {
		    alContactItemListSections.add(new CallogDateSectionsInfo(getResources().getString(R.string.contact_details_note), iCursorPos));
	        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);		
        	arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(CDA_NOTE);
        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_NONE);
        	arrayOfValuesCurrent[CDMP_LABEL] = "Note";
	        arrayOfValuesCurrent[CDMP_DATA] = noteCur.getString(0);
	        if( arrayOfValuesCurrent[CDMP_DATA]!=null ) {
	        	if( arrayOfValuesCurrent[CDMP_DATA].length()>0 ) {
	        		arrayOfValuesCurrent[CDMP_DATAID] = "";
	        		matrixCursor.addRow( arrayOfValuesCurrent );
	        		iCursorPos++;
	        	}
	        }
		}
		noteCur.close();
			
		return matrixCursor;
	}
	
    /**
     * Required by OnScrollListener; scrolling needs no handling here.
     */
    @Override
    public void onScroll(AbsListView view,
            int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
	/**
	 * Shows the list chosen by bContactDetailsMode and hides the other. The header icon hints at
	 * what a header tap does: the recent-calls icon in contact mode; in call mode, the add-contact
	 * icon for an addable number, otherwise the contacts icon.
	 */
	public void SetViewScreenMode() {

    	if( bContactDetailsMode ) {
    		myContactDetailsListView.setVisibility(View.VISIBLE);
    		myCalllogDetailsListView.setVisibility(View.GONE);
    		ivHeaderActionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_unselected_recent));
    	} else {
    		myCalllogDetailsListView.setVisibility(View.VISIBLE);
    		myContactDetailsListView.setVisibility(View.GONE);
    		if( bNumberCanAdded ) {
    			ivHeaderActionIcon.setImageDrawable(getResources().getDrawable(R.drawable.sym_action_add_contact));
    		} else {
    			ivHeaderActionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_unselected_contacts));
    		}
    	}
	}
	
	@Override
	public void onClick(View view) {

	    switch (view.getId()) {
	        // A header tap switches lists for a known contact that has call rows. Otherwise, for
	        // an addable number, it opens insert-or-edit without awaiting a result, so no refresh
	        // follows.
	        case R.id.cld_contact_header: {
	        	if( iContactDetailsContactID>=0 && myCalllogDetailsListView.getCount()>0 ) {
	        		bContactDetailsMode =! bContactDetailsMode;
	        		SetViewScreenMode();
	        	} else if( bNumberCanAdded ) {
	        		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	        		intent.putExtra("phone", sDetailsItemPhoneNumber);
	        		intent.setType(Contacts.People.CONTENT_ITEM_TYPE);
	        		startActivity(intent);
	        	}
	        	}
	        	break;
	        // Same star toggle as the favorites menu item; the two must change together.
	        case R.id.cls_contact_starred:
	        	if( iContactDetailsContactID>=0 ) {
					ContentValues values = new ContentValues(1);
					values.put(ContactsContract.Contacts.STARRED, bContactStarred?0:1);
					getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, values, "contact_id" + " = " + String.valueOf(iContactDetailsContactID), null);
			    	new LoadContactItemListTask().execute();

			    	bContactStarred =! bContactStarred;

			    	if( bContactStarred ) {
		                ivHeaderStarredIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));        		
		        	} else {
		                ivHeaderStarredIcon.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));        		
		        	}
	        	}
	        	break;
	        case R.id.sms_button:
	            // The SMS button's tag is the row's number, set in bindView each time the row is
	            // bound.
	            final String number = (String) view.getTag();
	            if (! TextUtils.isEmpty(number)) {
	                final Intent smsIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("sms", number, null));
	                startActivity(smsIntent);
	            }
	            break;
	        case R.id.button_subaction:
	            // The sub-action button's tag is the row's cache, set in bindView, so iAction,
	            // iSubAction and dataid describe the row currently shown in that recycled view.
	            final ContactDetailsListItemCache lviCache = (ContactDetailsListItemCache) view.getTag();
	            final String sCurItemID;
	            if (lviCache != null) {	            	
	            	String sdata = (String) lviCache.viewData.getText();		            	
	            	if (! TextUtils.isEmpty(sdata)) {
	            		Intent intent;
			            // SMS sub-actions open an sms: intent with the shown number. Call
			            // sub-actions exist only on IM rows, and delete sub-actions only on event
			            // rows.
			            if( lviCache.iSubAction==CDA_SMS ) {
			            	intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", sdata, null));
		        			startActivity(intent);
			            } else if( lviCache.iSubAction==CDA_CALL ) {
			            	if( lviCache.iAction==CDA_IM ) {
			            		// For IM rows dataid holds the protocol number, stored by
			            		// MakeContactListCursor. A skype: call URI is launched only when
			            		// it is Skype's.
			            		final int protocol = Integer.valueOf(lviCache.dataid);
		            			if( protocol==Im.PROTOCOL_SKYPE ) {
		        	        		intent = new Intent(Intent.ACTION_VIEW); 
		        	        		intent.setData(Uri.parse("skype:" + sdata + "?call"));
		        	        		try {
		        	        			startActivity(intent);
		        	        		} catch( Exception e ) {
		        	        			Log.e(TAG, "CDA_IM - Application not found", e);
		        	        		}
		        	           	}
			            	}
			            } else if( lviCache.iSubAction==CDA_DELETE ) {
			            	// After confirmation, the event's Data row is deleted by its _id and
			            	// the contact list is reloaded.
			            	sCurItemID = lviCache.dataid;
			            	if( lviCache.iAction==CDA_EVENT ) {
			            		AlertDialog.Builder dcbuilder = new AlertDialog.Builder(this);
			            		dcbuilder.setMessage(getResources().getString(R.string.alertdialog_delete_group)+" "+sdata+"?")
			            			    .setCancelable(false)
			            			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            			        public void onClick(DialogInterface dialog, int id) {
			    					            getContentResolver().delete(ContactsContract.Data.CONTENT_URI, Data._ID + " = "+sCurItemID, null);
			    					            new LoadContactItemListTask().execute();  
			            			    	}
			            			    })
			            			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            			        public void onClick(DialogInterface dialog, int id) {
			            			           dialog.cancel();
			            			        }
			            			    });
			            			AlertDialog alert = dcbuilder.create();
			            			alert.show();
			            		}			            	
			            }
			            	}
	            	}
	            	break;
	    }
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves long presses to the list's onItemLongClick handling.
		return false;
	}	
	
	/**
	 * Shows the event dialog. An empty sCurDate means add, and sCurItemID is then a raw contact
	 * id; otherwise sCurItemID is the event's Data row _id and the dialog updates that row.
	 * sCurLabel preselects the type.
	 */
	public void CreateOrUpdateEvent(final String sCurItemID, final String sCurDate, final String sCurLabel) {

		final View vEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_event, null);
		final boolean bAddNewItem = sCurDate.length()==0;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(bAddNewItem ? R.string.menu_new_event : R.string.menu_rename_group );
		alert.setView(vEntryView);

		RadioButton rb0 = (RadioButton)vEntryView.findViewById(R.id.radio0Event);
		RadioButton rb1 = (RadioButton)vEntryView.findViewById(R.id.radio1Event);
		RadioButton rb2 = (RadioButton)vEntryView.findViewById(R.id.radio2Event);
		RadioButton rb3 = (RadioButton)vEntryView.findViewById(R.id.radio3Event);
		
		// The custom radio's id is captured so the listener can tell when the custom type is
		// picked.
		final int radio3EventID = rb3.getId();
		rb0.setText(getResources().getString(R.string.contact_details_events_birthday));
		rb1.setText(getResources().getString(R.string.contact_details_events_anniversary));
		rb2.setText(getResources().getString(R.string.contact_details_events_other));
		rb3.setText(getResources().getString(R.string.contact_details_events_custom));

		RadioGroup rgEvent = (RadioGroup)vEntryView.findViewById(R.id.radioGroupEvent);
		
		// the custom label can only be edited when the custom type is selected
		rgEvent.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					if( radio3EventID==checkedId )
					{
						((EditText)vEntryView.findViewById(R.id.editTextEvent)).setEnabled(true);
					} else {
						((EditText)vEntryView.findViewById(R.id.editTextEvent)).setEnabled(false);
					}
				}
			});
			
	    ((EditText)vEntryView.findViewById(R.id.editTextEvent)).setEnabled(false);
	    ((EditText)vEntryView.findViewById(R.id.editTextEvent)).setText("");
		
		// The shown label maps back to a type because the list built it from these same strings.
		// An empty label selects birthday, and any unmatched label selects custom with the label
		// prefilled; for example, "Wedding" checks the custom radio with "Wedding" in the text
		// field.
		if( sCurLabel.length()==0 || sCurLabel.compareTo(getResources().getString(R.string.contact_details_events_birthday))==0 ) {
			rb0.setChecked(true);
		} else if( sCurLabel.compareTo(getResources().getString(R.string.contact_details_events_anniversary))==0 ) {
			rb1.setChecked(true);
		} else if( sCurLabel.compareTo(getResources().getString(R.string.contact_details_events_other))==0 ) {
			rb2.setChecked(true);
		} else {
			rb3.setChecked(true);
			((EditText)vEntryView.findViewById(R.id.editTextEvent)).setEnabled(true);
			((EditText)vEntryView.findViewById(R.id.editTextEvent)).setText( sCurLabel );
		}
		
		if( sCurDate.length()>0 ) {
			DatePicker dp = (DatePicker)vEntryView.findViewById(R.id.datePickerEvent);
			// sCurDate has the form YYYY-MM-DD: characters 0-3 are the year, 5-6 the month and
			// 8-9 the day. A date without a year, --MM-DD, keeps the picker's year and has the
			// month at 2-3. DatePicker counts months from 0, hence the minus one. A date in any
			// other form leaves the picker on today's date.
			int iMonthPos = sCurDate.startsWith("--") ? 2 : 5;
			try {
				dp.updateDate( iMonthPos==2 ? dp.getYear() : Integer.valueOf(sCurDate.substring( 0, 4 )), Integer.valueOf(sCurDate.substring( iMonthPos, iMonthPos+2 ))-1, Integer.valueOf(sCurDate.substring( iMonthPos+3, iMonthPos+5 )) );
			} catch (NumberFormatException e) {
			} catch (IndexOutOfBoundsException e) {
			}
		}
		
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// A label is stored only for the custom type; the other types save an empty label.
				String sEventLabel = "";
				int iEventType;
				if( ((RadioButton)vEntryView.findViewById(R.id.radio0Event)).isChecked() ) {
					iEventType = CommonDataKinds.Event.TYPE_BIRTHDAY;
				} else if( ((RadioButton)vEntryView.findViewById(R.id.radio1Event)).isChecked() ) {
					iEventType = CommonDataKinds.Event.TYPE_ANNIVERSARY;
				} else if( ((RadioButton)vEntryView.findViewById(R.id.radio2Event)).isChecked() ) {
					iEventType = CommonDataKinds.Event.TYPE_OTHER;
				} else {
					iEventType = CommonDataKinds.Event.TYPE_CUSTOM;
					sEventLabel = ((EditText)vEntryView.findViewById(R.id.editTextEvent)).getText().toString();
				}
				
				final DatePicker dp = (DatePicker)vEntryView.findViewById(R.id.datePickerEvent);
				String sDateYear = String.valueOf(dp.getYear());
				String sDateMonth;
				// Month and day are zero-padded so the saved date has the YYYY-MM-DD form the
				// dialog parses back: month index 2 becomes "03" and day 7 becomes "07".
				if( dp.getMonth()+1<10 ) {
					sDateMonth = "0"+String.valueOf(dp.getMonth()+1); 
				} else {
					sDateMonth = String.valueOf(dp.getMonth()+1);
				}
				String sDateDay;
				if( dp.getDayOfMonth()<10 ) {
					sDateDay = "0"+String.valueOf(dp.getDayOfMonth());
				} else {
					sDateDay = String.valueOf(dp.getDayOfMonth()); 
				}
				
				// An insert that throws or returns no URI shows a toast and skips the reload; a
				// successful insert reloads the contact list.
				if( bAddNewItem ) {
					final ContentValues values = new ContentValues();

					values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
					values.put(CommonDataKinds.Event.RAW_CONTACT_ID, String.valueOf(sCurItemID));
					values.put(CommonDataKinds.Event.TYPE, iEventType);
					values.put(CommonDataKinds.Event.RAW_CONTACT_ID, String.valueOf(sCurItemID));
					values.put(CommonDataKinds.Event.LABEL, sEventLabel);
					values.put(CommonDataKinds.Event.START_DATE, sDateYear+"-"+sDateMonth+"-"+sDateDay);
					Uri created = null;
					try {
						created = getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
					} catch (Exception e) {
					}
					if (created == null) {
						Toast.makeText(CalllogDetails.this.getApplicationContext(), "Failed inserting the event!", Toast.LENGTH_SHORT).show();
					} else {
						new LoadContactItemListTask().execute();  
					}
				} else {
					// Updates the one Data row selected by _id in a batch. Failures are printed
					// and the list is not reloaded.
					final ArrayList <ContentProviderOperation>ops = new ArrayList<ContentProviderOperation>();
					
					ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(Data._ID + " = ?", new String[]{sCurItemID})
						.withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
						.withValue(CommonDataKinds.Event.START_DATE, sDateYear+"-"+sDateMonth+"-"+sDateDay)						
						.withValue(CommonDataKinds.Event.LABEL, sEventLabel)						
						.withValue(CommonDataKinds.Event.TYPE, iEventType)						
						.build());
					try {
						getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						new LoadContactItemListTask().execute();  
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		alert.setNegativeButton(android.R.string.cancel,
	        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
		alert.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
		
		// Contact mode: the row's action code picks what a tap does, and rows with empty text do
		// nothing.
		if( bContactDetailsMode ) {
            final ContactDetailsListItemCache lviCache = (ContactDetailsListItemCache) view.getTag();
            
            if (lviCache != null) {
            	String sdata = (String) lviCache.viewData.getText();		            	
            	
	            if (! TextUtils.isEmpty(sdata)) {

	            	Intent intent;
	            	switch( lviCache.iAction ) {
	    	            case CDA_CALL:
							// Hands the number back through the static strDialedNumber with the
							// CALL result and closes the screen.
							setResult(ACTIVITY_RESULT_CODE_CALL);
					        aContactActivity.strDialedNumber = sdata;
							finish();
	    		        	break;
	    	            case CDA_SMS:	            	
	    		        	break;
	    	            case CDA_EMAIL:	            	
		            		intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", sdata, null));
		        			try {
		        				startActivity(intent);
		        			} catch( Exception e ) {
		        				Log.e(TAG, "CDA_EMAIL - Application not found", e);
		        			}
	    		        	break;
	    	            case CDA_IM:
				            String shost = (String) lviCache.viewLabel.getText();		            	
		        			int protocol = Integer.valueOf(lviCache.dataid);
		            		// A custom protocol (-1) keeps the shown label as the host name. Otherwise
		            		// the name comes from lookupProviderNameFromId, which returns null for
		            		// unlisted protocols. The isEmpty test then skips the launch.
		            		if( protocol!=Im.PROTOCOL_CUSTOM ) {
		            			shost = lookupProviderNameFromId( protocol );
		            		}
	        	            if (! TextUtils.isEmpty(shost) && ! TextUtils.isEmpty(sdata)) {
	        	            	if( protocol==Im.PROTOCOL_SKYPE ) {
		        	        		intent = new Intent(Intent.ACTION_VIEW); 
		        	        		intent.setData(Uri.parse("skype:" + sdata + "?chat"));
	        	            	} else { 
		        	        		final String authority = shost.toLowerCase();
		        	        		final Uri imUri = new Uri.Builder().scheme("imto").authority(authority).appendPath(sdata).build();
		        	        		intent = new Intent(Intent.ACTION_SENDTO, imUri);
	        	            	}
		        				try {
		        					startActivity(intent);
		        				} catch( Exception e ) {
		        					Log.e(TAG, "CDA_IM - Application not found", e);
		        				}
	        	            }
	    		        	break;
	    	            case CDA_ORGANIZATION:	            	
	    		        	break;
	    	            case CDA_ADDRESS:	    	            	
			        		if( !TextUtils.isEmpty(lviCache.dataid) ) {
								// The Data row URI is built from the stored _id; rows without an
								// id are ignored.
								final Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, Long.valueOf(lviCache.dataid));
			    	        	intent = new Intent(Intent.ACTION_VIEW, uri);
			        			try {
			        				startActivity(intent);
			        			} catch( Exception e ) {
			        				Log.e(TAG, "CDA_ADDRESS - Application not found", e);
			        			}
			        		}
	    		        	break;
	    	            case CDA_NOTE:	    	            	
	    		        	break;
	    	            case CDA_WEBSITE:	 
	    		        	if( !sdata.startsWith("http://")
	    		        		&& !sdata.startsWith("https://")  ) {
	    		        		sdata = "http://" + sdata;
	    		        	}
				        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sdata));
		        			try {
		        				startActivity(intent);
		        			} catch( Exception e ) {
		        				Log.e(TAG, "CDA_WEBSITE - Application not found", e);
		        			}
	    		        	break;
	    	            case CDA_GROUP:
	    		        	DoContactAction(MENU_CONTACT_GROUPS);
	    		        	break;
	    	            case CDA_EVENT:
	    		        	// The event's data is its date string and the label its shown type, so
	    		        	// the dialog opens prefilled in update mode.
	    		        	CreateOrUpdateEvent(lviCache.dataid, sdata, lviCache.viewLabel.getText().toString());
	    		        	break;
	            	}
	            }
            }
		} else {
		
			// Call mode: a tap dials only when the SMS button is shown. bindView hides it for
			// entries with no name whose number is empty, unknown or private.
			final CalllogDetailsListItemCache item = (CalllogDetailsListItemCache) view.getTag();
            
			if ( item.btnSMS.isShown() ) {		        
				final String number = (String) item.btnSMS.getTag();
				if (!TextUtils.isEmpty(number)) {
					setResult(ACTIVITY_RESULT_CODE_CALL);
			        aContactActivity.strDialedNumber = number;
					finish();
	            }
			}
		}
	}
	                    
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		String sdata = "";
		
		// The long-press text is the contact row's data or the call row's number, and it is
		// offered for copying to the clipboard.
		if( bContactDetailsMode ) {
            final ContactDetailsListItemCache lviCache = (ContactDetailsListItemCache) view.getTag();
            
            if (lviCache == null) {
	                return false;
	            }
	            sdata = (String) lviCache.viewData.getText();
	            if (TextUtils.isEmpty(sdata)) {
                    return false;
                }
		} else {
		
			final CalllogDetailsListItemCache item = (CalllogDetailsListItemCache) view.getTag();
            
			if ( item.btnSMS.isShown() ) {
				final String number = (String) item.btnSMS.getTag();
				if (TextUtils.isEmpty(number)) {
	                return false;
	            }
	            sdata = number;
			}
		}
		
		AlertDialog.Builder cmbuilder = new AlertDialog.Builder(this);

		String[] itemsSrc = new String[1];
		itemsSrc[0] = getResources().getString(R.string.copy_to_clipboard);

		final String sValue = sdata;
		cmbuilder.setItems(itemsSrc, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Uses the older text ClipboardManager API, which takes plain text through
		    	// setText.
		    	ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
		        clipboard.setText(sValue);
		        Toast.makeText(getApplicationContext(), sValue+" "+getResources().getString(R.string.copy_to_clipboard_done), Toast.LENGTH_LONG).show();
		    }
		});

		AlertDialog cmalert = cmbuilder.create();
		cmalert.show();
		
		return true;
	}	

    /**
     * Maps an IM protocol constant to the lowercase host used in the imto: URI. It returns null
     * for any protocol not listed, and onItemClick then skips the launch.
     */
    public static String lookupProviderNameFromId(int protocol) {
        switch (protocol) {
            case Im.PROTOCOL_AIM:
                return "aim";
            case Im.PROTOCOL_MSN:
                return "msn";
            case Im.PROTOCOL_YAHOO:
                return "yahoo";
            case Im.PROTOCOL_SKYPE:
                return "skype";
            case Im.PROTOCOL_QQ:
                return "qq";
            case Im.PROTOCOL_GOOGLE_TALK:
                return "gtalk";
            case Im.PROTOCOL_ICQ:
                return "icq";
            case Im.PROTOCOL_JABBER:
                return "jabber";
        }
        return null;
    }

			    		      
	/**
	 * View holder stored as each call row's tag in newView, so bindView and the click handlers
	 * avoid repeated findViewById calls.
	 */
	static final class CalllogDetailsListItemCache {

		public View 		header;
		public TextView		headerText;
		public ImageView 	btnCallType;
		public TextView 	viewTimeDuration;
	    public TextView 	viewNumberLabel;
		public TextView 	viewNumber;
		public ImageView 	btnSMS;
		public String		id;
		public String		contactid;
		public TextView		calllogDualSIMName;

    }

	/**
	 * Runs on the UI thread from a task's onPostExecute, after the matching sections list has been
	 * swapped in, so the headers and the cursor agree.
	 */
	private void SetCalllogDetailsListCursor(final Cursor cur)
	{
    	if( cur!=null ) {
	    	cur.getCount();

	    	// The adapter is created in onCreate before any task starts, so after that the else
	    	// branch runs.
	    	if (myCalllogDetailsListAdapter == null ) {
	    		startManagingCursor( cur );
	    		myCalllogDetailsListAdapter = new CalllogDetailsListAdapterClass(CalllogDetails.this, cur );
	    	} else {			    		
		        try {
		        	// The old cursor is deactivated before the swap. The first swap finds no
		        	// cursor, which the empty catch absorbs; CursorAdapter.changeCursor then
		        	// closes the old cursor.
		        	myCalllogDetailsListAdapter.getCursor().deactivate();
		        } catch (NullPointerException e) {
		        }			    	    						    	
		        myCalllogDetailsListAdapter.changeCursor( cur );
	    	}

	    	myCalllogDetailsListView.invalidate();
	    	
    		// Scrolls to the tapped entry's row, or to the top when the offset stayed 0.
    		myCalllogDetailsListView.setSelection(iCalllogTopIdxScrollItemOffset);
    	}
	}
	

    /**
     * Binds call rows and draws a date header on the first row of each day. The SectionIndexer
     * methods read alCalllogItemListSections, which must list ascending start rows.
     */
    private class CalllogDetailsListAdapterClass extends	ResourceCursorAdapter implements SectionIndexer {

        final int	ITEM_ID_INDEX			= 0;
        final int	DISPLAY_NAME_INDEX  	= 1;
        final int	PHONE_NUMBER_INDEX  	= 2;
        final int	PHONE_TYPE_INDEX    	= 3;
        final int	PHONE_LABEL_INDEX   	= 4;
        final int	PHOTO_ID_INDEX      	= 5;
        final int	CONTACT_ID_INDEX    	= 6;
        final int	ORG_TITLE_INDEX    		= 7;
        final int	CALLLOG_ID_TYPE			= 8;
        final int	CALLLOG_ID_DATE 		= 9;
        final int	CALLLOG_ID_DURATION		= 10;
        final int	MATCH_NAME_INDEX 		= 11;
        final int	MATCH_NUMBERINDEX 		= 12;
        final int	MATCH_ORGTITLE_INDEX 	= 13;
        final int	CALLLOG_ID_REPEATS		= 14;
        /**
         * Column 15, the history index, is not read by this adapter.
         */
        final int	CALLLOG_SIMID			= 16;

        /**
         * Three icon sets for incoming, outgoing and missed calls: plain, SIM 1 and SIM 2.
         * bindView picks between them by the SIM column.
         */
        private Drawable		mDrawableIncoming;
        private Drawable		mDrawableOutgoing;
        private Drawable		mDrawableMissed;
        
        private Drawable		mDrawableIncoming1;
        private Drawable		mDrawableOutgoing1;
        private Drawable		mDrawableMissed1;
        
        private Drawable		mDrawableIncoming2;
        private Drawable		mDrawableOutgoing2;
        private Drawable		mDrawableMissed2;

        public CalllogDetailsListAdapterClass(Context context, Cursor cur) {
            super(context, R.layout.calllog_details_list_item, cur, false);
            
            mDrawableIncoming = getResources().getDrawable(R.drawable.type_calllog_incoming);
            mDrawableOutgoing = getResources().getDrawable(R.drawable.type_calllog_outgoing);
            mDrawableMissed = getResources().getDrawable(R.drawable.type_calllog_missed);

            mDrawableIncoming1 = getResources().getDrawable(R.drawable.type_calllog_incoming1);
            mDrawableOutgoing1 = getResources().getDrawable(R.drawable.type_calllog_outgoing1);
            mDrawableMissed1 = getResources().getDrawable(R.drawable.type_calllog_missed1);
            
            mDrawableIncoming2 = getResources().getDrawable(R.drawable.type_calllog_incoming2);
            mDrawableOutgoing2 = getResources().getDrawable(R.drawable.type_calllog_outgoing2);
            mDrawableMissed2 = getResources().getDrawable(R.drawable.type_calllog_missed2);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final View view 					= super.newView(context, cursor, parent);
            final CalllogDetailsListItemCache 	cache = new CalllogDetailsListItemCache();

            cache.header 			= view.findViewById(R.id.header);
            cache.headerText 		= (TextView)view.findViewById(R.id.header_text);
            cache.btnCallType 		= (ImageView)view.findViewById(R.id.calllog_type_icon);
            cache.viewTimeDuration 	= (TextView)view.findViewById(R.id.cld_time_duration);
            cache.viewNumber 		= (TextView)view.findViewById(R.id.cld_number);
            cache.viewNumberLabel 	= (TextView)view.findViewById(R.id.cld_number_label);
            cache.btnSMS 			= (ImageView)view.findViewById(R.id.sms_button);
            cache.calllogDualSIMName= (TextView)view.findViewById(R.id.calllog_dualsim_text);

        	// Taps on the SMS button go to the activity's onClick, which reads the number from the
        	// button's tag.
        	if( cache.btnSMS!=null ) {
        		cache.btnSMS.setOnClickListener(CalllogDetails.this);
        	}
            
            view.setTag(cache);

            return view;
		}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	String strDuration;
        	int  type;

            final CalllogDetailsListItemCache cache = (CalllogDetailsListItemCache) view.getTag();
            final String name = cursor.getString(DISPLAY_NAME_INDEX);
            final String number = cursor.getString(PHONE_NUMBER_INDEX);
 
            // The tag is reset on every bind because row views are recycled.
            cache.btnSMS.setTag(number);
            cache.btnSMS.setVisibility(View.VISIBLE);

            cache.id = cursor.getString(ITEM_ID_INDEX);
            cache.contactid = cursor.getString(CONTACT_ID_INDEX);
            // Named entries show the phone label, when a type exists, and the number. Unnamed
            // entries show only a real number; for empty, unknown or private numbers the SMS
            // button becomes INVISIBLE, which keeps its space in the layout.
            if (! TextUtils.isEmpty(name)) {
                if (! cursor.isNull(PHONE_TYPE_INDEX)) {
                    cache.viewNumberLabel.setVisibility(View.VISIBLE);
                    final int labelType = cursor.getInt(PHONE_TYPE_INDEX);
                    final String label = cursor.getString(PHONE_LABEL_INDEX);
                    cache.viewNumberLabel.setText(Phone.getTypeLabel(context.getResources(), labelType, label));
                } else {
                    cache.viewNumberLabel.setVisibility(View.GONE);
                }

	                cache.viewNumber.setText(number, TextView.BufferType.SPANNABLE);
	                cache.viewNumber.setVisibility(View.VISIBLE);
            } else {
            	cache.viewNumberLabel.setVisibility(View.GONE);
            	cache.viewNumber.setVisibility(View.GONE);
	            if (TextUtils.isEmpty(number)) {
	            	cache.btnSMS.setVisibility(View.INVISIBLE);
	        	} else {
	        		if( number.equals(aContactActivity.UNKNOWN_NUMBER) ) {
		            	cache.btnSMS.setVisibility(View.INVISIBLE);
	        		} else if( number.equals(aContactActivity.PRIVATE_NUMBER) ) {
		            	cache.btnSMS.setVisibility(View.INVISIBLE);
	        		} else {
		                cache.viewNumber.setText(number, TextView.BufferType.SPANNABLE);
		                cache.viewNumber.setVisibility(View.VISIBLE);
		            }
	        	}
            }

    		type = cursor.getInt(CALLLOG_ID_TYPE);
        	
        	long date = cursor.getLong(CALLLOG_ID_DATE);
        	int	 flags = DateUtils.FORMAT_SHOW_TIME;
        	
        	// Only the time of day is shown, since the day is already in the section header.
        	strDuration = DateUtils.formatDateTime(context, date, flags);
        	
        	int isimidnum = cursor.getInt(CALLLOG_SIMID);
        	
			long duration = cursor.getLong(CALLLOG_ID_DURATION);
			long minutes = 0;
			// The duration is in seconds: 125 gives 2 minutes and 5 seconds, shown as "(2:05)".
			// Values under 60 keep 0 minutes.
			if( duration>=60 ) {
				minutes = duration / 60;
				duration = duration - minutes*60;
			}
			long seconds = duration;
        	
	        strDuration += " ("+String.format("%d:%02d",minutes,seconds)+")";
        	
        	cache.viewTimeDuration.setText(strDuration);
        	
    		// Reads the static setting directly rather than the activity's snapshot. With SIM
    		// names, values 1 to 6 show the slot name and background, taken from arrays indexed by
    		// isimidnum-1, beside a plain icon.
    		if( aContactActivity.bUseNamesSIMInHistory ) {
    			if( isimidnum>=1 && isimidnum<=6 ) {
    	        	cache.calllogDualSIMName.setVisibility(View.VISIBLE);
    	        	
    	    		switch( type ) {
    		            case Calls.INCOMING_TYPE:
    		            	cache.btnCallType.setImageDrawable(mDrawableIncoming);
    		            	break;
    		            case Calls.OUTGOING_TYPE:
    		            	cache.btnCallType.setImageDrawable(mDrawableOutgoing);
    		            	break;
    		            case Calls.MISSED_TYPE:
    		            	cache.btnCallType.setImageDrawable(mDrawableMissed);
    		            	break;        	
    		        }
    	    		cache.calllogDualSIMName.setText(aContactActivity.sSIMSlotsNames[isimidnum-1]);
    	    		cache.calllogDualSIMName.setBackgroundDrawable(aContactActivity.mSIMSlotsBackground[aContactActivity.sSIMSlotsBGValues[isimidnum-1]]);
    			} else {
    	        	cache.calllogDualSIMName.setVisibility(View.GONE);
    	        	
    	    		switch( type ) {
    		            case Calls.INCOMING_TYPE:
    		            	cache.btnCallType.setImageDrawable(mDrawableIncoming);
    		            	break;
    		            case Calls.OUTGOING_TYPE:
    		            	cache.btnCallType.setImageDrawable(mDrawableOutgoing);
    		            	break;
    		            case Calls.MISSED_TYPE:
    		            	cache.btnCallType.setImageDrawable(mDrawableMissed);
    		            	break;        	
    		        }
    			}
        	} else  {
        		cache.calllogDualSIMName.setVisibility(View.GONE);
        		
	    		// Without SIM names, SIM 1 and SIM 2 pick their own icon variants and 0 uses the
	    		// plain icon.
	    		switch( type ) {
		            case	Calls.INCOMING_TYPE:
		            	if( isimidnum==2 ) {
		            		cache.btnCallType.setImageDrawable(mDrawableIncoming2);
		            	} else if( isimidnum==1 ) {
		            		cache.btnCallType.setImageDrawable(mDrawableIncoming1);
		            	} else {
			            	cache.btnCallType.setImageDrawable(mDrawableIncoming);
		            	}		               	
		                break;
		            case Calls.OUTGOING_TYPE:
		            	if( isimidnum==2 ) {
		            		cache.btnCallType.setImageDrawable(mDrawableOutgoing2);
		            	} else if( isimidnum==1 ) {
		            		cache.btnCallType.setImageDrawable(mDrawableOutgoing1);
		            	} else {
			            	cache.btnCallType.setImageDrawable(mDrawableOutgoing);
		            	}		             
		            	break;
		            case Calls.MISSED_TYPE:
		            	if( isimidnum==2 ) {
		            		cache.btnCallType.setImageDrawable(mDrawableMissed2);
		            	} else if( isimidnum==1 ) {
		            		cache.btnCallType.setImageDrawable(mDrawableMissed1);
		            	} else {
			            	cache.btnCallType.setImageDrawable(mDrawableMissed);
		            	}		            
		            	break;        	
		        }
        	}
        }

        /* ++++++++++++++++ UI bindings for main view ++++++++++++++++++++++++ */
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The base class binds the row first, then the section header is shown or hidden for
            // this position.
            View v = super.getView(position, convertView, parent);
            bindSectionHeader(v, position);
            return v;
        }

        private void bindSectionHeader(View view, int position)
        {
            final CalllogDetailsListItemCache cache = (CalllogDetailsListItemCache) view.getTag();
            
            if (cache.header != null) {
                final int section = getSectionForPosition(position);
                // A header is shown only on the row where a section starts. Rows before the first
                // section get section -1, whose position -1 never equals a row, so they get no
                // header.
                if (getPositionForSection(section) == position) {

                    final String title = alCalllogItemListSections.get(section).DATE;
                    if( ! TextUtils.isEmpty(title)) {
                        cache.headerText.setText( title );
                        cache.header.setVisibility(View.VISIBLE);
                    } else {
                        cache.header.setVisibility(View.GONE);
                    }
                } else {
                    cache.header.setVisibility(View.GONE);
                }
            } 
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor( cursor );
        }

        /* ++++++++++++++++ SectionIndexer implementations ++++++++++++++++ */
        @Override
        public String convertToString(Cursor cursor)
        {
        	return cursor.getString(DISPLAY_NAME_INDEX);
        }

        /**
         * Returns the position where a given section starts.
         */
        public int getPositionForSection(int sectionIndex) {
            // Returns -1 for indices outside the list, which getSectionForPosition treats as "at
            // or before" any position.
            return ((sectionIndex>=0) && (sectionIndex<alCalllogItemListSections.size())) ? alCalllogItemListSections.get(sectionIndex).CURSORPOS : -1;
        }

        /**
         * This returns the section for given position index. 
         * 
         * It narrows the range of sections until the last one starting at or before the position is found.
         */
        public int getSectionForPosition(int position) {
            int start = 0;
            int end = alCalllogItemListSections.size();

            while (start != end) {
                // The pivot sits a quarter of the way into [start, end), which is always inside
                // the range, so the loop narrows and ends. With starts 0, 3 and 7 and position 5,
                // start moves to 1 and then 2, pivot 2 gives 7 > 5, end becomes 2, and the result
                // is section 1.
                int pivot = start + (end - start) / 4;
                int value = getPositionForSection(pivot);
                if( value <= position ) {
                    start = pivot + 1;
                } else {
                    end = pivot;
                }
            }

            return start - 1;
        }

        /**
         * Returns the sections for the list view.
         */ 
        public Object[] getSections()
        {
            // Returns the CallogDateSectionsInfo objects themselves, in section order.
            return alCalllogItemListSections.toArray();
        }
    }
   
    
	/**
	 * View holder stored as each contact row's tag. It also holds the row's action codes and
	 * dataid, which the click handlers read.
	 */
	static final class ContactDetailsListItemCache {

		public View 		header;
		public TextView		headerText;
		public TextView		viewLabel;
		public TextView		viewData;
		public View 		Divider;
		public ImageView 	btnAction;
		public ImageView 	btnSubaction;
		public int			iAction;
		public int			iSubAction;
		public String		dataid;

    }

	private void SetContactDetailsListCursor(final Cursor cur)
	{
    	if( cur!=null ) {
	    	cur.getCount();

	    	if (myContactDetailsListAdapter == null ) {
	    		startManagingCursor( cur );
	    		myContactDetailsListAdapter = new ContactDetailsListAdapterClass(CalllogDetails.this, cur );
	    	} else {			    		
		        try {
		        	myContactDetailsListAdapter.getCursor().deactivate();
		        } catch (NullPointerException e) {
		        }			    	    						    	
		        myContactDetailsListAdapter.changeCursor( cur );
	    	}

	    	myContactDetailsListView.invalidate();
    		
	    	// Each rebuild scrolls the contact list back to its first row.
	    	myContactDetailsListView.setSelection(0);
    	}
	}

    /**
     * Binds contact detail rows and draws a category header, such as phones or e-mails, on the
     * first row of each section, using alContactItemListSections.
     */
    private class ContactDetailsListAdapterClass extends	ResourceCursorAdapter implements SectionIndexer {

        private  Drawable[]	mActionsIcons;
        
        public ContactDetailsListAdapterClass( Context context, Cursor cur ) {
            super(context, R.layout.contact_details_list_item, cur, false);
            
            // One icon per action code, indexed from CDA_NONE (0) to CDA_DELETE (11); a new code
            // needs an entry here.
            mActionsIcons = new Drawable[12];
            
            mActionsIcons[0] = getResources().getDrawable(R.drawable.sym_action_none);
            mActionsIcons[1] = getResources().getDrawable(R.drawable.sym_action_call);
            mActionsIcons[2] = getResources().getDrawable(R.drawable.sym_action_sms);
            mActionsIcons[3] = getResources().getDrawable(R.drawable.sym_action_email);
            mActionsIcons[4] = getResources().getDrawable(R.drawable.sym_action_chat);
            mActionsIcons[5] = getResources().getDrawable(R.drawable.sym_action_organization);
            mActionsIcons[6] = getResources().getDrawable(R.drawable.sym_action_map);
            mActionsIcons[7] = getResources().getDrawable(R.drawable.sym_action_note);
            mActionsIcons[8] = getResources().getDrawable(android.R.drawable.ic_menu_mylocation);
            mActionsIcons[9] = getResources().getDrawable(R.drawable.sym_action_group);
            mActionsIcons[10] = getResources().getDrawable(android.R.drawable.ic_menu_day);
            mActionsIcons[11] = getResources().getDrawable(android.R.drawable.ic_menu_delete);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            final View view 					= super.newView(context, cursor, parent);
            final ContactDetailsListItemCache 	cache = new ContactDetailsListItemCache();

            cache.header 		= view.findViewById(R.id.header);
            cache.headerText 	= (TextView)view.findViewById(R.id.header_text);
            cache.Divider 		= view.findViewById(R.id.divider);
            cache.viewLabel 	= (TextView)view.findViewById(R.id.view_label);
            cache.viewData 		= (TextView)view.findViewById(R.id.view_data);
            cache.btnAction 	= (ImageView)view.findViewById(R.id.button_action);
            cache.btnSubaction 	= (ImageView)view.findViewById(R.id.button_subaction);

        	// Sub-action taps go to the activity's onClick, which finds the row through the
        	// button's tag.
        	if( cache.btnSubaction!=null ) {
        		cache.btnSubaction.setOnClickListener(CalllogDetails.this);
        	}
            
            view.setTag(cache);

            return view;
		}

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final ContactDetailsListItemCache cache = (ContactDetailsListItemCache) view.getTag();

	        cache.viewLabel.setText(cursor.getString(CDMP_LABEL));
            cache.viewData.setText(cursor.getString(CDMP_DATA));
            cache.iAction = cursor.getInt(CDMP_ACTION);
            cache.iSubAction = cursor.getInt(CDMP_SUBACTION);
            // The button's tag is the cache itself, refreshed on each bind, so onClick sees this
            // row's codes and dataid.
            cache.btnSubaction.setTag(cache);
            cache.dataid = cursor.getString(CDMP_DATAID);

            // Action 0 hides the main icon. Any other code shows the icon at that index.
            if( cache.iAction>0 ) {
            	cache.btnAction.setVisibility(View.VISIBLE);
            	cache.btnAction.setImageDrawable(mActionsIcons[cache.iAction]);
            } else {
            	cache.btnAction.setVisibility(View.GONE);
            }
            
            // A sub-action shows both its button and the divider before it; code 0 hides both.
            if( cache.iSubAction>0 ) {
            	cache.Divider.setVisibility(View.VISIBLE);
            	cache.btnSubaction.setVisibility(View.VISIBLE);
            	cache.btnSubaction.setImageDrawable(mActionsIcons[cache.iSubAction]);
            } else {
            	cache.Divider.setVisibility(View.GONE);
            	cache.btnSubaction.setVisibility(View.GONE);
            }
        }

        /* ++++++++++++++++ UI bindings for main view ++++++++++++++++++++++++ */
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);
            bindSectionHeader(v, position);
            return v;
        }

        private void bindSectionHeader(View view, int position)
        {
            final ContactDetailsListItemCache cache = (ContactDetailsListItemCache) view.getTag();
            
            if (cache.header != null) {
                final int section = getSectionForPosition(position);
                // Same first-row-of-section rule as the call list adapter, but over the contact
                // sections.
                if (getPositionForSection(section) == position) {

                    final String title = alContactItemListSections.get(section).DATE;
                    if( ! TextUtils.isEmpty(title)) {
                        cache.headerText.setText( title );
                        cache.header.setVisibility(View.VISIBLE);
                    } else {
                        cache.header.setVisibility(View.GONE);
                    }
                } else {
                    cache.header.setVisibility(View.GONE);
                }
            } 
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor( cursor );
        }

        /* ++++++++++++++++ SectionIndexer implementations ++++++++++++++++ */
        @Override
        public String convertToString(Cursor cursor)
        {
        	return cursor.getString(CDMP_LABEL);
        }

        /**
         * Returns the position where a given section starts.
         */
        public int getPositionForSection(int sectionIndex) {
            return ((sectionIndex>=0) && (sectionIndex<alContactItemListSections.size())) ? alContactItemListSections.get(sectionIndex).CURSORPOS : -1;
        }

        /**
         * This returns the section for given position index. 
         * 
         * It narrows the range of sections until the last one starting at or before the position is found.
         */
        public int getSectionForPosition(int position) {
            int start = 0;
            int end = alContactItemListSections.size();

            while (start != end) {
                // Same quarter-pivot search as the call list adapter; it returns the last section
                // starting at or before the position, or -1.
                int pivot = start + (end - start) / 4;
                int value = getPositionForSection(pivot);
                if( value <= position ) {
                    start = pivot + 1;
                } else {
                    end = pivot;
                }
            }

            return start - 1;
        }

        /**
         * Returns the sections for the list view.
         */ 
        public Object[] getSections()
        {
            return alContactItemListSections.toArray();
        }
    }
   
}
