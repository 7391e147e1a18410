/*
 * Shows the contact groups from the contacts provider as a list and lets the user create, rename,
 * hide, delete and undelete them. LoadContactItemListTask builds an in-memory MatrixCursor in the
 * background through MakeGroupsListCursor. On the UI thread it then swaps in its section list and
 * hands the cursor to the adapter through SetGroupsDetailsListCursor. Each row's extra columns
 * carry the group id and the delete or undelete choice, and the adapter copies them into a per-row
 * cache kept in view tags, which the click handlers read back. Each provider write made from a
 * dialog is followed by a fresh load task.
 */
package ru.lanlaren.acontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Registers itself as listener for the header, the row subaction buttons and row clicks; its
 * scroll callbacks have empty bodies and onLongClick returns false.
 */
public class groupsDetails extends Activity implements AbsListView.OnScrollListener,
        View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "aContact+++ groupsDetails";


    private static final int ACTIVITY_RESULT_CODE_REFRESH = 1;
    
    /**
     * Item ids that onOptionsItemSelected switches on.
     */
    private static final int MENU_CREATE_NEW_GROUP = Menu.FIRST;
    private static final int MENU_SHOW_HIDE_DELETED_GROUPS = Menu.FIRST + 1;

    private MenuItem mMENU_NEW_GROUP;

    /**
     * Matrix cursor columns extra
     */
    public static String[] GROUPS_DETAILS_MATRIX_PROJECTION =
    {   

        "_id",			// 0 _id
        "action",		// 1 action
        "label",		// 2 label
        "subaction",	// 3 subaction
        "data_id",		// 4 dataid
        "subinfo"		// 5 subinfo
    };
    
    private ListView myGroupsDetailsListView;
    private GroupsDetailsListAdapterClass myGroupsDetailsListAdapter;

    // columns selected on matrix cursor
    final int CDMP_ACTION = 1;
    /**
     * Indexes into GROUPS_DETAILS_MATRIX_PROJECTION, where 0 is _id; MakeGroupsListCursor writes
     * and bindView reads columns only through these numbers, so they must follow that array's
     * order.
     */
    final int CDMP_LABEL = 2;
    final int CDMP_SUBACTION = 3;
    final int CDMP_DATAID = 4;
    final int CDMP_SUBINFO = 5;

    /**
     * Section start list read by the adapter's SectionIndexer methods; onPostExecute replaces the
     * whole reference with the task's own list instead of filling this one, so the background
     * thread never writes a list the adapter is reading.
     */
    public ArrayList<CallogDateSectionsInfo> alContactItemListSections; 

    /**
     * Subaction codes stored as text in the cursor; MakeGroupsListCursor gives each row CDA_DELETE
     * or CDA_UNDELETE, and bindView and onClick branch on those two.
     */
    final int CDA_NONE = 0;
    final int CDA_EDIT = 1;
    final int CDA_DELETE = 2;
    final int CDA_UNDELETE = 3;
    
    /**
     * When false the query keeps only rows with DELETED=0, so rows offering undelete appear only
     * after the menu turns this on.
     */
    boolean bShowDeletedGroups;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Has to come before setContentView so the inflated layout uses the chosen style.
	    ThemeUtils.SetTheme(this);
		setContentView(R.layout.groups_details);

	    bShowDeletedGroups = false;
	    
		// Empty list so the adapter's section methods have something to read before the first load
		// finishes.
		alContactItemListSections = new ArrayList<CallogDateSectionsInfo>();

	    View v = findViewById(R.id.groups_header);
	    // Tapping the header opens the new-group dialog through onClick.
	    v.setOnClickListener(this);

	    // Starts with no cursor, so the list is empty until the load task delivers one; since this
	    // field is now set, SetGroupsDetailsListCursor takes its changeCursor branch.
	    myGroupsDetailsListAdapter = new GroupsDetailsListAdapterClass(this, null);
	    myGroupsDetailsListView = ( ListView ) findViewById(R.id.groupsdetailslistview);
	    myGroupsDetailsListView.setOnCreateContextMenuListener(this);
	    myGroupsDetailsListView.setAdapter(myGroupsDetailsListAdapter);
	    myGroupsDetailsListView.setFastScrollEnabled(false);
	    myGroupsDetailsListView.setOnItemClickListener(this);
	    myGroupsDetailsListView.setOnScrollListener(this);
    		
    	// Every reload creates a new task instance, because an AsyncTask can be executed only
    	// once.
    	new LoadContactItemListTask().execute();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mMENU_NEW_GROUP = menu.add(0, MENU_CREATE_NEW_GROUP, 0, R.string.menu_new_group)
						.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_SHOW_HIDE_DELETED_GROUPS, 0, R.string.menu_show_hide_deleted_groups)
					.setIcon(R.drawable.sym_action_undelete);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
    
	/**
	 * Shows a one-field dialog; OK with non-empty text inserts a visible group with that title and
	 * reloads the list, while an empty title or Cancel writes nothing.
	 */
	public void CreateNewGroup(){
        LayoutInflater inflater = LayoutInflater.from(this);
        // Final so the OK listener can still reach the text field.
        final View textEntryView = inflater.inflate( R.layout.dialog_input_text, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.menu_new_group);
		alert.setView(textEntryView);								  
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	String svalue = ((EditText)textEntryView.findViewById(R.id.input_text_edit)).getText().toString();
				if (svalue.length()>0){
					// create new group
					ContentValues groupValues = new ContentValues();
					groupValues.put(android.provider.ContactsContract.Groups.TITLE, svalue);
					groupValues.put(android.provider.ContactsContract.Groups.GROUP_VISIBLE, 1);
					// The insert runs on the UI thread inside the click handler; only the reload
					// afterwards goes to the background.
					getContentResolver().insert(android.provider.ContactsContract.Groups.CONTENT_URI, groupValues);

					// reload groups
			    	new LoadContactItemListTask().execute();
				}
		    }
		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
		});
		alert.show();

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CREATE_NEW_GROUP: 
				CreateNewGroup();
				break;
			case MENU_SHOW_HIDE_DELETED_GROUPS: 
				// Flips the filter and rebuilds the list under the new setting.
				bShowDeletedGroups = !bShowDeletedGroups;
				new LoadContactItemListTask().execute();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Queries the groups summary and copies each group into one row of a new MatrixCursor with six
     * string columns, adding a single section entry when any group exists. It runs on the loading
     * task's background thread and fills the list passed in, which shadows the field of the same
     * name.
     */
    public Cursor MakeGroupsListCursor(ArrayList<CallogDateSectionsInfo> alContactItemListSections){ 
    	// Serves as each row's _id and its list position. The single section therefore starts at
    	// 0. It goes to the given list, which the loading task hands to the adapter.
    	int iCursorPos = 0;
    	
        // create Matrix cursor
        MatrixCursor matrixCursor = new MatrixCursor(GROUPS_DETAILS_MATRIX_PROJECTION);
    	// create Matrix cursor values container
        String[] arrayOfValuesCurrent = new String[GROUPS_DETAILS_MATRIX_PROJECTION.length];
        
        // Define the columns you want to get
        String[] PROJECTION = new String[] { 
        			android.provider.ContactsContract.Groups.TITLE,				//	0	Groups.TITLE
        			android.provider.ContactsContract.Groups._ID,				//  1   Groups._ID
        			android.provider.ContactsContract.Groups.GROUP_VISIBLE, 	//	2	Groups.GROUP_VISIBLE
        			android.provider.ContactsContract.Groups.SYSTEM_ID, 		//	3	Groups.SYSTEM_ID
        			android.provider.ContactsContract.Groups.SUMMARY_COUNT, 	//	4	Groups.SUMMARY_COUNT
        			android.provider.ContactsContract.Groups.DELETED			//	5	Groups.DELETED
        };
        // query
		// The summary URI supplies SUMMARY_COUNT. The selection keeps only groups with DELETED=0
		// unless deleted groups are being shown.
		Cursor grpCur = getContentResolver().query(android.provider.ContactsContract.Groups.CONTENT_SUMMARY_URI, 
    			PROJECTION, 
    			bShowDeletedGroups ? null : android.provider.ContactsContract.Groups.DELETED + "=0" , 
    			null,
    			null);
        
		// With no groups, no section is added and the returned cursor is empty, so the adapter's
		// section list stays empty too.
		if (grpCur.moveToFirst())
		{
	    	alContactItemListSections.add(new CallogDateSectionsInfo(
	    			getResources().getString(R.string.contact_details_groups),
	    			iCursorPos));

			do
			{
		        // row that we put into the cursor
		        arrayOfValuesCurrent[0] = String.valueOf(iCursorPos);	//_id
		        // Action is 1 for every row; bindView copies it into iAction.
		        arrayOfValuesCurrent[CDMP_ACTION] = String.valueOf(1);		//Kind = group
		        // Column 5 is DELETED read as text: exactly "1" makes the row offer undelete, any
		        // other value offers delete.
		        if (grpCur.getString(5).compareTo("1") == 0) {
		        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_UNDELETE);	//SUBACTION
		        } else {
		        	arrayOfValuesCurrent[CDMP_SUBACTION] = String.valueOf(CDA_DELETE);		//SUBACTION
		        }
		        arrayOfValuesCurrent[CDMP_LABEL] = grpCur.getString(0);			//Value = groupname
		        arrayOfValuesCurrent[CDMP_DATAID] = grpCur.getString(1);		//DATA.ID
		        // The subinfo text starts with the visible or hidden label; onItemClick sets its
		        // checkbox by testing this prefix, so further text must only be appended after it.
		        arrayOfValuesCurrent[CDMP_SUBINFO] = grpCur.getString(2).compareTo("1") == 0 ? 
		        		getResources().getString(R.string.groups_group_visible) : 
		        		getResources().getString(R.string.groups_group_unvisible);
		        if (!TextUtils.isEmpty(grpCur.getString(3))){
		        	//system group
		        	arrayOfValuesCurrent[CDMP_SUBINFO] += ", " + getResources().getString(R.string.groups_group_system);
		        }
		        // For a visible system group with 3 members the text becomes the visible label, ",
		        // ", the system label, a newline, then "3 " and the members label.
		        arrayOfValuesCurrent[CDMP_SUBINFO] += "\n" + grpCur.getString(4) + " " +  getResources().getString(R.string.groups_group_members);

		        matrixCursor.addRow(arrayOfValuesCurrent);
		        // Keeps _id equal to the row's list position, matching the section start of 0.
		        iCursorPos++;
			} while (grpCur.moveToNext());
		}		
		// The provider cursor is closed here; only the in-memory copy leaves this method.
		grpCur.close();
    	
        return matrixCursor;
    }

    

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}




	@Override
	public void onClick(View view) {
		switch (view.getId()){
	    	case R.id.groups_header:
		        CreateNewGroup();
		        break;
		        
	    	case R.id.button_subaction:
		        // Each subaction button carries its row cache as tag, set in bindView, so one
		        // handler serves all rows.
		        GroupsDetailsListItemCache lviCache = (GroupsDetailsListItemCache) view.getTag();
		        if (lviCache!=null){
		        	// Copied to a final local so the dialog listeners can use it even after the
		        	// row view is rebound to another group.
		        	final String curGroupID = lviCache.dataid;
		        	
		        	if (lviCache.iSubAction == CDA_DELETE){
		        		// delete group
					    AlertDialog.Builder dcbuilder = new AlertDialog.Builder(this);
					    // Not cancelable, so the dialog ends only through Yes or No.
					    dcbuilder.setMessage(getResources().getString(R.string.alertdialog_delete_group) + " " + lviCache.viewLabel.getText().toString() + "?")
					           .setCancelable(false)
					           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
							            // The group id goes straight into the selection; it comes
							            // from the DATA_ID column, filled from Groups._ID.
							            getContentResolver().delete(
							            		android.provider.ContactsContract.Groups.CONTENT_URI, 
							            		android.provider.ContactsContract.Groups._ID + " = " + curGroupID, 
							            		null);				        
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
		        	else if (lviCache.iSubAction == CDA_UNDELETE){
		        		//undelete group
					    AlertDialog.Builder dcbuilder = new AlertDialog.Builder(this);
					    dcbuilder.setMessage(getResources().getString(R.string.alertdialog_undelete_group) + " " + lviCache.viewLabel.getText().toString() + "?")
					           .setCancelable(false)
					           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					            	    // Named explicitly because this inside the listener refers
					            	    // to the listener object.
					            	    Context ctx = groupsDetails.this;

					            		// mark as not deleted
					        	        ContentValues values = new ContentValues(1);
					        	        // Resetting DELETED to 0 lets the group pass the default
					        	        // DELETED=0 filter again.
					        	        values.put(ContactsContract.Groups.DELETED, "0");
						            	ctx.getContentResolver().update(
						            			ContactsContract.Groups.CONTENT_URI, 
						            			values, 
						            			ContactsContract.Groups._ID +"="+ curGroupID, 
						            			null);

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
	    		break;
	    	}
	}
	
	

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	/**
	 * Edit the name and visibility of the clicked group
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
		// The row view's tag is the cache built in newView and filled in bindView.
		GroupsDetailsListItemCache lviCache = (GroupsDetailsListItemCache) view.getTag();
		if (lviCache!=null){
	        LayoutInflater inflater = LayoutInflater.from(this);
	        final View textEntryView = inflater.inflate( R.layout.dialog_edit_group, null);
	        final String sGroupID = lviCache.dataid;

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.menu_rename_group);
			// The fields are then prefilled from the row: the title from its label and the
			// checkbox from whether its subinfo text starts with the visible string.
			alert.setView(textEntryView);
			((EditText)textEntryView.findViewById(R.id.input_text_edit)).setText(lviCache.viewLabel.getText().toString());
			((CheckBox)textEntryView.findViewById(R.id.checkBoxVisible)).setChecked(
					lviCache.viewData.getText().toString().startsWith(getResources().getString(R.string.groups_group_visible)));
			((CheckBox)textEntryView.findViewById(R.id.checkBoxVisible)).setText(getResources().getString(R.string.groups_group_visible));
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	String svalue = ((EditText)textEntryView.findViewById(R.id.input_text_edit)).getText().toString();
			    	// Visibility is written as text "1" or "0", the same values
			    	// MakeGroupsListCursor compares against.
			    	String s = ((CheckBox)textEntryView.findViewById(R.id.checkBoxVisible)).isChecked() ? "1" : "0";
					// An empty title skips the whole update, so a visibility change made in the
					// same dialog is dropped too.
					if (svalue.length()>0){
						// update group title and visibility
						ContentValues values = new ContentValues(2);
						values.put(ContactsContract.Groups.TITLE, svalue);
						values.put(ContactsContract.Groups.GROUP_VISIBLE, s);
						getContentResolver().update(
								ContactsContract.Groups.CONTENT_URI,
								values,
								ContactsContract.Groups._ID + "=" + sGroupID,
								null);

						// reload groups
				    	new LoadContactItemListTask().execute();
					}
			    }
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.cancel();
			    }
			});
			alert.show();
		}
	}
    
    
    /**
     * Groups list adapter
     *
     */
    private class GroupsDetailsListAdapterClass extends ResourceCursorAdapter implements SectionIndexer {

        /**
         * Drawable indicators 
         */
        private Drawable mActionsIconsDelete;  
        private Drawable mActionsIconsEdit;  
        private Drawable mActionsIconsUndelete;  

        /**
         * Constructor
         * @param context
         * @param cur
         */
    	public GroupsDetailsListAdapterClass(Context context, Cursor cur) {
    		// autoRequery is false; the list changes only when a load task swaps in a new cursor.
    		super(context, R.layout.contact_details_list_item, cur, false);
    		
            // Icons are loaded once here and shared by every row.
            mActionsIconsDelete  = getResources().getDrawable(android.R.drawable.ic_menu_delete);
            mActionsIconsEdit  = getResources().getDrawable(android.R.drawable.ic_menu_edit);
            mActionsIconsUndelete  = getResources().getDrawable(R.drawable.sym_action_undelete);
    	}    	

    	/**
    	 * newView override
    	 */
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		// Runs only when no view can be recycled; the lookups are stored once in the cache so
    		// bindView avoids findViewById.
    		View view = super.newView(context, cursor, parent);

    		GroupsDetailsListItemCache cache = new GroupsDetailsListItemCache();
    		cache.header = view.findViewById(R.id.header);
    		cache.headerText = (TextView) view.findViewById(R.id.header_text);
            cache.Divider = view.findViewById(R.id.divider);
    		cache.viewLabel = (TextView) view.findViewById(R.id.view_label);
    		cache.viewData = (TextView) view.findViewById(R.id.view_data);
    		cache.btnAction = (ImageView) view.findViewById(R.id.button_action);
    		cache.btnSubaction = (ImageView) view.findViewById(R.id.button_subaction);
       		
       		if (cache.btnSubaction!=null){
       			// The activity handles every row's button; onClick tells rows apart by the cache
       			// in the button's tag.
       			cache.btnSubaction.setOnClickListener(groupsDetails.this);
    		}

    		view.setTag(cache);

    		return view;
    	}

    	/**
    	 * bindView override
    	 */
    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		final GroupsDetailsListItemCache cache = (GroupsDetailsListItemCache) view.getTag();
    		
    		// Set the values of the Item to display in the cache
    		cache.viewLabel.setText(cursor.getString(CDMP_LABEL));
    		cache.viewData.setText(cursor.getString(CDMP_SUBINFO));
    		cache.iAction = cursor.getInt(CDMP_ACTION);
    		cache.iSubAction = cursor.getInt(CDMP_SUBACTION);
    		// Re-set on each bind because a recycled view may now show a different group.
    		cache.btnSubaction.setTag(cache);
    		cache.dataid = cursor.getString(CDMP_DATAID);
    		//operation type
    		cache.btnAction.setVisibility(View.VISIBLE);
    		cache.btnAction.setImageDrawable(mActionsIconsEdit);
	        cache.Divider.setVisibility(View.VISIBLE);
	        cache.btnSubaction.setVisibility(View.VISIBLE);
   			
	        // Only the two codes MakeGroupsListCursor produces are expected, so anything other
	        // than delete shows the undelete icon.
	        if (cache.iSubAction == CDA_DELETE){
	        	cache.btnSubaction.setImageDrawable(mActionsIconsDelete);
	        } else {
		        cache.btnSubaction.setImageDrawable(mActionsIconsUndelete);
	        }
    	}

    	/**
    	 * getView override
    	 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Lets the base class create or recycle and bind the row, then decides whether it
			// shows the section header.
			View v = super.getView(position, convertView, parent);
			bindSectionHeader(v, position);
			return v;
		}
		
		/**
		 * showSectionHeader
		 * @param view
		 * @param position
		 */
		private void bindSectionHeader(View view, int position) {
			final GroupsDetailsListItemCache cache = (GroupsDetailsListItemCache) view.getTag();
			// The header view may be absent from the layout, in which case nothing is changed.
			if(cache.header!=null) {
				int section = getSectionForPosition(position);
				// Only the first row of a section shows the header; with the single groups section
				// at 0, row 0 gets the title and the rest hide it.
				if(getPositionForSection(section) == position) {
					String title = alContactItemListSections.get(section).DATE;
					if (!TextUtils.isEmpty(title)) {
						cache.headerText.setText(title);
						cache.header.setVisibility(View.VISIBLE);
					}else{
						cache.header.setVisibility(View.GONE);
					}
				} else {
					cache.header.setVisibility(View.GONE);
				}
			}					
		}
		
		
		/**
		 * Changes the actual cursor
		*/
		@Override
		public void changeCursor(Cursor cursor) {
			// Only forwards to the base class, which swaps the cursor and closes the old one.
			super.changeCursor(cursor);
		}

		/**
		 * convertToString override
		 */
		@Override
		public String convertToString(Cursor cursor) {
			//get the string representation of the current record in the cursor
			return cursor.getString(CDMP_LABEL);
		}

		
		/**
		 * Returns the position in the list where the section start
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			// An index outside the list yields -1, which never equals a real position.
			return ((sectionIndex >= 0) && 
					(sectionIndex<alContactItemListSections.size() )) ?
							(alContactItemListSections.get(sectionIndex)).CURSORPOS
						: -1;
		}

		/**
		 * Returns the section for the current position in the list
		 */
		@Override
		public int getSectionForPosition(int position) {
			// BINARY SEARCH
			int low = 0;
			// Finds the last section whose start is at or below position, assuming starts ascend;
			// the result is low-1, or -1 for an empty list.
			int high = alContactItemListSections.size();
			int tvalue = 0;
			while (low != high) {
				// mid lies a quarter into [low, high) rather than halfway, but any point in that
				// range shrinks it, so the loop ends. Example: one section at 0 and position 3
				// gives mid 0, start 0 <= 3, low 1, result 0.
				int mid = low + ((high-low) / 4);
						tvalue = getPositionForSection(mid);
				if (tvalue <= position) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			return low-1;
		}

		/**
		 * Returns the sections list
			*/
   		@Override
		public Object[] getSections() {
			return alContactItemListSections.toArray();
		}

    }

	/**
	 * One instance per row view, stored in the view's tag and also in its subaction button's tag.
	 */
	static final class GroupsDetailsListItemCache {
        public View header;
        public TextView headerText;
        public View Divider;
        public TextView viewLabel;
        public TextView viewData;
        public ImageView btnAction;
        public ImageView btnSubaction;
        public int iAction;
        public int iSubAction;
        public String dataid;
    }

	/**
	 * Loading task
	 */
    class LoadContactItemListTask extends AsyncTask<Void, Void, Cursor> {
		/**
		 * Filled on the background thread and published only in onPostExecute, so the adapter
		 * never sees a half-built list.
		 */
		final ArrayList<CallogDateSectionsInfo> alSections = new ArrayList<CallogDateSectionsInfo>();
		@Override
        protected void onPostExecute(Cursor result) {
			// Runs on the UI thread, so the adapter, its sections and the list can be updated here.
			alContactItemListSections = alSections;
			SetGroupsDetailsListCursor(result);
        }
		@Override
        protected Cursor doInBackground(Void... params) {
	    	// Runs off the UI thread, so it only builds data and touches no views.
	    	return MakeGroupsListCursor(alSections);
	    }	
    };

    /**
     * Set the list cursor and handles if first time
     * @param cur
     */
    private void SetGroupsDetailsListCursor(Cursor cur){

    	if (cur!=null){
    		
    		cur.getCount();

    		if (myGroupsDetailsListAdapter==null) {
    			startManagingCursor(cur);
    			myGroupsDetailsListAdapter = new GroupsDetailsListAdapterClass(this, cur);
    		}
	        else
	        {
	            //deactivate first the cursor used by the adapter
	            try{
	            	// The adapter's cursor is null on the first load, since onCreate passed none,
	            	// so this call throws and the catch lets that swap go ahead.
	            	myGroupsDetailsListAdapter.getCursor().deactivate();
	            }catch (NullPointerException npe){
	            }
	            //change cursor
	            myGroupsDetailsListAdapter.changeCursor(cur);
	        }
    		
            //invalidate and set selection
            myGroupsDetailsListView.invalidate();
            // Scrolls back to the top after each reload.
            myGroupsDetailsListView.setSelection(0);
	        
    	}
    }    
    
}
