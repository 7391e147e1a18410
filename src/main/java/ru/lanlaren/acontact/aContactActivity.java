/*
 * Runs a dialer-and-contacts screen. One list shows favorites, call history or contacts, filtered
 * by digits typed on a phone keypad, and calls are placed through plain or dual-SIM intents.
 * ContactAccessor loads the three lists in LoadListTask and builds filtered cursors through
 * recalculate, either in SearchTask or synchronously; ContactListAdapter then binds them with
 * match highlighting, section headers and photos. Much state is static so a recreated instance
 * sees it: the current modes, preference copies made by setPreferences, and flags that coordinate
 * the background loads, the content observers and the phone-state listener. Taps, long taps and
 * swipes go through onClick, onLongClick, ClickAction and the gesture listeners to ChangeViewMode,
 * doCall and ActionWork, and setPreferences must run before the first search because it also
 * builds the search alphabet the accessor matches against.
 */
package ru.lanlaren.acontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is itself the scroll, click, long-click and item listener, so every keypad key,
 * navigator button, list row and row sub-view shares onClick and onLongClick and is told apart by
 * its view id.
 */
public class aContactActivity extends Activity implements OnScrollListener,
		OnClickListener, OnLongClickListener, OnItemClickListener,
		OnItemLongClickListener {
	private static final String TAG = "aContact+++";

	/**
	 * Shared by the adapter, the tasks and the observers; ContactAccessor also holds the section
	 * table, alListSections, that the adapter's indexer reads.
	 */
	public ContactAccessor contactAccessor;
	private ListView myContactList;

	/**
	 * Actions that ActionWork performs; values 0..4 equal the ITEM_ACTION values, so a configured
	 * item action can be passed straight to ActionWork.
	 */
	private static final int CM_ACTION_NONE = 0;
	private static final int CM_ACTION_SHOW_DETAILS = 1;
	private static final int CM_ACTION_CALL_NUMBER = 2;
	private static final int CM_ACTION_PHONES_LIST = 3;
	private static final int CM_ACTION_CREATE_SMS = 4;
	private static final int CM_ACTION_SHOW_CONTACT = 5;
	private static final int CM_ACTION_EDIT_CONTACT = 6;
	private static final int CM_ACTION_ADD_TO_FAVORITES = 7;
	private static final int CM_ACTION_ADD_TO_CONTACTS = 8;
	private static final int CM_ACTION_CONTACT_GROUPS = 9;
	private static final int CM_ACTION_DELETE_FROM_HISTORY = 10;
	private static final int CM_ACTION_DELETE_CONTACT = 11;
	private static final int CM_ACTION_CREATE_NEW_CONTACT = 12;
	private static final int CM_ACTION_COPY_NUMBER_TO_CLIPBOARD = 13;

	/**
	 * Values a touch target may be configured with; 5 opens the per-row context menu built in
	 * ClickAction instead of acting directly.
	 */
	private static final int ITEM_ACTION_NONE = 0;
	private static final int ITEM_ACTION_SHOW_DETAILS = 1;
	private static final int ITEM_ACTION_CALL_NUMBER = 2;
	private static final int ITEM_ACTION_PHONES_LIST = 3;
	private static final int ITEM_ACTION_CREATE_SMS = 4;
	private static final int ITEM_ACTION_CONTEXT_MENU = 5;

	/**
	 * Nine configured actions, three per touch target (list row, right button, photo), each group
	 * holding click, an unused slot and long tap; filled by setPreferences, where the middle slot
	 * of each group is always 0 and no ClickAction call in this class passes it.
	 */
	private static int[] iListItemsElementsActions = new int[9];

	/**
	 * Display switches copied from preferences; static so that newView and bindView in the adapter
	 * read the current values.
	 */
	public static boolean bShowListItemRightButton = true;
	public static boolean bEnableRedefineActionsOnPhoto = true;
	public static boolean bShowKeyboardButtonBottomMenu = true;
	/**
	 * Set when a settings change needs a fresh instance; onResume sees it and calls
	 * refreshLocaleSettings, which clears it.
	 */
	public static boolean bNeedActivityRestart = false;
	/**
	 * When true, onResume shows DIALOG_SEND_LOG once and clears it.
	 */
	public static boolean bNeedActivitySendLogs = false;

	/**
	 * Dialog ids for showDialog and onCreateDialog; they only need to differ from each other.
	 */
	protected static final int DIALOG_PROGRESS_COLLECTING_LOG = 3255;
	protected static final int DIALOG_FAILED_TO_COLLECT_LOGS = 3535122;
	public static final int DIALOG_SEND_LOG = 345350;

	/**
	 * 0 selects the single-SIM call path and 1 the dual-SIM paths in doCallProceed and doCallMTK.
	 * GetDualSIMType sets it from the hardware line and setPreferences may override it with the
	 * manual test mode; iDualSIMSubType then picks the intent form, with -1 meaning no detected
	 * variant.
	 */
	static int iDualSIMType = 0;
	static int iDualSIMSubType = 0;
	public static int iCallerIDDigitsNumber = 7;
	/**
	 * Number being dialled, stored by doCallProceed before any SIM choice because doCallMTK,
	 * possibly run later from the SIM picker, reads it from here; also dialled when the details
	 * screen returns result 1.
	 */
	public static String strDialedNumber = "";
	private static final int VIBRATE_NO_REPEAT = -1;

	private static final int TONE_LENGTH_MS = 150;
	private static final int TONE_RELATIVE_VOLUME = 80;

	private static final int DIALOG_REPORT_FORCE_CLOSE = 3535788;

	public static String sCurrentContactsGroup = "";
	/**
	 * Sentinel number values; bindView shows the private or unknown label loaded in setPreferences
	 * for them and marks the row as not callable.
	 */
	public static final String PRIVATE_NUMBER = "-2";
	public static String PRIVATE_NUMBER_NAME;
	public static final String UNKNOWN_NUMBER = "-1";
	public static String UNKNOWN_NUMBER_NAME;
	/**
	 * Set by updatecontactlist when the last search returned no rows; updateFilter then skips
	 * searching while digits are appended, until a deletion or removeAll clears it.
	 */
	private static boolean noMatches = false;
	/**
	 * Shared span objects used by applyHighlight; being single objects, each marks at most one
	 * range of a given text.
	 */
	private static final StyleSpan ITALIC_STYLE = new StyleSpan(
			android.graphics.Typeface.ITALIC);
	private static final StyleSpan BOLD_STYLE = new StyleSpan(
			android.graphics.Typeface.BOLD);

	/**
	 * Highlight switches and colours from preferences; the colour span objects are built once in
	 * setPreferences, while the smart-search path makes new spans from the int colours.
	 */
	private static boolean matchedDigits;
	private static boolean matchedHighlight;
	private static boolean matchedBold;
	private static boolean matchedItalics;
	private static ForegroundColorSpan matchedDigitsColor;
	private static int imatchedDigitsColor;
	private static BackgroundColorSpan matchedHighlightColor;
	private static int imatchedHighlightColor;
	/**
	 * Character table built by setPreferences and given to ContactAccessor.SetAlphabet together
	 * with searchKeys, whose character at each index is the keypad key owning the character at the
	 * same index of searchAlphabet.
	 */
	private static String searchAlphabet;
	private static String searchKeys;
	/**
	 * 0 selects smart search, where the match columns hold a string of 'start,length.' pairs; any
	 * other value gives one int start position per field.
	 */
	public static int matchSearchType;
	public static boolean bUseNamesSIMInHistory = false;
	/**
	 * Names and colour choices for SIM slots 1..6 as reported in the call log; a colour choice
	 * indexes the nine drawables in mSIMSlotsBackground.
	 */
	public static String[] sSIMSlotsNames = new String[6];
	public static int[] sSIMSlotsBGValues = new int[6];
	public static Drawable[] mSIMSlotsBackground = new Drawable[9];
	/**
	 * When true, recalculate queries on the UI thread instead of through SearchTask.
	 */
	public static boolean bSearchAlternativeMethodShow = false;

	/**
	 * Modes are ordered favorites, history, contacts; the swipe listeners step through them by
	 * adding or subtracting one, clamped at both ends.
	 */
	private static final int VIEW_MODE_FAVORITES = 0;
	private static final int VIEW_MODE_HISTORY = 1;
	private static final int VIEW_MODE_CONTACTS = 2;
	/**
	 * Static so a recreated instance and the background tasks see one mode; LoadListTask compares
	 * its finished list against it to decide whether the screen must refresh.
	 */
	private static int iCurrentViewMode = VIEW_MODE_CONTACTS;
	/**
	 * Sub-modes index the history_modes and favorites_modes string arrays in SetMainHeader, so
	 * their values must stay inside those arrays.
	 */
	public static int iCurrentHistroryMode = 0;
	public static int iCurrentFavoritesMode = 0;
	/**
	 * 0 never shows section headers in favorites, 3 always does, 1 only in favorites mode 0 and 2
	 * only in favorites mode 1; see changeCursor.
	 */
	public static int iCurrentFavoritesShowGroupsMode = 3;
	public static boolean bContactsShowGroups = false;
	/**
	 * Manual dual-SIM method for undetected devices: 1 ACTION_CALL with a simId extra, 2 a
	 * broadcast to the phone app, 3 the dsds intent; -1 when a detected variant is used.
	 */
	public static int iManuaDualSIMMode = 1;
	private static boolean showContactPictures;
	private static boolean hideDialpadOnScroll;
	private static boolean hideT9OnStart;

	/**
	 * Static and true only until the first onCreate has done its one-time setup.
	 */
	public static boolean bRunCreateOnce = true;
	/**
	 * Set by the call log observer when an unviewed missed call appears; entering history in
	 * ChangeViewMode clears it and cancels the notification.
	 */
	public static boolean bNewMissedCalls = false;
	/**
	 * Held true by resetNewCallsFlag around its own call log update, so the call log observer does
	 * not reload history for it.
	 */
	public static boolean bLockHistoryChange = false;
	public static boolean bLastNameFirst = false;
	public static boolean bFinishWhenCall = false;
	public static boolean bDialOverPhone;

	/**
	 * Broadcast actions through which LoadListTask reaches whichever instance has receivers
	 * registered: reload the list, show the loading dialog, dismiss it.
	 */
	public static final String RELOADLIST_EVENT = "ru.lanlaren.acontact.RELOADLIST";
	public static final String SHOWLOADING_DIALOG_EVENT = "ru.lanlaren.acontact.SHOWLOADING_DIALOG";
	public static final String DISMISS_DIALOG_EVENT = "ru.lanlaren.acontact.DISMISS_DIALOG";
	/**
	 * Re-entry guards: each observer's onChange does nothing while another of its calls is still
	 * inside.
	 */
	public static boolean bOnRawContactChange = false;
	public static boolean bOnCalllogChange = false;
	/**
	 * Set by the contacts observer so that the next onResume recalculates the list.
	 */
	public static boolean bNeedRecalcList = false;

	/**
	 * True while the matching LoadListTask runs; when the last of the three finishes, the loading
	 * dialog is dismissed.
	 */
	public static boolean bLoadContacts;
	public static boolean bLoadFavorites;
	public static boolean bLoadHistory;

	/**
	 * Account filters and debug switch; a change to any of them in settings rebuilds all three
	 * lists.
	 */
	public static boolean bAccountsShowSIM;
	public static boolean bAccountsShowPhone;
	public static boolean bAccountsShowGoogle;
	public static boolean bAccountsShowOther;
	public static boolean bAccountsSaveDebugFile;
	/**
	 * True from a ringing or off-hook state until the next idle state; while set, the contacts
	 * observer skips full reloads.
	 */
	public static boolean bOnPhoneCallEvent = false;

	/**
	 * Created lazily by vibrate; the key-press pattern comes from a resource array through
	 * initVibrationPattern.
	 */
	private Vibrator mVibrator;
	private long[] mVibratePattern;

	/**
	 * Theme drawables resolved in onCreate; toggleBottomNavigator and toggleDrawable swap between
	 * the selected and plain variants.
	 */
	private Drawable mNavigatorBtnBackground;
	private Drawable mNavigatorBtnBackgroundSelected;
	private Drawable mDialBtnBackground;
	private Drawable mDialBtnEmptyBackground;

	private ProgressBar pbWait;
	private Drawable mDigitsBackground;
	private Drawable mDigitsEmptyBackground;
	/**
	 * True from ChangeViewMode until updatecontactlist has shown the new list, which keeps
	 * onScroll from showing the big letter while the list is replaced.
	 */
	private boolean mBottomNavigation;
	private static boolean hideBottomNavigarionMenu;
	private static boolean showBigGroupHint = false;

	/**
	 * Big letter overlay: mBigHintText is added to the window manager once from a runnable posted
	 * in onCreate and afterwards is only made visible or invisible; mBigHintReady gates onScroll
	 * and is set while the list is flinging.
	 */
	private boolean mBigHintReady;
	private TextView mBigHintText;
	private WindowManager mWindowManager;
	private BigHintRemoveWindow mBigHintRemoveWindow;
	private String mBigHintPrevLetter;
	private boolean mBigHintShowing;

	private Button btnContacts;
	private Button btnHistory;
	private Button btnFavorites;

	/**
	 * Dial preference: 0 always uses plain ACTION_CALL, 2 the second SIM, 3 asks with a picker,
	 * other values the first SIM.
	 */
	private int iDialMode;
	private static boolean bHideAfterCall = true;
	/**
	 * Static so that a new instance can unregister the listener of the previous one before
	 * registering its own.
	 */
	private static PhoneStateListenerActionsClass callListener = null;
	private static TelephonyManager mTM = null;
	private static boolean bVibrateWhenCall;
	private LogCollector mLogCollector;
	private boolean prefVibrateOn;
	/**
	 * Shown and dismissed through the loading broadcasts, and also dismissed in onPause.
	 */
	public ProgressDialog dialogLoading;

	/**
	 * Registered once per process on the application context, so they outlive any single activity
	 * instance.
	 */
	private static MyContentObserver contentObserver = null;
	private static MyContentObserverCalllog contentObserverCalllog = null;

	/**
	 * Menu items kept from onCreateOptionsMenu so that onPrepareOptionsMenu can show, hide or
	 * retitle them.
	 */
	private MenuItem mClearCallog;
	private MenuItem mAddToContacts;
	private MenuItem mChangeSubMode;
	private MenuItem mEditGroups;

	/**
	 * Static copy of bOnPause shared by all instances; LoadListTask compares it with its own
	 * instance's flag to tell whether a newer instance is in front.
	 */
	private static boolean bOnPauseStatic;

	/**
	 * When true, view-mode and sub-mode changes are written back to preferences as the new
	 * defaults.
	 */
	private boolean bAutosaveChangesModes;

	private boolean bOnPause;

	private ImageButton dialButton;

	private ImageButton deleteButton;

	private TextView digitsView;

	/**
	 * DTMF feedback switch; playTone also stays silent in silent and vibrate ringer modes.
	 */
	private static boolean mDTMFToneEnabled;

	/**
	 * Created in onResume and released in onPause; guarded by mToneGeneratorLock, and playTone
	 * finds it null outside that span.
	 */
	private ToneGenerator mToneGenerator;

	private Object mToneGeneratorLock = new Object();

	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;

	private TextView tvHeaderMain;
	private static String sHeaderMain;

	/**
	 * Whether the keypad is meant to be shown; onScroll shows the big letter only while it is
	 * hidden.
	 */
	private boolean mShowT9Keyboard;

	private ContactListAdapter myAdapter;

	private Handler mHandler = new Handler();
	/**
	 * Replaced by a new instance for every search because an AsyncTask runs only once; recalculate
	 * cancels the running one first.
	 */
	private SearchTask mSearchTask = new SearchTask();

	/**
	 * Reload request sent by LoadListTask when the list finished for an instance other than the
	 * one in front.
	 */
	BroadcastReceiver onReloadListEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			recalculate();
		}
	};
	/**
	 * Opens the loading dialog only when none is showing, so the three LoadListTask broadcasts
	 * open a single dialog.
	 */
	BroadcastReceiver onShowLoadingDialog = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			boolean bShow = false;
			if (dialogLoading == null) {
				bShow = true;
			} else {
				if (!dialogLoading.isShowing()) {
					bShow = true;
				}
			}
			if (bShow) {
				dialogLoading = ProgressDialog.show(aContactActivity.this, "",
						getResources().getString(R.string.wait_message), false);
			}
		}
	};
	/**
	 * Sent once all three list loads are done.
	 */
	BroadcastReceiver onShowDismisssDialog = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			if (dialogLoading != null) {
				dialogLoading.dismiss();
			}
		}
	};

	/**
	 * Startup order matters: saved crash data is handled first, theme setup runs before
	 * setContentView, views are looked up before setHandlers and setPreferences use them, and
	 * setPreferences runs before the one-time block because it builds the search alphabet and
	 * reads the sub-modes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate - Start");
		super.onCreate(savedInstanceState);
		mLogCollector = new LogCollector(this);
		// A force close detected at startup is written to a log file at once, before the rest of
		// startup runs.
		if (mLogCollector.checkPrevForceClose()) {
			mLogCollector.collect();
			mLogCollector.saveLog("ru.lanlaren.acontact_log.txt", "ru.lanlaren.acontact"
					+ "\nLog");
		}
		// non-blocking
		CheckForceCloseTask task = new CheckForceCloseTask();
		task.execute();
		// Load flags start false; the tasks started below set them again while they run.
		bLoadContacts = false;
		bLoadHistory = false;
		bLoadFavorites = false;

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mBigHintShowing = false;
		mBigHintReady = false;
		mBigHintRemoveWindow = new BigHintRemoveWindow();
		mBigHintPrevLetter = "";
		mBottomNavigation = false;
		bOnPause = false;

		// Defaults are written without overwriting stored values, so the parseInt calls on
		// preference strings below find a value.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// Theme setup comes before setContentView, so the layout is inflated afterwards.
		ThemeUtils.SetDefaultTheme(Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(this).getString("pref_themes", "0")));
		ThemeUtils.SetTheme(this);

		setContentView(R.layout.main);

		contactAccessor = ContactAccessor.getInstance(getContentResolver());

		Resources r = getResources();
		dialButton = (ImageButton) findViewById(R.id.dialButton);
		deleteButton = (ImageButton) findViewById(R.id.deleteButton);
		digitsView = (TextView) findViewById(R.id.digitsText);

		myContactList = (ListView) findViewById(R.id.contactlist);
		myContactList.setOnCreateContextMenuListener(this);
		tvHeaderMain = (TextView) findViewById(R.id.main_header);

		pbWait = (ProgressBar) findViewById(R.id.progressBarWait);

		mNavigatorBtnBackground = r
				.getDrawable(ThemeUtils.iThemeBtnBackground);
		mNavigatorBtnBackgroundSelected = r
				.getDrawable(ThemeUtils.iThemeBtnBackgroundSelected);
		mDigitsBackground = r
				.getDrawable(ThemeUtils.iThemeDigitsBackgroundSelected);
		mDigitsEmptyBackground = r
				.getDrawable(ThemeUtils.iThemeDigitsBackground);
		mDialBtnBackground = r
				.getDrawable(ThemeUtils.iThemeDialBtnBackgroundSelected);
		mDialBtnEmptyBackground = r.getDrawable(ThemeUtils.iThemeDialBtnBackground);

		myContactList.setFastScrollEnabled(false);

		// Detection runs before setPreferences, which may replace the detected type with a manual
		// test mode.
		iDualSIMType = GetDualSIMType();
		setHandlers();
		setPreferences();
		// Hiding goes through toggleDialpad; otherwise only the flag is set and the keypad keeps
		// its layout visibility.
		if (hideT9OnStart) {
			toggleDialpad(false);
		} else {
			mShowT9Keyboard = true;
		}

		// Inflated without a parent because it goes into its own overlay window, not into the
		// activity layout.
		mBigHintText = (TextView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.bighint_position, null);
		mBigHintText.setVisibility(View.INVISIBLE);
		// The overlay is added from a posted runnable, which runs after onCreate returns;
		// NOT_FOCUSABLE and NOT_TOUCHABLE keep the letter from taking touches or key input from
		// the list below.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mBigHintReady = true;
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
				mWindowManager.addView(mBigHintText, lp);
			}
		});

		// Starts with no cursor; the first SearchTask result is swapped in through changeCursor.
		myAdapter = new ContactListAdapter(this, null);
		myContactList.setAdapter(myAdapter);

		// The call-state listener finishes its own instance, so each new instance takes it over.
		if (mTM != null) {
			mTM.listen(callListener, PhoneStateListener.LISTEN_NONE);
		}
		callListener = new PhoneStateListenerActionsClass();
		mTM = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Call state changes now reach PhoneStateListenerActionsClass of this instance.
		mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

		// bRunCreateOnce is static, so observers and the first list loads are set up once per
		// process. An activity recreated by refreshLocaleSettings or restart skips this block and
		// reuses the loaded lists.
		if (bRunCreateOnce) {
			// Default modes come from preferences only on the first creation; later instances keep
			// the static values.
			iCurrentHistroryMode = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(this).getString(
							"default_history_mode", "1"));
			iCurrentFavoritesMode = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(this).getString(
							"default_favorites_mode", "0"));
			iCurrentViewMode = Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(this).getString(
							"default_view_mode", "2"));

			// Both observers are registered with descendants included, so a change to any row
			// under the call log or raw contacts URIs calls onChange.
			contentObserver = new MyContentObserver();
			contentObserverCalllog = new MyContentObserverCalllog();

			getApplicationContext()
					.getContentResolver()
					.registerContentObserver(
							android.provider.CallLog.Calls.CONTENT_URI, true,
							contentObserverCalllog);

			getApplicationContext()
					.getContentResolver()
					.registerContentObserver(
							android.provider.ContactsContract.RawContacts.CONTENT_URI,
							true, contentObserver);

			// The same three setup calls precede a full reload in onActivityResult; here they run
			// on the UI thread before the three background loads start.
			contactAccessor.setQueryStrings();
			contactAccessor.getContactsOrganizationAndWork();
			contactAccessor.getContactsNumbersParameters();
			// One task per list; each returns its mode to onPostExecute, which refreshes the
			// screen only for the mode on show.
			new LoadListTask().execute(LoadListTask.LOAD_FAVORITES);
			new LoadListTask().execute(LoadListTask.LOAD_HISTORY);
			new LoadListTask().execute(LoadListTask.LOAD_CONTACTS);
			bRunCreateOnce = false;
		}
		// A VIEW or DIAL intent may set the view mode and fill the digits before the mode is
		// applied.
		SetIntentViewMode(getIntent());

		ChangeViewMode(iCurrentViewMode);
		Log.i(TAG, "onCreate - End");
	}

	/**
	 * Builds the log dialogs for showDialog. The send and force-close prompts share one builder
	 * and differ only in the leading crash text; accepting starts an AsyncTask that collects the
	 * log in the background with the progress dialog showing, then offers send, save or cancel, or
	 * shows the failure dialog when collection returned false.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PROGRESS_COLLECTING_LOG:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle(R.string.logcollector_progress);
			pd.setMessage(getResources().getString(
					R.string.logcollector_collecting));
			pd.setIndeterminate(true);
			dialog = pd;
			break;
		case DIALOG_SEND_LOG:
		case DIALOG_REPORT_FORCE_CLOSE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = "";
			if (id == DIALOG_REPORT_FORCE_CLOSE) {
				message = getResources().getString(
						R.string.logcollector_crashed);
			}
			message += getResources().getString(
					R.string.logcollector_store_or_send);

			builder.setTitle(R.string.logcollector_warning)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Collection runs on a worker thread; onPreExecute and
									// onPostExecute run on the UI thread and show and dismiss the
									// progress dialog.
									new AsyncTask<Void, Void, Boolean>() {
										@Override
										protected Boolean doInBackground(Void... params) {
											return mLogCollector.collect();
										}

										@Override
										protected void onPreExecute() {
											showDialog(DIALOG_PROGRESS_COLLECTING_LOG);
										}

										@Override
										protected void onPostExecute(Boolean result) {
											dismissDialog(DIALOG_PROGRESS_COLLECTING_LOG);
											if (result) {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														aContactActivity.this);
												final String[] items = { getResources()
														.getString(
																R.string.logcollector_sendlog),
														getResources()
																.getString(
																		R.string.logcollector_save),
														getResources()
																.getString(
																		R.string.logcollector_cancel) };
												builder.setItems(
														items,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int item) {
																// Item positions follow the items array: 0 sends, 1
																// saves to a file and confirms with a toast, 2
																// cancels.
																if (item == 0) {
																	mLogCollector
																			.sendLog(
																					"support@mail.example",
																					"aContact Error Log",
																					"ru.lanlaren.acontact\nLog");
																} else if (item == 1) {
																	mLogCollector
																			.saveLog(
																					"ru.lanlaren.acontact_log.txt",
																					"ru.lanlaren.acontact\nLog");
																	Toast.makeText(
																			getApplicationContext(),
																			R.string.logcollector_file_stored,
																			Toast.LENGTH_LONG)
																			.show();

																}
																// otherwise cancelled
															}
														});
												// Create the alert dialog
												AlertDialog alert = builder
														.create();
												alert.show();
											} else {
												showDialog(DIALOG_FAILED_TO_COLLECT_LOGS);
											}
										}
									}.execute();
									dialog.dismiss();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_FAILED_TO_COLLECT_LOGS:
			AlertDialog.Builder builderFailed = new AlertDialog.Builder(this);
			builderFailed
					.setTitle(R.string.logcollector_error)
					.setMessage(
							getResources().getString(
									R.string.logcollector_failed))
					.setNegativeButton(android.R.string.ok, null);
			dialog = builderFailed.create();
			break;
		}

		return dialog;
	}

	/**
	 * Runs for an already running instance, such as a new DIAL intent; reapplies the intent's mode
	 * the same way the end of onCreate does.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent - Start");
		SetIntentViewMode(intent);
		ChangeViewMode(iCurrentViewMode);
		Log.i(TAG, "onNewIntent - End");
	}

	/**
	 * Binds the cursor from ContactAccessor.ReloadListItems to list rows and serves fast-scroll
	 * sections from ContactAccessor.alListSections. History columns are read only in history mode,
	 * and a header appears only on the first row of a section.
	 */
	private class ContactListAdapter extends ResourceCursorAdapter implements
			SectionIndexer {

		/**
		 * Fixed column positions in the search cursor; bindView reads by position, so the cursor's
		 * column order and these values must change together.
		 */
		final int ITEM_ID_INDEX = 0;
		final int DISPLAY_NAME_INDEX = 1;
		final int PHONE_NUMBER_INDEX = 2;
		final int PHONE_TYPE_INDEX = 3;
		final int PHONE_LABEL_INDEX = 4;
		final int PHOTO_ID_INDEX = 5;
		final int CONTACT_ID_INDEX = 6;
		final int ORG_TITLE_INDEX = 7;
		final int CALLLOG_ID_TYPE = 8;
		final int CALLLOG_ID_DATE = 9;
		final int CALLLOG_ID_DURATION = 10;
		final int MATCH_NAME_INDEX = 11;
		final int MATCH_NUMBERINDEX = 12;
		final int MATCH_ORGTITLE_INDEX = 13;
		final int CALLLOG_ID_REPEATS = 14;
		final int CALLLOG_ARRAY_ITEM_IDX = 15;
		final int CALLLOG_SIMID = 16;

		private Context mContext;
		/**
		 * Recomputed by changeCursor from the view mode and grouping preferences each time a new
		 * cursor is set.
		 */
		private boolean mDisplaySectionHeaders = true;
		/**
		 * Call-type icons in three sets: generic, SIM-labelled (used with slot names) and numbered
		 * for SIM 1 and SIM 2.
		 */
		private Drawable mDrawableIncoming;
		private Drawable mDrawableOutgoing;
		private Drawable mDrawableMissed;
		private Drawable mDrawableIncomingSIM;
		private Drawable mDrawableOutgoingSIM;
		private Drawable mDrawableMissedSIM;
		private Drawable mDrawableIncoming1;
		private Drawable mDrawableOutgoing1;
		private Drawable mDrawableMissed1;
		private Drawable mDrawableIncoming2;
		private Drawable mDrawableOutgoing2;
		private Drawable mDrawableMissed2;
		/**
		 * Right-button icons indexed by the configured action value; slot CM_ACTION_SHOW_CONTACT
		 * is index 5, the same as ITEM_ACTION_CONTEXT_MENU, and holds the menu icon, so a
		 * context-menu setting shows that icon.
		 */
		private Drawable[] mActionsItems = new Drawable[6];

		/**
		 * Decoded photos keyed by photo id; soft references let memory pressure drop bitmaps, and
		 * bindView removes cleared entries when it meets them.
		 */
		private HashMap<Long, SoftReference<Bitmap>> mBitmapCache = null;

		public ContactListAdapter(Context context, Cursor c) {
			// autoRequery is false: rows change only when a new search result arrives through
			// changeCursor.
			super(context, R.layout.recent_calls_list_item, c, false);
			mContext = context;
			mDrawableIncoming = getResources().getDrawable(
					R.drawable.type_calllog_incoming);
			mDrawableOutgoing = getResources().getDrawable(
					R.drawable.type_calllog_outgoing);
			mDrawableMissed = getResources().getDrawable(
					R.drawable.type_calllog_missed);
			mDrawableIncomingSIM = getResources().getDrawable(
					R.drawable.type_calllog_incoming_sim);
			mDrawableOutgoingSIM = getResources().getDrawable(
					R.drawable.type_calllog_outgoing_sim);
			mDrawableMissedSIM = getResources().getDrawable(
					R.drawable.type_calllog_missed_sim);
			mDrawableIncoming1 = getResources().getDrawable(
					R.drawable.type_calllog_incoming1);
			mDrawableOutgoing1 = getResources().getDrawable(
					R.drawable.type_calllog_outgoing1);
			mDrawableMissed1 = getResources().getDrawable(
					R.drawable.type_calllog_missed1);
			mDrawableIncoming2 = getResources().getDrawable(
					R.drawable.type_calllog_incoming2);
			mDrawableOutgoing2 = getResources().getDrawable(
					R.drawable.type_calllog_outgoing2);
			mDrawableMissed2 = getResources().getDrawable(
					R.drawable.type_calllog_missed2);
			mActionsItems[CM_ACTION_NONE] = getResources().getDrawable(
					R.drawable.sym_action_none);
			mActionsItems[CM_ACTION_SHOW_DETAILS] = getResources().getDrawable(
					R.drawable.expand_details);
			mActionsItems[CM_ACTION_CALL_NUMBER] = getResources().getDrawable(
					R.drawable.sym_action_call);
			mActionsItems[CM_ACTION_PHONES_LIST] = getResources().getDrawable(
					R.drawable.sym_action_numbers_list);
			mActionsItems[CM_ACTION_CREATE_SMS] = getResources().getDrawable(
					R.drawable.sym_action_sms);
			mActionsItems[CM_ACTION_SHOW_CONTACT] = getResources().getDrawable(
					R.drawable.sym_action_menu);
			mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
		}

		/**
		 * Creates a row view and stores a MainListItemCache in its tag, so bindView and the click
		 * handlers reach sub-views and row data without lookups. The right button always gets this
		 * activity's click listeners; the photo gets them only when photo actions are redefined,
		 * otherwise it keeps the badge's own tap behaviour.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);

			final MainListItemCache cache = new MainListItemCache();
			cache.header = view.findViewById(R.id.header);
			cache.headerText = (TextView) view.findViewById(R.id.header_text);
			cache.nameView = (TextView) view.findViewById(R.id.name);
			cache.callView = view.findViewById(R.id.call_view);
			cache.callButton = (ImageView) view.findViewById(R.id.call_button);
			cache.Divider = view.findViewById(R.id.divider);

			if (cache.callButton != null) {
				cache.callButton.setOnClickListener(aContactActivity.this);
				cache.callButton
						.setOnLongClickListener(aContactActivity.this);
				cache.callButton
						.setOnTouchListener(onLVItemTouchListener);
			}

			cache.labelView = (TextView) view.findViewById(R.id.label);
			cache.dataView = (TextView) view.findViewById(R.id.data);
			cache.orgtitleView = (TextView) view.findViewById(R.id.orgtitlename);
			cache.calllogInfo = view.findViewById(R.id.calllog_info);
			cache.calllogTime = (TextView) view
					.findViewById(R.id.calllog_time);
			cache.calllogCount = (TextView) view
					.findViewById(R.id.calllog_count);
			cache.calllogType = (ImageView) view
					.findViewById(R.id.calllog_type_icon);
			cache.calllogDualSIMName = (TextView) view
					.findViewById(R.id.calllog_dualsim_text);
			cache.photoView = (QuickContactBadge) view
					.findViewById(R.id.photo);
			// With this touch listener, a horizontal swipe that starts on the photo switches mode
			// as one on the list does.
			cache.photoView
					.setOnTouchListener(onLVItemTouchListener);

			if (bEnableRedefineActionsOnPhoto) {
				cache.photoView.setOnClickListener(aContactActivity.this);
				cache.photoView.setOnLongClickListener(aContactActivity.this);
			}

			view.setTag(cache);
			return view;
		}

		/**
		 * Fills a row from the current cursor position and refreshes the cached row data that the
		 * click handlers read. A row with a name shows name, phone label, number and organisation;
		 * a row without one shows the number, or the unknown or private label for empty and
		 * sentinel numbers, which also sets cancall false so call, SMS and menu actions refuse it.
		 * History mode adds time, duration or repeat count and a call-type icon chosen by SIM.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final MainListItemCache cache = (MainListItemCache) view.getTag();

			final String name = cursor.getString(DISPLAY_NAME_INDEX);
			cache.number = cursor.getString(PHONE_NUMBER_INDEX);
			cache.cancall = true;
			final String number = cache.number;

			// The tag lets onClick and onLongClick recover the row's data from the button or photo
			// view alone.
			cache.callButton.setTag(cache);

			if (bEnableRedefineActionsOnPhoto) {
				cache.photoView.setTag(cache);
			}

			if (bShowListItemRightButton) {
				cache.Divider.setVisibility(View.VISIBLE);
				cache.callButton.setVisibility(View.VISIBLE);
			} else {
				cache.Divider.setVisibility(View.GONE);
				cache.callButton.setVisibility(View.GONE);
			}

			cache.id = cursor.getString(ITEM_ID_INDEX);
			cache.contactid = cursor.getString(CONTACT_ID_INDEX);
			// Number of typed characters; the non-smart highlight uses it as the match length.
			int nPatternLen = digitsView.getText().toString().trim().length();
			// The right button's icon follows the click action configured for it, slot 3.
			cache.callButton
					.setImageDrawable(mActionsItems[iListItemsElementsActions[3]]);
			boolean bNumberCanAdded = false;

			if (!TextUtils.isEmpty(name)) {
				cache.nameView.setText(name, TextView.BufferType.SPANNABLE);
				// Smart search gives a list of ranges in the match column; the other search types
				// give one start index, with the typed length as its length.
				if (matchSearchType == 0) {
					highlightNameSmartSearch(
							(Spannable) (cache.nameView.getText()),
							cursor.getString(MATCH_NAME_INDEX));
				} else {
					highlightName((Spannable) (cache.nameView.getText()),
							cursor.getInt(MATCH_NAME_INDEX), nPatternLen);
				}

				if (!cursor.isNull(PHONE_TYPE_INDEX)) {
					cache.labelView.setVisibility(View.VISIBLE);
					final int type = cursor.getInt(PHONE_TYPE_INDEX);
					final String label = cursor.getString(PHONE_LABEL_INDEX);
					cache.labelView
							.setText(ContactsContract.CommonDataKinds.Phone
									.getTypeLabel(context.getResources(), type,
											label));
				} else {
					cache.labelView.setVisibility(View.GONE);
				}

				cache.dataView.setText(number, TextView.BufferType.SPANNABLE);
				// The number highlight counts separators too: numberMatchLength stretches the
				// typed digit count over the written number.
				highlightName((Spannable) (cache.dataView.getText()),
						cursor.getInt(MATCH_NUMBERINDEX), numberMatchLength(number,
								cursor.getInt(MATCH_NUMBERINDEX), nPatternLen));
				cache.dataView.setVisibility(View.VISIBLE);
				String orgtitle = cursor.getString(ORG_TITLE_INDEX);
				if (orgtitle.length() > 0) {
					cache.orgtitleView.setVisibility(View.VISIBLE);
					cache.orgtitleView.setText(orgtitle,
							TextView.BufferType.SPANNABLE);
					if (matchSearchType == 0) {
						highlightNameSmartSearch(
								(Spannable) (cache.orgtitleView.getText()),
								cursor.getString(MATCH_ORGTITLE_INDEX));
					} else {
						highlightName((Spannable) (cache.orgtitleView
								.getText()), cursor
								.getInt(MATCH_ORGTITLE_INDEX), nPatternLen);
					}
				} else {
					cache.orgtitleView.setVisibility(View.GONE);
				}
			} else {
				cache.orgtitleView.setVisibility(View.GONE);
				cache.labelView.setVisibility(View.GONE);
				cache.dataView.setVisibility(View.GONE);
				String sNumberText = "";
				// Empty, unknown and private numbers are shown by label and marked not callable;
				// only a real number is later offered to the photo badge for adding.
				if (TextUtils.isEmpty(number)) {
					sNumberText = UNKNOWN_NUMBER_NAME;
					cache.cancall = false;
				} else if (number.equals(UNKNOWN_NUMBER)) {
					sNumberText = UNKNOWN_NUMBER_NAME;
					cache.cancall = false;
				} else if (number.equals(PRIVATE_NUMBER)) {
					sNumberText = PRIVATE_NUMBER_NAME;
					cache.cancall = false;
				} else {
					sNumberText = number;
					cache.dataView.setText(number,
							TextView.BufferType.SPANNABLE);
					highlightName((Spannable) (cache.dataView.getText()),
							cursor.getInt(MATCH_NUMBERINDEX), numberMatchLength(number,
									cursor.getInt(MATCH_NUMBERINDEX), nPatternLen));
					cache.dataView.setVisibility(View.VISIBLE);
					bNumberCanAdded = true;
				}

				cache.nameView.setText(sNumberText,
						TextView.BufferType.SPANNABLE);
			}

			if (iCurrentViewMode == VIEW_MODE_HISTORY) {
				// Index into the accessor's history array, used by the details screen and by
				// deletion of the call log rows grouped into this row.
				cache.callog_array_idx = cursor.getInt(CALLLOG_ARRAY_ITEM_IDX);
				cache.calllogInfo.setVisibility(View.VISIBLE);
				final int type = cursor.getInt(CALLLOG_ID_TYPE);
				final long date = cursor.getLong(CALLLOG_ID_DATE);
				final int numrepeats = cursor.getInt(CALLLOG_ID_REPEATS);
				final int isimidnum = cursor.getInt(CALLLOG_SIMID);
				int flags = DateUtils.FORMAT_SHOW_TIME;
				cache.calllogTime.setText(DateUtils.formatDateTime(context,
						date, flags));

				// Duration is split into minutes and seconds, so 125 s gives 2 and 5 and prints
				// 2:05; a grouped row with 3 repeats prints [3] instead.
				long minutes = 0;
				long seconds = cursor.getLong(CALLLOG_ID_DURATION);

				if (seconds >= 60) {
					minutes = seconds / 60;
					seconds -= minutes * 60;
				}

				String strDuration;
				if (numrepeats > 1) {
					strDuration = "[" + Integer.toString(numrepeats) + "]";
				} else {
					strDuration = String.format("%d:%02d", minutes, seconds);
				}

				cache.calllogCount.setText(strDuration);

				if (bUseNamesSIMInHistory) {
					// With slot names on, sim ids 1..6 take the name and colour of slot id-1 and
					// the SIM-labelled icons; any other id hides the label and uses the generic
					// icons.
					if (isimidnum >= 1 && isimidnum <= 6) { // detected SIM
															// indentifier
						cache.calllogDualSIMName
								.setVisibility(android.view.View.VISIBLE);

						switch (type) {
						case android.provider.CallLog.Calls.INCOMING_TYPE:
							cache.calllogType.setImageDrawable(mDrawableIncomingSIM);
							break;
						case android.provider.CallLog.Calls.OUTGOING_TYPE:
							cache.calllogType.setImageDrawable(mDrawableOutgoingSIM);
							break;
						case android.provider.CallLog.Calls.MISSED_TYPE:
							cache.calllogType.setImageDrawable(mDrawableMissedSIM);
							break;
						}

						cache.calllogDualSIMName
								.setText(sSIMSlotsNames[isimidnum - 1]);
						cache.calllogDualSIMName
								.setBackgroundDrawable(mSIMSlotsBackground[sSIMSlotsBGValues[isimidnum - 1]]);
					} else { // unknown SIM indentifier
						cache.calllogDualSIMName
								.setVisibility(android.view.View.INVISIBLE);

						switch (type) {
						case android.provider.CallLog.Calls.INCOMING_TYPE:
							cache.calllogType
									.setImageDrawable(mDrawableIncoming);
							break;
						case android.provider.CallLog.Calls.OUTGOING_TYPE:
							cache.calllogType
									.setImageDrawable(mDrawableOutgoing);
							break;
						case android.provider.CallLog.Calls.MISSED_TYPE:
							cache.calllogType.setImageDrawable(mDrawableMissed);
							break;
						}
					}
				} else {
					// Without slot names, sim ids 1 and 2 choose the numbered icon sets and any
					// other id the generic set.
					cache.calllogDualSIMName
							.setVisibility(android.view.View.INVISIBLE);

					switch (type) {
					case android.provider.CallLog.Calls.INCOMING_TYPE:
						if (isimidnum == 2) {
							cache.calllogType
									.setImageDrawable(mDrawableIncoming2);
						} else if (isimidnum == 1) {
							cache.calllogType
									.setImageDrawable(mDrawableIncoming1);
						} else {
							cache.calllogType
									.setImageDrawable(mDrawableIncoming);
						}
						break;
					case android.provider.CallLog.Calls.OUTGOING_TYPE:
						if (isimidnum == 2) {
							cache.calllogType
									.setImageDrawable(mDrawableOutgoing2);
						} else if (isimidnum == 1) {
							cache.calllogType
									.setImageDrawable(mDrawableOutgoing1);
						} else {
							cache.calllogType
									.setImageDrawable(mDrawableOutgoing);
						}
						break;
					case android.provider.CallLog.Calls.MISSED_TYPE:
						if (isimidnum == 2) {
							cache.calllogType.setImageDrawable(mDrawableMissed2);
						} else if (isimidnum == 1) {
							cache.calllogType.setImageDrawable(mDrawableMissed1);
						} else {
							cache.calllogType.setImageDrawable(mDrawableMissed);
						}
						break;
					}
				}
			} else {
				cache.calllogInfo.setVisibility(android.view.View.GONE);
			}

			if (showContactPictures) {
				// set the contact
				if (!bEnableRedefineActionsOnPhoto) {
					if (Long.valueOf(cache.contactid) >= 0) {
						cache.photoView
								.assignContactUri(Uri.parse("content://com.android.contacts/contacts/"
										+ cache.contactid));
					} else if (bNumberCanAdded) {
						cache.photoView.assignContactFromPhone(number, true);
					}
				}
				cache.photoView.setVisibility(android.view.View.VISIBLE);
				// Photo id -1 or 0 means no photo; only positive ids are looked up in the cache
				// and loaded.
				long photoId = -1;
				if (!cursor.isNull(PHOTO_ID_INDEX)) {
					photoId = cursor.getLong(PHOTO_ID_INDEX);
				}
				Bitmap photo = null;

				boolean bPhotoCached = false;
				if (photoId > 0) {
					SoftReference<Bitmap> ref = mBitmapCache.get(photoId);

					if (ref != null) {
						photo = ref.get();

						if (photo == null) {
							mBitmapCache.remove(photoId);
						}
					}

					// On a cache miss the photo is decoded on the UI thread; an OutOfMemoryError
					// leaves photo null, so the placeholder picture is shown.
					if (photo == null) {
						try {
							// returns null if photo not found
							photo = loadContactPhoto(mContext, photoId,
									null);
							bPhotoCached = true;
						} catch (OutOfMemoryError oom) {
							// do nothing
						}
					}
				}

				if (photo != null) {
					cache.photoView.setImageBitmap(photo);

					// Only a freshly decoded bitmap is stored; a cache hit is already there.
					if (bPhotoCached) {
						mBitmapCache.put(photoId, new SoftReference<Bitmap>(
								photo));
					}
				} else {
					cache.photoView
							.setImageResource(R.drawable.ic_contact_list_picture);
				}
			} else {
				cache.photoView.setVisibility(android.view.View.GONE);
			}
		}

		/**
		 * Headers are set after binding because they depend on the list position, which bindView
		 * does not receive.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			bindSectionHeader(v, position, mDisplaySectionHeaders);
			return v;
		}

		/**
		 * Shows the header only on the first row of a section, that is when the section's start
		 * row equals this position; a section with an empty label keeps the header hidden.
		 */
		private void bindSectionHeader(View view, int position,
				boolean displaySectionHeaders) {
			if (view == null) {
				return;
			}
			final MainListItemCache cache = (MainListItemCache) view.getTag();
			if (cache == null) {
				return;
			}

			if (cache.header == null) {
				return;
			}

			if (!displaySectionHeaders) {
				cache.header.setVisibility(View.GONE);
			} else {
				final int section = getSectionForPosition(position);
				if (getPositionForSection(section) == position) {
					String strSectionName = ContactAccessor.alListSections
							.get(section).DATE;
					if (!TextUtils.isEmpty(strSectionName)) {
						cache.headerText.setText(strSectionName);
						cache.header.setVisibility(View.VISIBLE);
					} else {
						cache.header.setVisibility(View.GONE);
					}
				} else {
					cache.header.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Header visibility is decided per cursor: favorites follow
		 * iCurrentFavoritesShowGroupsMode, contacts follow bContactsShowGroups, history always
		 * shows headers.
		 */
		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			if (iCurrentViewMode == VIEW_MODE_FAVORITES) {
				if (iCurrentFavoritesShowGroupsMode == 0) {
					mDisplaySectionHeaders = false;
				} else if (iCurrentFavoritesShowGroupsMode == 3) {
					mDisplaySectionHeaders = true;
				} else if (iCurrentFavoritesShowGroupsMode == 1) {
					if (iCurrentFavoritesMode == 0) {
						mDisplaySectionHeaders = true;
					} else {
						mDisplaySectionHeaders = false;
					}
				} else if (iCurrentFavoritesShowGroupsMode == 2) {
					if (iCurrentFavoritesMode == 1) {
						mDisplaySectionHeaders = true;
					} else {
						mDisplaySectionHeaders = false;
					}
				}
			} else if (iCurrentViewMode == VIEW_MODE_CONTACTS) {
				if (bContactsShowGroups) {
					mDisplaySectionHeaders = true;
				} else {
					mDisplaySectionHeaders = false;
				}
			} else { // VIEW_MODE_HISTORY
				mDisplaySectionHeaders = true;
			}
		}

		/**
		 * The row's text is its display-name column.
		 */
		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(DISPLAY_NAME_INDEX);
		}

		/**
		 * Start row of a section, or -1 for an index outside the section table.
		 */
		public int getPositionForSection(int sectionIndex) {
			return (sectionIndex >= 0 && sectionIndex < ContactAccessor.alListSections
					.size()) ? ContactAccessor.alListSections.get(sectionIndex).CURSORPOS
					: (-1);
		}

		/**
		 * Finds the last section whose start row is at or before position, with start rows in
		 * ascending order; each probe sits a quarter of the way into the remaining range. With
		 * starts 0, 5, 12 and position 7: pivot 0 (0<=7) gives start 1, pivot 1 (5<=7) gives start
		 * 2, pivot 2 (12>7) gives end 2, so section 1 is returned. A position before the first
		 * section or an empty table gives -1.
		 */
		public int getSectionForPosition(int position) {
			int start = 0;
			int end = ContactAccessor.alListSections.size();

			while (start != end) {
				int pivot = start + (end - start) / 4;
				int value = getPositionForSection(pivot);
				if (value <= position) {
					start = pivot + 1;
				} else {
					end = pivot;
				}
			}

			return start - 1;
		}

		/**
		 * Section objects as the indexer sees them; MakeSectionsStrings and onScroll use their
		 * toString values as labels.
		 */
		public Object[] getSections() {
			return ContactAccessor.alListSections.toArray();
		}
	}

	/**
	 * Posted with a one-second delay by onScroll and reposted on every scroll callback, so the big
	 * letter hides one second after the last one.
	 */
	private final class BigHintRemoveWindow implements Runnable {
		public void run() {
			removeBigHintWindow();
		}
	}

	/**
	 * Maps an intent to a view mode: a tel: VIEW or a DIAL fills the digits, opens the keypad and
	 * shows history; a VIEW of the calls directory shows history and may finish the activity at
	 * once when hide-after-call is set; a VIEW of the contacts directory shows contacts. An intent
	 * with no action leaves the mode unchanged.
	 */
	private void SetIntentViewMode(Intent intent) {
		Uri uri;
		String strAction = intent.getAction();
		if (strAction != null) {
			String strScheme = "";
			String strSchemeSpecificPart = "";
			uri = intent.getData();
			if (uri != null) {
				strScheme = uri.getScheme();
				strSchemeSpecificPart = uri.getSchemeSpecificPart();
			}
			String strType = intent.getType();

			int iDefViewMode = -1;

			if ("android.intent.action.VIEW".equals(strAction)) {
				if ((uri != null) && ("tel".equals(strScheme))) {
					digitsView.setText(strSchemeSpecificPart);
					iCurrentViewMode = VIEW_MODE_HISTORY;
					toggleDialpad(true);
				} else if ("vnd.android.cursor.dir/calls".equals(strType)) {
					iCurrentViewMode = VIEW_MODE_HISTORY;
					if (bHideAfterCall) {
						this.finish();
					}
				} else if (("content".equals(strScheme))
						&& ("//contacts/people/".equals(strSchemeSpecificPart) || "//com.android.contacts/contacts"
								.equals(strSchemeSpecificPart))) {
					iCurrentViewMode = VIEW_MODE_CONTACTS;
				}
			} else if ("android.intent.action.DIAL".equals(strAction)) {
				// A DIAL without data also lands here; the scheme-specific part is then the empty
				// default, which clears the digits.
				if ("tel".equals(strScheme) || uri == null) {
					digitsView.setText(strSchemeSpecificPart);
					iCurrentViewMode = VIEW_MODE_HISTORY;
					toggleDialpad(true);
				}
			} else if (strAction.equals("android.intent.action.MAIN")) {
				if (iDefViewMode >= 0) {
					iCurrentViewMode = iDefViewMode;
				}
			}
		}
	}

	/**
	 * True when the call log has at least one row flagged new, of any type; the cursor is closed
	 * on every path.
	 */
	private boolean CheckNewCalls() { // check if there is at least one new call
										// in call history
		boolean retval = false;

		String calllog_WHERE = android.provider.CallLog.Calls.NEW + " = ?";

		Cursor cursor_recent_calls = getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, null,
				calllog_WHERE, new String[] { "1" }, "date DESC ");

		if ((cursor_recent_calls != null) && (cursor_recent_calls.moveToFirst())) {
			final int nCount = cursor_recent_calls.getCount();
			if (nCount > 0) {
				retval = true;
			}
		}
		if (cursor_recent_calls != null) {
			cursor_recent_calls.close();
		}

		return retval;
	}

	/**
	 * Clears the new flag on missed calls only; bLockHistoryChange brackets the update so the call
	 * log observer ignores it.
	 */
	private void resetNewCallsFlag() { // reset the "new" flag of missed calls
		bLockHistoryChange = true;
		StringBuilder where = new StringBuilder(
				android.provider.CallLog.Calls.TYPE).append("=")
				.append(android.provider.CallLog.Calls.MISSED_TYPE);
		where.append(" AND ").append(android.provider.CallLog.Calls.NEW)
				.append("=1");
		ContentValues values = new ContentValues(1);
		values.put(android.provider.CallLog.Calls.NEW, "0");
		getContentResolver().update(android.provider.CallLog.Calls.CONTENT_URI,
				values, where.toString(), null);
		bLockHistoryChange = false;
	}

	/**
	 * Like CheckNewCalls but limited to missed calls; ChangeViewMode and the call log observer use
	 * it to decide whether a missed-call notification needs clearing.
	 */
	private boolean CheckNewMissedCalls() {
		boolean retval = false;
		String calllog_WHERE = android.provider.CallLog.Calls.TYPE
				+ " = ? AND " + android.provider.CallLog.Calls.NEW + " = ?";

		Cursor cursor_recent_calls = getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, null,
				calllog_WHERE,
				new String[] { Integer.toString(Calls.MISSED_TYPE), "1" },
				"date DESC ");

		if ((cursor_recent_calls != null) && (cursor_recent_calls.moveToFirst())) {
			final int nCount = cursor_recent_calls.getCount();
			if (nCount > 0) {
				retval = true;
			}
		}
		if (cursor_recent_calls != null) {
			cursor_recent_calls.close();
		}
		return retval;
	}

	/**
	 * Restarts this activity in a new instance.
	 */
	public void restart() {
		// The flags keep the new instance out of recents and bring an existing task forward;
		// finish runs before startActivity, so this instance is already finishing when the new one
		// starts.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), this.getClass());
		intent
				.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Closes the current activity
		this.finish();
		startActivity(intent);
	}

	/**
	 * Clears the system missed-call notification through the hidden telephony binder found by
	 * reflection: ServiceManager.getService with 'phone' gives the binder,
	 * ITelephony.Stub.asInterface wraps it, and cancelMissedCallsNotification is invoked on the
	 * result. Any failure along the way is logged and leaves retval false, which falls back to
	 * cancelMissedCallNotification.
	 */
	private void cancelMissedCallsNotification() {
		boolean retval = false;
		try {
			Class<?> serviceManagerClass = Class
					.forName("android.os.ServiceManager");
			Method method_getService = serviceManagerClass.getMethod(
					"getService", new Class[] { String.class });

			Object phoneService = method_getService.invoke(null,
					new Object[] { "phone" });

			Class<?> ITelephonyClass = Class
					.forName("com.android.internal.telephony.ITelephony");
			Class<?> ITelephonyStubClass = null;

			Class<?>[] darray = ITelephonyClass.getDeclaredClasses();

			// The Stub class is found by simple name among the interface's nested classes, since
			// it is not reachable as a public type.
			for (Class<?> clazz : darray) {
				if (clazz.getSimpleName().equals("Stub")) {
					ITelephonyStubClass = clazz;
					break;
				}
			}

			if (ITelephonyStubClass != null) {
				Class<?> IBinderClass = Class.forName("android.os.IBinder");
				Method asInterfaceMethod = ITelephonyStubClass
						.getDeclaredMethod("asInterface",
								new Class[] { IBinderClass });

				Object iTelephony = asInterfaceMethod.invoke(null,
						new Object[] { phoneService });

				if (iTelephony != null) {
					Method cancelMissedCallsNotificationMethod = iTelephony
							.getClass().getMethod(
									"cancelMissedCallsNotification");
					cancelMissedCallsNotificationMethod.invoke(iTelephony);
					retval = true;
				} else {
					Log.w(TAG,
							"cancelMissedCallsNotification - Telephony service is null, can't call cancelMissedCallsNotification");
				}
			} else {
				Log.d(TAG,
						"cancelMissedCallsNotification - Unable to locate ITelephony.Stub class!");
			}
		} catch (ClassNotFoundException ex) {
			Log.e(TAG,
					"cancelMissedCallsNotification - Failed to clear missed calls notification due to ClassNotFoundException!",
					ex);
		} catch (InvocationTargetException ex) {
			Log.e(TAG,
					"cancelMissedCallsNotification - Failed to clear missed calls notification due to InvocationTargetException!",
					ex);
		} catch (NoSuchMethodException ex) {
			Log.e(TAG,
					"cancelMissedCallsNotification - Failed to clear missed calls notification due to NoSuchMethodException!",
					ex);
		} catch (Throwable ex) {
			Log.e(TAG,
					"cancelMissedCallsNotification - Failed to clear missed calls notification due to Throwable!",
					ex);
		}

		if (!retval) {
			cancelMissedCallNotification();
		}
	}

	/**
	 * Fallback: looks for activities that view the call log, skips any whose package lacks one of
	 * three package prefixes, and for the first match restarts this activity, opens that activity,
	 * then restarts this one again. An exception for one entry moves on to the next; the loop
	 * stops after the first entry that was opened.
	 */
	private void cancelMissedCallNotification() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setType(Calls.CONTENT_TYPE);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent,
				PackageManager.MATCH_DEFAULT_ONLY
						| PackageManager.GET_RESOLVED_FILTER);
		int size = 0;
		int k = 0;

		if (list != null) {
			size = list.size();
			if (size > 0) {
				k = 0;
			}
		}

		while (k < size) {
			try {
				ResolveInfo resolveInfo = list.get(k);
				String packageName = resolveInfo.activityInfo.packageName;
				if (!packageName.startsWith("com.android.")
						&& !packageName.startsWith("com.sec.android.")
						&& !packageName.startsWith("com.motorola.")) {
					k++;
					continue;
				}

				// Each restart first waits 900 ms on the UI thread.
				Thread.sleep(900);
				restart();

				// start the built-in call log activity
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT
						| Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				intent.setComponent(new ComponentName(packageName,
						resolveInfo.activityInfo.name));

				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG,
						"cancelMissedCallsNotification - Error while restart app after clear missed call notification.",
						e);
				k++;
				continue;
			}

			try {
				Thread.sleep(900);
				restart();
			} catch (Exception e) {
				Log.e(TAG,
						"cancelMissedCallsNotification - Error while restart app after clear missed call notification.",
						e);
			}
			break;
		}
	}

	/**
	 * Reads /proc/cpuinfo and looks only at the first line starting with Hardware. Chip names in
	 * that line give type 1 and a subtype of 0, 1, 2 or 3, where one chip gives 3 on a 4.x release
	 * and 2 otherwise, and one device name keeps type 0. No matching name, no Hardware line or an
	 * IOException gives type 0 with subtype -1.
	 */
	private int GetDualSIMType() {
		String result = "";
		int retval = 0;
		iDualSIMSubType = -1;
		try {
			String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
			ProcessBuilder cmd = new ProcessBuilder(args);
			Process process = cmd.start();

			InputStream in = process.getInputStream();
			byte[] buffer = new byte[1024];

			while (in.read(buffer) != -1) {
				result = result + new String(buffer);
			}
			in.close();
			String buf;
			// Splits the text line by line; text without a further newline ends the scan.
			do {
				if (result.indexOf('\n') < 0) {
					break;
				}

				buf = result.substring(0, result.indexOf('\n'));
				result = result.substring(result.indexOf('\n') + 1);

				if (buf.indexOf("Hardware") == 0) {
					if (buf.contains("MT65")) {
						if (buf.contains("MT6516")) {
							iDualSIMSubType = 0;
							if (Build.DEVICE
									.startsWith("one_touch_890_gsm")) {
								retval = 0;
								iDualSIMSubType = -1;
							} else {
								retval = 1;
							}
						} else if (buf.contains("MT6573")) {
							retval = 1;
							iDualSIMSubType = 1;
						} else if (buf.contains("MT6575")) {
							retval = 1;
							if (Build.VERSION.RELEASE
									.startsWith("4.")) {
								iDualSIMSubType = 3;
							} else {
								iDualSIMSubType = 2;
							}
						} else if (buf.contains("MT6577")) {
							retval = 1;
							iDualSIMSubType = 3;
						}
					}

					break;
				}
			} while (true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return retval;
	}

	/**
	 * commit writes synchronously, so the value is stored before the next read of the preference.
	 */
	private void SavePreferencesStringKey(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Section labels for LVFastSectionNavigator; its answer comes back as a result code from which
	 * onActivityResult subtracts one to get the section index.
	 */
	private String[] MakeSectionsStrings() {
		int nSectionAll = myAdapter.getSections().length;
		String[] strArray = new String[nSectionAll];

		for (int i = 0; i < nSectionAll; i++) {
			strArray[i] = myAdapter.getSections()[i].toString();
		}
		return strArray;
	}

	/**
	 * Switches the list to iMode and starts a new search: it optionally saves the mode as the
	 * default, stops a running fling, hides the big letter and sizes it for the mode, clears
	 * missed-call state when entering history, then updates the navigator buttons and header and
	 * calls recalculate. It also runs when the mode does not change, which is how the list is
	 * redrawn after deletions.
	 */
	public void ChangeViewMode(int iMode) {
		iCurrentViewMode = iMode;
		if (bAutosaveChangesModes) {
			SavePreferencesStringKey("default_view_mode",
					String.valueOf(iCurrentViewMode));
		}

		noMatches = false;
		mBottomNavigation = true;
		StopListFling.stop(myContactList);
		removeBigHintWindow();
		if (iCurrentViewMode == VIEW_MODE_HISTORY) {
			// Text size is set in sp while getTextSize returns pixels, so the width scales with
			// it: at a scale of 1.5, 36 sp is 54 px and the width 54*200/36 = 300 px; the contacts
			// letter uses 53 sp and 70 units.
			mBigHintText.setTextSize(36);
			mBigHintText.setMinWidth((int) (mBigHintText.getTextSize() * 200 / 36));
			mBigHintText.setMaxWidth((int) (mBigHintText.getTextSize() * 200 / 36));
		} else {
			mBigHintText.setTextSize(53);
			mBigHintText.setMinWidth((int) (mBigHintText.getTextSize() * 70 / 53));
			mBigHintText.setMaxWidth((int) (mBigHintText.getTextSize() * 70 / 53));
		}

		if (iCurrentViewMode == VIEW_MODE_HISTORY) {
			// The notification is cleared when the observer flagged a new missed call or unviewed
			// ones still exist; the new flags in the log are reset only in the second case.
			boolean bExistMissedCalls = CheckNewMissedCalls();
			if (bNewMissedCalls || bExistMissedCalls) { // new missed call
														// detected or exist
														// some unviewed missed
														// call notifications
				if (bExistMissedCalls) {
					resetNewCallsFlag();
				}
				bNewMissedCalls = false;
				cancelMissedCallsNotification();
			}
		}

		toggleBottomNavigator();
		recalculate();
	}

	/**
	 * Marks the current mode's navigator button selected and resets the other two, then rewrites
	 * the header.
	 */
	private void toggleBottomNavigator() {
		switch (iCurrentViewMode) {
		case VIEW_MODE_FAVORITES:
			btnHistory.setBackgroundDrawable(mNavigatorBtnBackground);
			btnContacts.setBackgroundDrawable(mNavigatorBtnBackground);
			btnFavorites.setBackgroundDrawable(mNavigatorBtnBackgroundSelected);
			break;
		case VIEW_MODE_HISTORY:
			btnContacts.setBackgroundDrawable(mNavigatorBtnBackground);
			btnFavorites.setBackgroundDrawable(mNavigatorBtnBackground);
			btnHistory.setBackgroundDrawable(mNavigatorBtnBackgroundSelected);
			break;
		case VIEW_MODE_CONTACTS:
			btnFavorites.setBackgroundDrawable(mNavigatorBtnBackground);
			btnHistory.setBackgroundDrawable(mNavigatorBtnBackground);
			btnContacts.setBackgroundDrawable(mNavigatorBtnBackgroundSelected);
			break;
		}
		SetMainHeader();
		ShowMainHeader();
	}

	/**
	 * Header text without the count; updatecontactlist appends the row count after each search.
	 */
	private void SetMainHeader() {
		switch (iCurrentViewMode) {
		case VIEW_MODE_FAVORITES:
			sHeaderMain = getResources().getStringArray(R.array.favorites_modes)[iCurrentFavoritesMode];
			break;
		case VIEW_MODE_HISTORY:
			sHeaderMain = getResources().getStringArray(R.array.history_modes)[iCurrentHistroryMode];
			break;
		case VIEW_MODE_CONTACTS:
			if (sCurrentContactsGroup.length() > 0) {
				sHeaderMain = sCurrentContactsGroup;
			} else {
				sHeaderMain = getResources().getString(R.string.all);
			}
			break;
		}
	}

	private void ShowMainHeader() {
		tvHeaderMain.setText(sHeaderMain);
	}

	/**
	 * Parses dial-string prefixes before calling: '*0#' forces a confirmation, then '*1#' or '*2#'
	 * picks SIM 1 or 2, and text after a '?' is shown in the confirmation instead of being
	 * dialled. '*0#*2#12345?Office' confirms, uses SIM 2 and dials 12345 with 'Office' as message;
	 * a prefix counts only when more text follows it, and empty input does nothing.
	 */
	private void doCall(String sItem) {
		String sBtnRec = sItem;
		if (!TextUtils.isEmpty(sBtnRec)) {
			boolean bConfirmCall = PreferenceManager.getDefaultSharedPreferences(
					this).getBoolean("confirm_before_call", false);
			if ((sBtnRec.length() > 3) && (sBtnRec.startsWith("*0#"))) {
				bConfirmCall = true;
				sBtnRec = sBtnRec.substring(3);
			}
			final int iSimID;
			if ((sBtnRec.length() > 3)) {
				if (sBtnRec.startsWith("*1#")) {
					iSimID = 1;
					sBtnRec = sBtnRec.substring(3);
				} else if (sBtnRec.startsWith("*2#")) {
					iSimID = 2;
					sBtnRec = sBtnRec.substring(3);
				} else {
					iSimID = 0;
				}
			} else {
				iSimID = 0;
			}
			final String sText;
			final String sNumber;
			// indexOf > 0, so a '?' in the first position stays part of the number.
			if (sBtnRec.indexOf("?") > 0) {
				sNumber = sBtnRec.substring(0, sBtnRec.indexOf("?"));
				sText = sBtnRec.substring(sBtnRec.indexOf("?") + 1).trim();
			} else {
				sNumber = sBtnRec;
				sText = "";
			}
			if (sNumber.length() > 0) {
				if (bConfirmCall) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.callto)
							+ " " + sNumber);

					if (sText.length() > 0) {
						builder.setMessage(sText);
					}

					builder.setPositiveButton(R.string.Ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									doCallProceed(sNumber, iSimID);
								}
							})
							.setNegativeButton(R.string.Cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					doCallProceed(sNumber, iSimID);
				}
			}
		}
	}

	/**
	 * Places the call. With dial-over-phone the number goes to the contacts app's dialer activity
	 * to be confirmed there; otherwise single-SIM devices and dial mode 0 use ACTION_CALL, and
	 * dual-SIM devices go through doCallMTK with SIM index 0 or 1. Subtype 3 takes the index from
	 * the prefix; other subtypes use the prefix, or with no prefix the dial mode: 3 asks with a
	 * picker, 2 takes the second SIM, others the first.
	 */
	public void doCallProceed(String str, int iSimID) {
		if (str.length() > 0) {
			if (bDialOverPhone) {
				String s = str;
				// '#' is percent-encoded because an unencoded '#' would start the URI fragment and
				// be cut from the number.
				if (s.indexOf('#') >= 0)
					s = s.replaceAll("#", Uri.encode("#"));

				Intent i = new Intent();
				i.setClassName("com.android.contacts",
						"com.android.contacts.DialtactsActivity");
				i.setAction(Intent.ACTION_DIAL);
				i.setData(Uri.parse("tel://" + s));
				startActivity(i);

				if (bFinishWhenCall) {
					finish();
				}
			} else {
				// Stored before branching because doCallMTK reads the number from this field, also
				// later from the SIM picker.
				strDialedNumber = str;
				if ((iDualSIMType == 0) || (iDialMode == 0)) {
					String s = str;
					if (s.indexOf('#') >= 0)
						s = s.replaceAll("#", Uri.encode("#"));

					Intent i = new Intent(Intent.ACTION_CALL);
					i.setData(Uri.parse("tel://" + s));
					startActivity(i);
					if (bFinishWhenCall) {
						finish();
					}
				} else if (iDualSIMType == 1) {
					if (iDualSIMSubType == 3) {
						doCallMTK(iSimID - 1);
					} else {
						if (iSimID == 0) {
							if (iDialMode == 3) {
								final String[] items = {
										PreferenceManager
												.getDefaultSharedPreferences(this)
												.getString("dualsim_sim1_title",
														"SIM1"),
										PreferenceManager
												.getDefaultSharedPreferences(this)
												.getString("dualsim_sim2_title",
														"SIM2") };

								AlertDialog.Builder builder = new AlertDialog.Builder(
										this);
								builder.setTitle(
										getResources().getString(R.string.callto)
												+ " " + str).setItems(items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												doCallMTK(item);
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							} else if (iDialMode == 2) {
								doCallMTK(1);
							} else {
								doCallMTK(0);
							}
						} else {
							doCallMTK(iSimID - 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Calls strDialedNumber on SIM slot SIMID, 0 or 1, in the form the detected or manual dual-SIM
	 * variant takes: ACTION_CALL with a simId extra, a broadcast to the phone app with the plain
	 * number, or a dsds intent with a subscription extra. Unknown subtypes or manual modes show a
	 * toast instead, and nothing happens unless iDualSIMType is 1.
	 */
	private void doCallMTK(int SIMID) {
		if (iDualSIMType == 1) {
			String str = strDialedNumber;
			if (str.indexOf('#') >= 0)
				str = str.replaceAll("#", Uri.encode("#"));

			if (str.length() > 0) {
				if ((iDualSIMSubType == 0) || (iDualSIMSubType == 3)) {
					Intent i = new Intent(Intent.ACTION_CALL);
					i.putExtra("simId", SIMID);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setData(Uri.parse("tel://" + str));
					startActivity(i);

					if (bFinishWhenCall) {
						finish();
					}
				} else if ((iDualSIMSubType == 1) || (iDualSIMSubType == 2)) {
					// The broadcast carries a plain string, not a URI, so the encoding applied
					// above is undone.
					if (str.indexOf("%23") >= 0) {
						str = str.replaceAll("%23", "#");
					}
					Intent i = new Intent();
					i.setAction("out_going_call_to_phone_app");
					i.putExtra("number", str);
					i.putExtra("simId", SIMID);
					i.putExtra("launch_from_dialer", true);
					i.putExtra("is_sip_call", false);
					i.putExtra("is_vt_call", false);
					sendBroadcast(i);
					if (bFinishWhenCall) {
						finish();
					}
				} else if (iDualSIMSubType == -1) {
					switch (iManuaDualSIMMode) {
					case 1:
						Intent i = new Intent(Intent.ACTION_CALL);
						i.putExtra("simId", SIMID);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setData(Uri.parse("tel://" + str));
						startActivity(i);

						if (bFinishWhenCall) {
							finish();
						}
						break;
					case 3:
						Intent dsdsIntent = new Intent(
								"android.intent.action.dsds.CALL_PRIVILEGED");
						dsdsIntent.putExtra("subscription", SIMID);
						dsdsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						dsdsIntent.setData(Uri.parse("tel://" + str));
						startActivity(dsdsIntent);

						if (bFinishWhenCall) {
							finish();
						}
						break;
					case 2:
						if (str.indexOf("%23") >= 0) {
							str = str.replaceAll("%23", "#");
						}
						Intent phoneAppIntent = new Intent();
						phoneAppIntent.setAction("out_going_call_to_phone_app");
						phoneAppIntent.putExtra("number", str);
						phoneAppIntent.putExtra("simId", SIMID);
						phoneAppIntent.putExtra("launch_from_dialer", true);
						phoneAppIntent.putExtra("is_sip_call", false);
						phoneAppIntent.putExtra("is_vt_call", false);
						sendBroadcast(phoneAppIntent);

						if (bFinishWhenCall) {
							finish();
						}
						break;
					default:
						Toast toast = Toast
								.makeText(
										getApplicationContext(),
										"Not supported Unknown DualSIM-device test mode! Go to Settings and select test mode for Unknown DualSIM-device.",
										Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;
					}
				} else {
					Toast toast = Toast
							.makeText(
									getApplicationContext(),
									R.string.error_unknown_dualsim_mode,
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	}

	/**
	 * Handles three child screens: 101 settings, 102 section navigator, 103 details. For settings
	 * it snapshots each setting that affects the list, rereads preferences and compares; changes
	 * to accounts, name order, caller-id digits, search type or alphabet rebuild all three lists,
	 * otherwise only the affected list is regrouped or reloaded and display-only changes just
	 * redraw. Any change also flags a restart, which onResume carries out.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case 101:
			boolean bTempNameOrder = bLastNameFirst;
			int iTempHistoryMode = iCurrentHistroryMode;
			int iTempFavoritesMode = iCurrentFavoritesMode;
			int iTempFavoritesShowGroupsMode = iCurrentFavoritesShowGroupsMode;
			boolean bTempContactsShowGroups = bContactsShowGroups;
			int bTempmatchSearchType = matchSearchType;
			boolean bTempshowContactPictures = showContactPictures;
			boolean bReread = false;
			int iTempiCallerIDDigitsNumber = iCallerIDDigitsNumber;
			String sTempsCurrentContactsGroup = sCurrentContactsGroup;
			String sTempssearchAlphabet = searchAlphabet;
			boolean bTempbUseNamesSIMInHistory = bUseNamesSIMInHistory;
			String[] bTempsSIMSlotsNames = new String[6];
			int[] bTempsSIMSlotsBGValues = new int[6];
			int[] iTempiListItemsElementsAction = new int[9];
			boolean bTempAccountsShowSIM = bAccountsShowSIM;
			boolean bTempAccountsShowPhone = bAccountsShowPhone;
			boolean bTempAccountsShowGoogle = bAccountsShowGoogle;
			boolean bTempAccountsShowOther = bAccountsShowOther;
			boolean bTempAccountsSaveDebugFile = bAccountsSaveDebugFile;

			for (int ii = 0; ii < iListItemsElementsActions.length; ii++) {
				iTempiListItemsElementsAction[ii] = iListItemsElementsActions[ii];
			}
			boolean bTempbShowListItemRightButton = bShowListItemRightButton;
			boolean bTempEnableRedefineActionsOnPhoto = bEnableRedefineActionsOnPhoto;

			for (int ii = 0; ii < 6; ii++) {
				bTempsSIMSlotsNames[ii] = new String(sSIMSlotsNames[ii]);
				bTempsSIMSlotsBGValues[ii] = sSIMSlotsBGValues[ii];
			}

			setPreferences();
			// A theme change only flags the restart.
			if (ThemeUtils.sTheme != Integer.parseInt(PreferenceManager
					.getDefaultSharedPreferences(this).getString("pref_themes",
							"0"))) {
				bNeedActivityRestart = true;
			}

			if ((bTempAccountsSaveDebugFile != bAccountsSaveDebugFile)
					|| (bTempAccountsShowOther != bAccountsShowOther)
					|| (bTempAccountsShowGoogle != bAccountsShowGoogle)
					|| (bTempAccountsShowPhone != bAccountsShowPhone)
					|| (bTempAccountsShowSIM != bAccountsShowSIM)
					|| (bTempNameOrder != bLastNameFirst)
					|| (iTempiCallerIDDigitsNumber != iCallerIDDigitsNumber)
					|| (bTempmatchSearchType != matchSearchType)
					|| (!sTempssearchAlphabet.equals(searchAlphabet))) {
				contactAccessor.setQueryStrings();
				contactAccessor.getContactsOrganizationAndWork();
				contactAccessor.getContactsNumbersParameters();
				new LoadListTask().execute(LoadListTask.LOAD_FAVORITES);
				new LoadListTask().execute(LoadListTask.LOAD_HISTORY);
				new LoadListTask().execute(LoadListTask.LOAD_CONTACTS);

				bNeedActivityRestart = true;
			} else {
				// Sub-mode changes regroup or reload data in memory, and redraw and retitle only
				// when that list is on screen.
				if (iCurrentHistroryMode != iTempHistoryMode) {
					contactAccessor.GroupCalllogItems(
							ContactAccessor.alHistory, iCurrentHistroryMode);
					if (iCurrentViewMode == VIEW_MODE_HISTORY) {
						bReread = true;

						SetMainHeader();
						ShowMainHeader();
					}
				}
				if (iCurrentFavoritesMode != iTempFavoritesMode) {
					contactAccessor.LoadFavoritesList();
					if (iCurrentViewMode == VIEW_MODE_FAVORITES) {
						bReread = true;
						SetMainHeader();
						ShowMainHeader();
					}
				}
				if (!sTempsCurrentContactsGroup.equals(sCurrentContactsGroup)) {
					contactAccessor.LoadGroupItems();
					if (iCurrentViewMode == VIEW_MODE_CONTACTS) {
						bReread = true;
						SetMainHeader();
						ShowMainHeader();
					}
				}
				// These display settings need a redraw only in the mode they affect.
				if (!bReread) {
					if ((iTempFavoritesShowGroupsMode != iCurrentFavoritesShowGroupsMode)
							&& (iCurrentViewMode == VIEW_MODE_FAVORITES)) {
						bReread = true;
					}
					if ((bTempContactsShowGroups != bContactsShowGroups)
							&& (iCurrentViewMode == VIEW_MODE_CONTACTS)) {
						bReread = true;
					}
					if ((bTempbUseNamesSIMInHistory != bUseNamesSIMInHistory)
							&& (iCurrentViewMode == VIEW_MODE_HISTORY)) {
						bReread = true;
					}
				}
				// Slot name and colour changes affect only history rows.
				if (!bReread && (iCurrentViewMode == VIEW_MODE_HISTORY)) {
					for (int ii = 0; ii < 6; ii++) {
						if (bTempsSIMSlotsNames[ii].compareTo(sSIMSlotsNames[ii]) != 0) {
							bReread = true;
							break;
						}
						if (bTempsSIMSlotsBGValues[ii] != sSIMSlotsBGValues[ii]) {
							bReread = true;
							break;
						}
					}
				}
				if (!bReread) {
					if (bTempshowContactPictures != showContactPictures) {
						bReread = true;
					}
				}
				// The right button and photo switches change the rows' listeners and visibility,
				// so they always force a redraw.
				if (bTempbShowListItemRightButton != bShowListItemRightButton) {
					bReread = true;
				}
				if (bTempEnableRedefineActionsOnPhoto != bEnableRedefineActionsOnPhoto) {
					bReread = true;
				}
				if (!bReread) {
					for (int ii = 0; ii < iListItemsElementsActions.length; ii++) {
						if (iTempiListItemsElementsAction[ii] != iListItemsElementsActions[ii]) {
							bReread = true;
							break;
						}
					}
				}
			}
			if (bReread) {
				// A history redraw after settings changes rebuilds the accessor's query strings
				// first.
				if (iCurrentViewMode == VIEW_MODE_HISTORY) {
					contactAccessor.setQueryStrings();
				}
				recalculate();
				bNeedActivityRestart = true;
			}
			break;
		case 102:
			// The result code is the section index plus one; the list jumps to that section's
			// first row.
			myContactList.setSelection(myAdapter
					.getPositionForSection(resultCode - 1));
			break;
		case 103:
			if (resultCode == 1) { // Dial button pressed
				String number = strDialedNumber;
				if (!TextUtils.isEmpty(number)) {
					doCall(number);
				}
			} else if (resultCode == 2) { // Refresh list
				recalculate();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reacts to call state for the instance that registered it last, since onCreate unregisters
	 * the previous listener before adding this one.
	 */
	private class PhoneStateListenerActionsClass extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			// Off-hook marks a call in progress, optionally buzzes for 50 ms, and closes the
			// activity when finish-when-call is set.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i(TAG, "Listener - OFFHOOK");
				bOnPhoneCallEvent = true;
				if (bVibrateWhenCall) {
					vibrate(50);
				}
				if (bFinishWhenCall) {
					aContactActivity.this.finish();
				}
				break;
			// Idle buzzes only when it ends a call event seen before, so an idle report without a
			// preceding ringing or off-hook state is silent.
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i(TAG, "Listener - IDLE");
				if (bOnPhoneCallEvent) {
					if (bVibrateWhenCall) {
						vibrate(50);
					}
				}
				bOnPhoneCallEvent = false;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i(TAG, "Listener - RINGING, number: " + incomingNumber);
				bOnPhoneCallEvent = true;
				if (bFinishWhenCall) {
					aContactActivity.this.finish();
				}
				break;
			}

		}

	}

	/**
	 * Rebuilds the list cursor for the trimmed digits and current mode. The alternative method
	 * queries on the UI thread and updates at once; otherwise a running SearchTask is cancelled
	 * and a new one started, so only the newest result reaches updatecontactlist. bNeedRecalcList
	 * is cleared first, so a pending request from the contacts observer is served by this run.
	 */
	private void recalculate() {
		Log.i(TAG, "recalculate - Start");
		bNeedRecalcList = false;
		if (bSearchAlternativeMethodShow) {
			pbWait.setVisibility(View.VISIBLE);

			Cursor cur = contactAccessor.ReloadListItems(digitsView.getText()
					.toString().trim(), iCurrentViewMode);
			updatecontactlist(cur);
		} else {
			if ((mSearchTask != null)
					&& (mSearchTask.getStatus() != AsyncTask.Status.FINISHED)) {
				mSearchTask.cancel(true);
			}

			// Create a new object since AsyncTasks can only be run once
			mSearchTask = new SearchTask();
			mSearchTask.execute(digitsView.getText().toString().trim());
		}
		Log.i(TAG, "recalculate - End");
	}

	/**
	 * Hides rather than removes the overlay; its view stays attached to the window manager until
	 * onDestroy.
	 */
	private void removeBigHintWindow() {
		if (mBigHintShowing) {
			mBigHintShowing = false;
			mBigHintText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the section label of the first visible row in the big letter overlay while
	 * mBigHintReady is set, outside a mode change, with the keypad hidden and sections present.
	 * The overlay turns visible on a callback whose label equals that of the previous callback,
	 * and each call pushes its hiding one second later.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mBigHintReady && !mBottomNavigation && !mShowT9Keyboard && showBigGroupHint
				&& this.myAdapter.getSections().length > 0) {
			final String firstLetter = this.myAdapter.getSections()[this.myAdapter
					.getSectionForPosition(firstVisibleItem)].toString();
			if (!mBigHintShowing
					&& (firstLetter.compareTo(mBigHintPrevLetter) == 0)) {
				mBigHintShowing = true;
				mBigHintText.setVisibility(View.VISIBLE);
			}
			mBigHintText.setText(firstLetter);

			// Will queue the removal of the temporary view of the letter.
			mHandler.removeCallbacks(mBigHintRemoveWindow);
			mHandler.postDelayed(mBigHintRemoveWindow, 1000);
			mBigHintPrevLetter = firstLetter;
		}

	}

	/**
	 * Only a fling enables the big letter, and any other state disables it; a fling may also hide
	 * the keypad.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			if (hideDialpadOnScroll) {
				toggleDialpad(false);
			}
			mBigHintReady = true;
		} else {
			mBigHintReady = false;
		}
	}

	/**
	 * Click dispatcher keyed by view id. Navigator buttons switch mode or, when that mode is
	 * already shown, open the section navigator; keypad keys play a DTMF tone, append a character
	 * and re-filter; row views run their configured action. Cases that return skip the final
	 * toggleDrawable, which refreshes the dial and delete buttons after the digits change.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnFavorites:
			if (iCurrentViewMode == VIEW_MODE_FAVORITES) {
				ListViewGotoSection();
			} else {
				ChangeViewMode(VIEW_MODE_FAVORITES);
			}
			return;
		case R.id.btnHistory:
			if (iCurrentViewMode == VIEW_MODE_HISTORY) {
				ListViewGotoSection();
			} else {
				ChangeViewMode(VIEW_MODE_HISTORY);
			}
			return;
		case R.id.btnContacts:
			if (iCurrentViewMode == VIEW_MODE_CONTACTS) {
				ListViewGotoSection();
			} else {
				ChangeViewMode(VIEW_MODE_CONTACTS);
			}
			return;
		// Tapping the digits while the keypad is up and digits are typed dials them; otherwise the
		// case falls through and toggles the keypad.
		case R.id.digitsText:
			final View dialPad = findViewById(R.id.keypad);
			if (dialPad.isShown()
					&& digitsView.getText().toString().trim().length() > 0) {
				doCall(digitsView.getText().toString().trim());
				return;
			}
			// otherwise falls through to toggle the dialpad
		case R.id.btnDialpad:
			View dialPad1 = findViewById(R.id.keypad);
			if (dialPad1.isShown()) {
				toggleDialpad(false);
			} else {
				toggleDialpad(true);
			}
			break;
		case R.id.dialButton:
			doCall(digitsView.getText().toString().trim());
			break;
		// updateFilter(false) clears the no-match state, since removing a digit can bring matches
		// back.
		case R.id.deleteButton:
			keyPressed(KeyEvent.KEYCODE_DEL);
			updateFilter(false);
			break;
		// Tone ids follow ToneGenerator's DTMF constants: 0..9 for digits, 10 for star and 11 for
		// pound.
		case R.id.button1: {
			playTone(1);
			keyPressed(KeyEvent.KEYCODE_1);
			// updateFilter(true) skips the search when the previous one matched nothing.
			updateFilter(true);
			break;
		}
		case R.id.button2: {
			playTone(2);
			keyPressed(KeyEvent.KEYCODE_2);
			updateFilter(true);
			break;
		}
		case R.id.button3: {
			playTone(3);
			keyPressed(KeyEvent.KEYCODE_3);
			updateFilter(true);
			break;
		}
		case R.id.button4: {
			playTone(4);
			keyPressed(KeyEvent.KEYCODE_4);
			updateFilter(true);
			break;
		}
		case R.id.button5: {
			playTone(5);
			keyPressed(KeyEvent.KEYCODE_5);
			updateFilter(true);
			break;
		}
		case R.id.button6: {
			playTone(6);
			keyPressed(KeyEvent.KEYCODE_6);
			updateFilter(true);
			break;
		}
		case R.id.button7: {
			playTone(7);
			keyPressed(KeyEvent.KEYCODE_7);
			updateFilter(true);
			break;
		}
		case R.id.button8: {
			playTone(8);
			keyPressed(KeyEvent.KEYCODE_8);
			updateFilter(true);
			break;
		}
		case R.id.button9: {
			playTone(9);
			keyPressed(KeyEvent.KEYCODE_9);
			updateFilter(true);
			break;
		}
		case R.id.buttonstar: {
			playTone(10);
			keyPressed(KeyEvent.KEYCODE_STAR);
			updateFilter(true);
			break;
		}
		case R.id.button0: {
			playTone(0);
			keyPressed(KeyEvent.KEYCODE_0);
			updateFilter(true);
			break;
		}
		case R.id.buttonpound: {
			playTone(11);
			keyPressed(KeyEvent.KEYCODE_POUND);
			updateFilter(true);
			break;
		}
		// Slot 3 holds the right button's click action and slot 6 the photo's, used only when
		// photo actions are redefined.
		case R.id.call_button:
			ClickAction(view, 3);
			return;
		case R.id.photo:
			if (bEnableRedefineActionsOnPhoto) {
				ClickAction(view, 6);
			}
			return;
		}
		toggleDrawable();
	}

	/**
	 * Runs one CM_ACTION on the row whose MainListItemCache is the view's tag; a view without one
	 * is ignored. Number actions need a non-empty callable number; contact actions need a
	 * non-negative contact id, and the add and create actions a negative one, meaning a number not
	 * linked to a contact.
	 */
	private void ActionWork(View view, int iAction) {
		MainListItemCache lviCache = (MainListItemCache) view.getTag();
		if (lviCache != null) {
			switch (iAction) {
			case CM_ACTION_NONE:
				break;
			case CM_ACTION_SHOW_DETAILS:
				// Details open for the history entry in history mode and for the contact
				// otherwise; request 103 may come back asking to dial or refresh.
				if (iCurrentViewMode == VIEW_MODE_HISTORY) {
					Intent i = new Intent(this, CalllogDetails.class);
					i.putExtra("calllog_array_idx", lviCache.callog_array_idx);
					startActivityForResult(i, 103);
				} else {
					Intent i = new Intent(this, CalllogDetails.class);
					i.putExtra("contact_details_id",
							Long.valueOf(lviCache.contactid));
					startActivityForResult(i, 103);
				}
				break;
			case CM_ACTION_CALL_NUMBER:
				if (!TextUtils.isEmpty(lviCache.number) && lviCache.cancall) {
					doCall(lviCache.number);
				}
				break;

			case CM_ACTION_COPY_NUMBER_TO_CLIPBOARD:
				if (!TextUtils.isEmpty(lviCache.number) && lviCache.cancall) {
					ClipboardManager clipboard = (ClipboardManager) this
							.getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(lviCache.number);
					Toast.makeText(
							getApplicationContext(),
							lviCache.number
									+ " "
									+ getResources().getString(
											R.string.copy_to_clipboard_done),
							Toast.LENGTH_LONG).show();
				}
				break;
			case CM_ACTION_PHONES_LIST:
				// Offers a picker when the contact has more than one number, otherwise calls the
				// row's number directly.
				if (!TextUtils.isEmpty(lviCache.number) && lviCache.cancall) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					final String[] items = contactAccessor
							.MakeContactPhoneNumberList(lviCache.contactid,
									lviCache.number, this);

					if (items.length > 1) {
						builder.setTitle(R.string.callto).setItems(items,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int item) {
										String sNumber = items[item];
										// indexOf(10) finds a newline; only the text before it is
										// dialled.
										if (sNumber.indexOf(10) > 0) {
											sNumber = sNumber.substring(0,
													sNumber.indexOf(10));
										}
										if (!TextUtils.isEmpty(sNumber)) {
											doCall(sNumber);
										}

									}
								});
						// Create the alert dialog
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						doCall(lviCache.number);
					}
				}
				break;
			case CM_ACTION_CREATE_SMS:
				if (!TextUtils.isEmpty(lviCache.number) && lviCache.cancall) {
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri
							.fromParts("sms", lviCache.number, null));
					startActivity(smsIntent);
				}
				break;
			case CM_ACTION_SHOW_CONTACT:
				if (Long.valueOf(lviCache.contactid) >= 0) {
					Intent i = new Intent(this, CalllogDetails.class);
					i.putExtra("contact_details_id",
							Long.valueOf(lviCache.contactid));
					startActivityForResult(i, 103);
				}
				break;
			case CM_ACTION_EDIT_CONTACT:
				if (Long.valueOf(lviCache.contactid) >= 0) {
					Intent i = new Intent(Intent.ACTION_EDIT);
					i.setData(Uri
							.parse("content://com.android.contacts/contacts/"
									+ lviCache.contactid));
					startActivity(i);
				}
				break;
			case CM_ACTION_ADD_TO_CONTACTS:
				if (Long.valueOf(lviCache.contactid) < 0) {
					Intent intent = new Intent(
							Intent.ACTION_INSERT_OR_EDIT);
					intent.putExtra("phone", lviCache.number);
					intent.setType(People.CONTENT_ITEM_TYPE);
					startActivity(intent);
				}
				break;
			case CM_ACTION_CREATE_NEW_CONTACT:
				if (Long.valueOf(lviCache.contactid) < 0) {
					if (TextUtils.isEmpty(lviCache.number)) {
						Intent intent = new Intent(Intent.ACTION_INSERT,
								People.CONTENT_URI);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_INSERT,
								People.CONTENT_URI);
						intent.putExtra("phone", lviCache.number);
						startActivity(intent);
					}
				}
				break;
			// Edits group membership: collects the contact's raw contact ids, reads their
			// group-membership rows into a '|'-delimited id list, lists every non-deleted group
			// with those ticked, and on OK writes only the groups whose tick changed.
			case CM_ACTION_CONTACT_GROUPS:
				if (Long.valueOf(lviCache.contactid) >= 0) {

					Cursor cur = getContentResolver().query(
							ContactsContract.RawContacts.CONTENT_URI,
							new String[] { ContactsContract.RawContacts._ID },
							"contact_id = " + lviCache.contactid, null, null);
					String strWhere = "";
					String strRawContactID = "";
					if (cur.moveToFirst()) {
						strRawContactID = cur.getString(0);
						do {
							// Each id is prefixed with ' OR ' and substring(4) drops the first
							// prefix, so raw ids 5 and 9 give '(raw_contact_id=5 OR
							// raw_contact_id=9) AND mimetype=...'.
							strWhere += " OR " + "raw_contact_id" + "="
									+ cur.getString(0);
						} while (cur.moveToNext());
						strWhere = strWhere.substring(4);
						strWhere = "("
								+ strWhere
								+ ") AND mimetype='vnd.android.cursor.item/group_membership'";
					}
					cur.close();
					if (strWhere.length() != 0) {

						// group memberships of the contact's raw contacts
						cur = getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { ContactsContract.Data.DATA1 },
								strWhere, null,
								ContactsContract.Data.DATA1);
						// Ids are wrapped in '|' so that searching for '|3|' cannot match inside
						// '|13|'.
						String strGroups = "|";
						if (cur.moveToFirst()) {
							do {
								strGroups += cur.getString(0) + "|";
							} while (cur.moveToNext());
						}
						cur.close();

						// SELECT _id,title FROM groups WHERE deleted=0
						cur = getContentResolver().query(
								ContactsContract.Groups.CONTENT_URI,
								new String[] {
										ContactsContract.Groups._ID,
										ContactsContract.Groups.TITLE },
								ContactsContract.Groups.DELETED + "=" + 0,
								null, null);

						if (cur.moveToFirst()) {

							final int nGroupItems = cur.getCount();

							final String[] groupsId = new String[nGroupItems];
							final String[] groupsName = new String[nGroupItems];
							final boolean[] groupsChecked = new boolean[nGroupItems];
							// groupsContact keeps the ticks at opening while groupsChecked follows
							// the dialog, so the OK handler can compare the two.
							final boolean[] groupsContact = new boolean[nGroupItems];

							final String curContactID = lviCache.contactid;
							final String curRawContactID = strRawContactID;

							int i = 0;

							do {
								groupsId[i] = cur.getString(0);
								groupsName[i] = cur.getString(1);
								if ((strGroups.indexOf("|" + groupsId[i] + "|")) >= 0) {
									groupsChecked[i] = true;
								} else {
									groupsChecked[i] = false;
								}
								groupsContact[i] = groupsChecked[i];
								i++;
							} while (cur.moveToNext());

							new AlertDialog.Builder(aContactActivity.this)
									.setTitle(R.string.alertdialog_select_groups)
									.setMultiChoiceItems(groupsName,
											groupsChecked,
											new DialogInterface.OnMultiChoiceClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which,
														boolean isChecked) {
													groupsChecked[which] = isChecked;
												}
											})
									.setPositiveButton(
											R.string.Ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													for (int i = 0; i < nGroupItems; i++) {
														if (groupsChecked[i] != groupsContact[i]) {
															// A new membership is inserted for the first raw
															// contact only, while removal matches every
															// membership data row of the contact.
															if (groupsChecked[i]) {
																ContentValues values = new ContentValues();
																values.put(
																		Data.MIMETYPE,
																		"vnd.android.cursor.item/group_membership");
																values.put(
																		"data1",
																		Long.valueOf(groupsId[i]));
																values.put(
																		"raw_contact_id",
																		Long.valueOf(curRawContactID));
																getContentResolver()
																		.insert(Data.CONTENT_URI,
																				values);
															} else {
																getContentResolver()
																		.delete(Data.CONTENT_URI,
																				"mimetype='vnd.android.cursor.item/group_membership' and "
																						+ "data1="
																						+ groupsId[i]
																						+ " and "
																						+ "contact_id="
																						+ curContactID,
																				null);
															}
														}
													}
												}
											})
									.setNegativeButton(
											R.string.Cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
												}
											}).create().show();
						}
						cur.close();
					}
				}
				break;
			// Stars every raw contact of the contact.
			case CM_ACTION_ADD_TO_FAVORITES:
				if (Long.valueOf(lviCache.contactid) >= 0) {
					ContentValues values = new ContentValues(1);
					values.put(ContactsContract.RawContacts.STARRED, Integer
							.valueOf(1));
					getContentResolver().update(
							ContactsContract.RawContacts.CONTENT_URI, values,
							"contact_id = " + lviCache.contactid, null);
				}
				break;
			// Deleting every raw contact with this contact id removes the contact, after a
			// confirmation.
			case CM_ACTION_DELETE_CONTACT:
				if (Long.valueOf(lviCache.contactid) >= 0) {
					final String curContactID = lviCache.contactid;
					AlertDialog.Builder dcbuilder = new AlertDialog.Builder(
							this);
					dcbuilder
							.setMessage(R.string.alertdialog_delete_contact)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											getContentResolver()
													.delete(
															ContactsContract.RawContacts.CONTENT_URI,
															"contact_id = "
																	+ curContactID,
															null);
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog dcalert = dcbuilder.create();
					dcalert.show();
				}
				break;
			// Deletes all call log rows grouped into this history row: the id list from
			// GetCalllogItemsCollapsed has its last character dropped, so '12,15,' becomes '_id IN
			// (12,15)'. ChangeViewMode then redisplays history.
			case CM_ACTION_DELETE_FROM_HISTORY:
				if (iCurrentViewMode == VIEW_MODE_HISTORY) {
					final int iCalllogArrayIdx = lviCache.callog_array_idx;
					final String strCalllogItemsCollapsed = ContactAccessor
							.GetCalllogItemsCollapsed(iCalllogArrayIdx);
					AlertDialog.Builder dcbuilder = new AlertDialog.Builder(
							this);
					dcbuilder
							.setMessage(R.string.alertdialog_delete_calllog_item)
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											if (strCalllogItemsCollapsed
													.length() > 1) {
												String strWhere = "_id IN ("
														+ strCalllogItemsCollapsed
																.substring(
																		0,
																		strCalllogItemsCollapsed
																				.length() - 1)
														+ ")";
												getContentResolver()
														.delete(
																android.provider.CallLog.Calls.CONTENT_URI,
																strWhere, null);
											}
											ChangeViewMode(VIEW_MODE_HISTORY);
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog dcalert = dcbuilder.create();
					dcalert.show();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Looks up the action configured for a touch target, an index into iListItemsElementsActions,
	 * and runs it: values 0..4 go straight to ActionWork because they equal the CM_ACTION values,
	 * and 5 builds a menu of the actions that apply to this row, only for a callable number.
	 */
	private void ClickAction(View view, int iElementAct) {
		MainListItemCache lviCache = (MainListItemCache) view.getTag();
		if (lviCache != null) {
			if ((iListItemsElementsActions[iElementAct] >= ITEM_ACTION_NONE)
					&& (iListItemsElementsActions[iElementAct] <= ITEM_ACTION_CREATE_SMS)) {
				ActionWork(view, iListItemsElementsActions[iElementAct]);
			} else if ((iListItemsElementsActions[iElementAct] == ITEM_ACTION_CONTEXT_MENU)
					&& (!TextUtils.isEmpty(lviCache.number))
					&& lviCache.cancall) {
				AlertDialog.Builder cmbuilder = new AlertDialog.Builder(this);
				String[] items;
				int ii;
				// Candidates are in the order of the items_context_menu string array, and labels
				// are taken from it by the same index, so the two must stay in step.
				int iCMMaxItemsCount = 13;
				int iCMItemsCount = 0;
				int[] iCMItemsAct;
				final int[] iCMItemsActTmp = new int[iCMMaxItemsCount];
				final String[] itemsSrc = getResources()
						.getStringArray(R.array.items_context_menu);
				iCMItemsActTmp[0] = CM_ACTION_SHOW_DETAILS;
				iCMItemsActTmp[1] = CM_ACTION_CALL_NUMBER;
				iCMItemsActTmp[2] = CM_ACTION_PHONES_LIST;
				iCMItemsActTmp[3] = CM_ACTION_CREATE_SMS;
				iCMItemsActTmp[4] = CM_ACTION_SHOW_CONTACT;
				iCMItemsActTmp[5] = CM_ACTION_EDIT_CONTACT;
				iCMItemsActTmp[6] = CM_ACTION_ADD_TO_FAVORITES;
				iCMItemsActTmp[7] = CM_ACTION_CREATE_NEW_CONTACT;
				iCMItemsActTmp[8] = CM_ACTION_ADD_TO_CONTACTS;
				iCMItemsActTmp[9] = CM_ACTION_COPY_NUMBER_TO_CLIPBOARD;
				iCMItemsActTmp[10] = CM_ACTION_CONTACT_GROUPS;
				iCMItemsActTmp[11] = CM_ACTION_DELETE_FROM_HISTORY;
				iCMItemsActTmp[12] = CM_ACTION_DELETE_CONTACT;

				for (ii = 0; ii < iCMMaxItemsCount; ii++) {
					boolean bRemove = false;
					// Every candidate is counted, then uncounted if it does not apply; a removed
					// entry is marked CM_ACTION_NONE, a value no candidate uses.
					iCMItemsCount += 1;
					switch (iCMItemsActTmp[ii]) {
					case CM_ACTION_SHOW_DETAILS:
						// nothing
						break;
					case CM_ACTION_PHONES_LIST:
						// The number list is offered only when there are at least two numbers.
						if (contactAccessor.MakeContactPhoneNumberList(
								lviCache.contactid, lviCache.number, this).length < 2) {
							bRemove = true;
						}
						break;
					case CM_ACTION_SHOW_CONTACT:
						if ((Long.valueOf(lviCache.contactid) >= 0)
								&& (iCurrentViewMode == VIEW_MODE_HISTORY)) {
							// nothing
						} else {
							bRemove = true;
						}
						break;
					case CM_ACTION_EDIT_CONTACT:
						if (Long.valueOf(lviCache.contactid) >= 0) {
							// nothing
						} else {
							bRemove = true;
						}
						break;
					case CM_ACTION_CREATE_NEW_CONTACT:
						if (Long.valueOf(lviCache.contactid) < 0) {
							// nothing
						} else {
							bRemove = true;
						}
						break;
					case CM_ACTION_ADD_TO_CONTACTS:
						if ((Long.valueOf(lviCache.contactid) >= 0)) {
							bRemove = true;
						}
						break;
					case CM_ACTION_CONTACT_GROUPS:
						if (Long.valueOf(lviCache.contactid) >= 0) {
							// nothing
						} else {
							bRemove = true;
						}
						break;
					case CM_ACTION_ADD_TO_FAVORITES:
						// Add to favorites is hidden for rows without a contact and while
						// favorites mode 0 is on screen.
						if ((Long.valueOf(lviCache.contactid) >= 0)
								&& ((iCurrentViewMode != VIEW_MODE_FAVORITES) || (iCurrentFavoritesMode != 0))) {
							// nothing
						} else {
							bRemove = true;
						}
						break;
					case CM_ACTION_DELETE_FROM_HISTORY:
						if (iCurrentViewMode == VIEW_MODE_HISTORY) {
							// nothing
						} else {
							bRemove = true;
						}
						break;
					case CM_ACTION_DELETE_CONTACT:
						if (Long.valueOf(lviCache.contactid) >= 0) {
							// nothing
						} else {
							bRemove = true;
						}
						break;
					default:
						break;
					}
					if (bRemove) {
						iCMItemsActTmp[ii] = CM_ACTION_NONE;
						iCMItemsCount -= 1;
					}
				}

				// Second pass copies the kept entries in order, so menu position item maps to
				// iCMItemsAct[item].
				items = new String[iCMItemsCount];
				iCMItemsAct = new int[iCMItemsCount];
				iCMItemsCount = 0;
				for (ii = 0; ii < iCMMaxItemsCount; ii++) {
					if (iCMItemsActTmp[ii] != CM_ACTION_NONE) {
						iCMItemsAct[iCMItemsCount] = iCMItemsActTmp[ii];
						items[iCMItemsCount] = itemsSrc[ii];
						iCMItemsCount += 1;
					}
				}

				cmbuilder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						ActionWork(view, iCMItemsAct[item]);
					}
				});
				// Create the alert dialog
				cmbuilder.create().show();
			}
		}
	}

	/**
	 * Hides the keypad and opens the section navigator with the current labels; the choice comes
	 * back as request 102.
	 */
	private void ListViewGotoSection() {
		toggleDialpad(false);
		Intent i = new Intent(this, LVFastSectionNavigator.class);
		i.putExtra("sectionsarray", MakeSectionsStrings());
		i.putExtra("viewmode", iCurrentViewMode);
		startActivityForResult(i, 102);
	}

	/**
	 * Opens the sub-mode picker for a navigator button: favorites and history modes come from
	 * string arrays, contact groups from the accessor. Choosing a different entry saves it when
	 * autosave is on, retitles the header when that mode is shown, reloads or regroups the list
	 * data and recalculates.
	 */
	private void ChangeViewSubMode(int iBtnID) {
		final String[] sItems;
		switch (iBtnID) {
		case R.id.btnFavorites:
			final AlertDialog.Builder builderFavoritesModes = new AlertDialog.Builder(
					this);
			builderFavoritesModes.setTitle(R.string.favorites_modes_title)
					.setItems(
							getResources().getStringArray(R.array.favorites_modes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									if (iCurrentFavoritesMode != item) {
										iCurrentFavoritesMode = item;
										if (bAutosaveChangesModes) {
											SavePreferencesStringKey(
													"default_favorites_mode",
													String.valueOf(iCurrentFavoritesMode));
										}

										if (iCurrentViewMode == VIEW_MODE_FAVORITES) {
											SetMainHeader();
											ShowMainHeader();
										}

										contactAccessor.LoadFavoritesList();
										recalculate();
									}
								}
							});

			final AlertDialog alertFavoritesModes = builderFavoritesModes
					.create();
			alertFavoritesModes.show();
			break;
		case R.id.btnHistory:
			final AlertDialog.Builder builderHistoryModes = new AlertDialog.Builder(
					this);
			builderHistoryModes.setTitle(R.string.histoty_modes_title).setItems(
					getResources().getStringArray(R.array.history_modes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (iCurrentHistroryMode != item) {
								iCurrentHistroryMode = item;
								if (bAutosaveChangesModes) {
									SavePreferencesStringKey(
											"default_history_mode",
											String.valueOf(iCurrentHistroryMode));
								}

								if (iCurrentViewMode == VIEW_MODE_HISTORY) {
									SetMainHeader();
									ShowMainHeader();
								}

								contactAccessor.GroupCalllogItems(
										ContactAccessor.alHistory,
										iCurrentHistroryMode);
								recalculate();
							}
						}
					});

			final AlertDialog alertHistoryModes = builderHistoryModes.create();
			alertHistoryModes.show();
			break;
		case R.id.btnContacts:
			sItems = contactAccessor.LoadGroupsList();
			if (sItems.length > 0) {
				// The first entry is replaced by the 'all' label; a group is taken as the text
				// before ' (', and an entry without ' (' clears the group.
				sItems[0] = getResources().getString(R.string.all);
				final AlertDialog.Builder builderGroups = new AlertDialog.Builder(
						aContactActivity.this);
				builderGroups.setTitle(R.string.select_contact_group).setItems(
						sItems, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								if (sItems[item].indexOf(" (") > 0) {
									sCurrentContactsGroup = sItems[item]
											.substring(0,
													sItems[item].indexOf(" ("));
								} else {
									sCurrentContactsGroup = "";
								}

								if (iCurrentViewMode == VIEW_MODE_CONTACTS) {
									SetMainHeader();
									ShowMainHeader();
								}

								SavePreferencesStringKey(
										"contacts_group_default",
										sCurrentContactsGroup);
								contactAccessor.LoadGroupItems();
								recalculate();
							}
						});

				AlertDialog alertGroups = builderGroups.create();
				alertGroups.show();
			}
			break;
		}
	}

	/**
	 * Long-press dispatcher: navigator buttons open sub-mode pickers, the digits offer copy and
	 * paste, delete clears everything, 1 calls voicemail when nothing is typed, 2..9 call their
	 * stored speed-dial number, 0 types '+', and row views run their long-tap action. Returning
	 * true consumes the press; false leaves it to the platform.
	 */
	public boolean onLongClick(View view) {
		boolean result = false;
		switch (view.getId()) {
		case R.id.btnFavorites:
			result = true;
			ChangeViewSubMode(R.id.btnFavorites);
			break;
		case R.id.btnHistory:
			result = true;
			ChangeViewSubMode(R.id.btnHistory);
			break;
		case R.id.btnContacts:
			result = true;
			ChangeViewSubMode(R.id.btnContacts);
			break;
		case R.id.digitsText:
			boolean bNumberEntered = digitsView.getText().toString().trim()
					.length() > 0;
			final ClipboardManager clipboard = (ClipboardManager) this
					.getSystemService(CLIPBOARD_SERVICE);
			boolean bHasClipboardText = clipboard.hasText();
			final String[] itemsSrc;

			// The menu holds copy, paste or both, depending on whether digits are typed and the
			// clipboard has text; with neither there is nothing to offer.
			if (bNumberEntered && bHasClipboardText) {
				itemsSrc = new String[] {
						getResources().getString(R.string.copy_to_clipboard),
						getResources().getString(R.string.paste_from_clipboard) };
			} else if (bNumberEntered) {
				itemsSrc = new String[] { getResources().getString(
						R.string.copy_to_clipboard) };
			} else if (bHasClipboardText) {
				itemsSrc = new String[] { getResources().getString(
						R.string.paste_from_clipboard) };
			} else {
				return true; // exit - nothing to do
			}

			AlertDialog.Builder cmbuilder = new AlertDialog.Builder(this);
			cmbuilder.setItems(itemsSrc,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							ClipboardManager clipboard = (ClipboardManager) aContactActivity.this
									.getSystemService(CLIPBOARD_SERVICE);
							String sValue = "";
							// Item positions depend on which menu was built, so the same three
							// cases are tested again.
							if (bNumberEntered && bHasClipboardText) {
								if (item == 0) {
									sValue = digitsView.getText().toString()
											.trim();
									clipboard.setText(sValue);
									Toast.makeText(
											getApplicationContext(),
											sValue
													+ " "
													+ getResources()
															.getString(
																	R.string.copy_to_clipboard_done),
											Toast.LENGTH_LONG).show();
								} else {
									String sTmpValue = clipboard.getText()
											.toString();
									// Pasting keeps only digits, '+', '*' and '#', so '+1 (555)
									// 010-99' becomes '+155501099'.
									for (int i = 0; i < sTmpValue.length(); i++) {
										char ch = sTmpValue.charAt(i);
										if (((ch >= '0') && (ch <= '9'))
												|| (ch == '+') || (ch == '*')
												|| (ch == '#')) {
											sValue += ch;
										}
									}
									if (sValue.length() > 0) {
										digitsView.setText(sValue);
										toggleDrawable();
									}
								}
							} else if (bNumberEntered) {
								sValue = digitsView.getText().toString().trim();
								clipboard.setText(sValue);
								Toast.makeText(
										getApplicationContext(),
										sValue
												+ " "
												+ getResources().getString(
														R.string.copy_to_clipboard_done),
										Toast.LENGTH_LONG).show();
							} else if (bHasClipboardText) {
								String sTmpValue = clipboard.getText()
										.toString();
								for (int i = 0; i < sTmpValue.length(); i++) {
									char ch = sTmpValue.charAt(i);
									if (((ch >= '0') && (ch <= '9'))
											|| (ch == '+') || (ch == '*')
											|| (ch == '#')) {
										sValue += ch;
									}
								}
								if (sValue.length() > 0) {
									digitsView.setText(sValue);
									toggleDrawable();
								}
							}
						}
					});
			// Create the alert dialog
			AlertDialog cmalert = cmbuilder.create();
			cmalert.show();
			break;
		case R.id.deleteButton:
			// The pressed look is cleared by hand because the long press consumed the touch.
			removeAll();
			deleteButton.setPressed(false);
			result = true;
			break;
		case R.id.button1: {
			if (digitsView.getText().toString().trim().length() == 0
					&& hasVoicemail()) {
				// if there is no entered number and a voicemail is available,
				// go straight to voicemail.
				Intent i = new Intent(Intent.ACTION_CALL);
				i.setData(Uri.parse("voicemail:"));
				startActivity(i);
				result = true;
				View digitOne = findViewById(R.id.button1);
				digitOne.setPressed(false);
			}
			break;
		}
		case R.id.button2: {
			// An unset speed-dial key reaches doCall as an empty string, which does nothing.
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_2", ""));
			result = true;
			break;
		}
		case R.id.button3: {
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_3", ""));
			result = true;
			break;
		}
		case R.id.button4: {
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_4", ""));
			result = true;
			break;
		}
		case R.id.button5: {
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_5", ""));
			result = true;
			break;
		}
		case R.id.button6: {
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_6", ""));
			result = true;
			break;
		}
		case R.id.button7: {
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_7", ""));
			result = true;
			break;
		}
		case R.id.button8: {
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_8", ""));
			result = true;
			break;
		}
		case R.id.button9: {
			doCall(PreferenceManager.getDefaultSharedPreferences(this)
					.getString("speed_dial_btn_9", ""));
			result = true;
			break;
		}
		case R.id.button0: {
			// Long-pressing 0 types '+' instead of '0'.
			keyPressed(KeyEvent.KEYCODE_PLUS);
			result = true;
			updateFilter(true);
			break;
		}
		// Slot 5 holds the right button's long-tap action and slot 8 the photo's.
		case R.id.call_button:
			ClickAction(view, 5);
			return true;
		case R.id.photo:
			if (bEnableRedefineActionsOnPhoto) {
				ClickAction(view, 8);
			}
			return true;
		default:
			break;
		}
		toggleDrawable();
		return result;
	}

	/**
	 * Plays a 150 ms DTMF tone unless tones are off, the ringer is silent or vibrating, or the
	 * generator is null outside the onResume to onPause span.
	 */
	void playTone(int tone) {
		if (!mDTMFToneEnabled) {
			return;
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
				|| (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				Log.w(TAG, "playTone: mToneGenerator == null, tone: " + tone);
				return;
			}
			mToneGenerator.startTone(tone, TONE_LENGTH_MS);
		}
	}

	/**
	 * Back first closes an open keypad; only the next back reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View dialPad = findViewById(R.id.keypad);
			if (dialPad.isShown()) {
				toggleDialpad(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Registers the three broadcast receivers, paired with the unregistering in onPause, creates
	 * the tone generator on the music stream, then applies work queued while paused: a list
	 * recalculation, a restart after settings changes, or the send-log dialog.
	 */
	@Override
	protected void onResume() {
		bOnPause = false;
		bOnPauseStatic = false;
		super.onResume();
		registerReceiver(onReloadListEvent, new IntentFilter(RELOADLIST_EVENT));
		registerReceiver(onShowLoadingDialog, new IntentFilter(
				SHOWLOADING_DIALOG_EVENT));
		registerReceiver(onShowDismisssDialog, new IntentFilter(
				DISMISS_DIALOG_EVENT));
		mBigHintReady = false;
		Log.w(TAG, "Activity - onResume start");
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator == null) {
				try {
					// Creation may throw; the generator then stays null and playTone skips tones.
					mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE,
							TONE_RELATIVE_VOLUME);
					setVolumeControlStream(DIAL_TONE_STREAM_TYPE);
				} catch (RuntimeException e) {
					Log.w(TAG, "Exception caught while creating local tone generator: "
									+ e);
					mToneGenerator = null;
				}
			}
		}
		if (bNeedRecalcList) {
			recalculate();
		}
		if (bNeedActivityRestart) {
			refreshLocaleSettings();
		}
		if (bNeedActivitySendLogs) {
			bNeedActivitySendLogs = false;
			showDialog(DIALOG_SEND_LOG);
		}
		Log.w(TAG, "OnResume - Check Show Progress Dialog");
	}

	/**
	 * Replaces this instance with a new one; bRunCreateOnce is already false, so the new onCreate
	 * reuses the loaded lists and the registered observers.
	 */
	private void refreshLocaleSettings() {
		bNeedActivityRestart = false;
		finish();
		Intent myIntent = new Intent(this, aContactActivity.class);
		startActivity(myIntent);
	}

	/**
	 * Detaches the overlay added by the runnable posted in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWindowManager.removeView(mBigHintText);
		mBigHintReady = false;
	}

	/**
	 * Undoes onResume: dismisses the loading dialog, unregisters the receivers so broadcasts reach
	 * the next resumed instance, hides the big letter and releases the tone generator.
	 */
	@Override
	protected void onPause() {
		bOnPause = true;
		bOnPauseStatic = true;
		super.onPause();
		if ((dialogLoading != null) && (dialogLoading.isShowing())) {
			dialogLoading.dismiss();
		}
		unregisterReceiver(onReloadListEvent);
		unregisterReceiver(onShowDismisssDialog);
		unregisterReceiver(onShowLoadingDialog);
		removeBigHintWindow();
		mBigHintReady = false;

		Log.w(TAG, "Activity - onPause start");
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}

	/**
	 * Item ids are the cases of onOptionsItemSelected: 0 add to contact, 1 history, 2 contacts, 3
	 * favorites, 4 settings, 5 clear log, 6 new contact, 7 go to section, 8 sub-mode, 9 edit
	 * groups.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 7, 0, R.string.menu_goto).setIcon(
				android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(0, 3, 0, R.string.menu_favs).setIcon(
				R.drawable.ic_tab_unselected_starred);
		menu.add(0, 1, 0, R.string.menu_call_log).setIcon(
				R.drawable.ic_tab_unselected_recent);
		menu.add(0, 2, 0, R.string.menu_contacts).setIcon(
				R.drawable.ic_tab_unselected_contacts);
		mChangeSubMode = menu.add(0, 8, 0, R.string.menu_view_mode_calllog)
				.setIcon(android.R.drawable.ic_menu_directions);
		menu.add(0, 6, 0, R.string.menu_new_contacts).setIcon(
				android.R.drawable.ic_menu_add);
		mAddToContacts = menu
				.add(0, 0, 0, R.string.menu_add_contacts)
				.setIcon(R.drawable.sym_action_add_contact);
		mClearCallog = menu
				.add(0, 5, 0, R.string.menu_clear_calllog)
				.setIcon(android.R.drawable.ic_notification_clear_all);
		mEditGroups = menu.add(0, 9, 0, R.string.menu_edit_groups).setIcon(
				android.R.drawable.ic_menu_edit);
		menu.add(0, 4, 0, R.string.menu_settings).setIcon(
				android.R.drawable.ic_menu_preferences);
		return true;
	}

	/**
	 * Add-to-contact needs typed digits; clear-log shows only in history and edit-groups only in
	 * contacts.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (digitsView.getText().toString().trim().length() == 0) {
			mAddToContacts.setVisible(false);
		} else {
			mAddToContacts.setVisible(true);
		}

		switch (iCurrentViewMode) {
		case VIEW_MODE_FAVORITES:
			mChangeSubMode.setTitle(R.string.menu_view_mode_favorites);
			mClearCallog.setVisible(false);
			mEditGroups.setVisible(false);
			break;
		case VIEW_MODE_HISTORY:
			mChangeSubMode.setTitle(R.string.menu_view_mode_calllog);
			mClearCallog.setVisible(true);
			mEditGroups.setVisible(false);
			break;
		case VIEW_MODE_CONTACTS:
			mChangeSubMode.setTitle(R.string.menu_view_mode_contacts);
			mClearCallog.setVisible(false);
			mEditGroups.setVisible(true);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case 2:
			ChangeViewMode(VIEW_MODE_CONTACTS);
			break;

		case 3:
			ChangeViewMode(VIEW_MODE_FAVORITES);
			break;

		case 1:
			ChangeViewMode(VIEW_MODE_HISTORY);
			break;

		case 4:
			final Intent launchPreferencesIntent = new Intent().setClass(this,
					Preferences.class);
			// Settings come back through request 101, where changes are compared and applied.
			startActivityForResult(launchPreferencesIntent, 101);
			break;
		case 5:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.alertdialog_clear_calllog)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// A null selection deletes every call log row.
									getContentResolver().delete(
											android.provider.CallLog.Calls.CONTENT_URI,
											null, null);
									ChangeViewMode(VIEW_MODE_HISTORY);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case 6:
			if (digitsView.getText().toString().trim().length() == 0) {
				intent = new Intent(Intent.ACTION_INSERT, People.CONTENT_URI);
				startActivity(intent);
			} else {
				intent = new Intent(Intent.ACTION_INSERT, People.CONTENT_URI);
				intent.putExtra("phone", digitsView.getText().toString().trim());
				startActivity(intent);
			}
			break;

		case 0:
			if (digitsView.getText().toString().trim().length() > 0) {
				intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.putExtra("phone", digitsView.getText().toString().trim());
				intent.setType(People.CONTENT_ITEM_TYPE);
				startActivity(intent);
			}
			break;
		case 7:
			ListViewGotoSection();
			break;
		case 8:
			switch (iCurrentViewMode) {
			case VIEW_MODE_FAVORITES:
				ChangeViewSubMode(R.id.btnFavorites);
				break;
			case VIEW_MODE_HISTORY:
				ChangeViewSubMode(R.id.btnHistory);
				break;
			case VIEW_MODE_CONTACTS:
				ChangeViewSubMode(R.id.btnContacts);
				break;
			}
			break;
		case 9:
			final Intent editGroupsIntent = new Intent()
					.setClass(this, groupsDetails.class);
			startActivityForResult(editGroupsIntent, 104);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads one of the three lists in the background; the parameter picks the list and is returned
	 * to onPostExecute. Its flag is set while it runs and a loading-dialog broadcast goes out;
	 * when all three flags are clear a dismiss broadcast follows. A second parameter makes the
	 * history load call LoadHistoryList(true).
	 */
	class LoadListTask extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected void onPreExecute() {
		}

		static final int LOAD_FAVORITES = 0;
		static final int LOAD_HISTORY = 1;
		static final int LOAD_CONTACTS = 2;

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Integer param) {
			// The result matters only for the mode on screen: a resumed instance recalculates
			// directly, a paused instance broadcasts a reload when another instance is resumed,
			// and with no instance resumed neither happens.
			if (!bOnPause && (param == iCurrentViewMode)) {
				recalculate();
			} else if (bOnPause && !bOnPauseStatic
					&& (param == iCurrentViewMode)) {
				Intent i = new Intent();
				i.setAction(RELOADLIST_EVENT);
				sendBroadcast(i);
			}
			switch (param) {
			case LOAD_FAVORITES:
				bLoadFavorites = false;
				break;
			case LOAD_HISTORY:
				bLoadHistory = false;
				break;
			case LOAD_CONTACTS:
				bLoadContacts = false;
				break;
			}
			if (!bLoadFavorites && !bLoadHistory && !bLoadContacts) {
				Intent i = new Intent();
				i.setAction(DISMISS_DIALOG_EVENT);
				sendBroadcast(i);
			}
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Flags are set from the worker thread, before the dialog broadcast.
			switch (params[0]) {
			case LOAD_FAVORITES:
				bLoadFavorites = true;
				break;
			case LOAD_HISTORY:
				bLoadHistory = true;
				break;
			case LOAD_CONTACTS:
				bLoadContacts = true;
				break;
			}

			Intent i = new Intent();
			i.setAction(SHOWLOADING_DIALOG_EVENT);
			sendBroadcast(i);

			switch (params[0]) {
			case LOAD_FAVORITES:
				contactAccessor.LoadFavoritesList();
				break;
			case LOAD_HISTORY:
				// Two parameters come only from the call log observer when new calls exist.
				if (params.length == 2) {
					contactAccessor.LoadHistoryList(true);
				} else {
					contactAccessor.LoadHistoryList();
				}
				break;
			case LOAD_CONTACTS:
				contactAccessor.LoadContactsList();
				break;
			}

			return params[0];
		}
	}

	/**
	 * Deletions always search; additions search only while the last search had matches.
	 */
	private void updateFilter(boolean add) {
		if (!add) {
			noMatches = false;
		}
		if (!noMatches) {
			recalculate();
		}

	}

	/**
	 * The digits field uses a single space as its empty value, and every reader trims it.
	 */
	private void removeAll() {
		digitsView.setText(" ");
		noMatches = false;
		recalculate();
	}

	/**
	 * Vibrates and edits the digits for one key: printable keys append their character, and DEL,
	 * coded as 1, removes the last character, leaving a single space when the text empties, so
	 * '12' becomes '1' and '1' becomes ' '.
	 */
	private void keyPressed(int keyCode) {
		vibrate();
		char ch = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
			ch = '0';
			break;
		case KeyEvent.KEYCODE_1:
			ch = '1';
			break;
		case KeyEvent.KEYCODE_2:
			ch = '2';
			break;
		case KeyEvent.KEYCODE_3:
			ch = '3';
			break;
		case KeyEvent.KEYCODE_4:
			ch = '4';
			break;
		case KeyEvent.KEYCODE_5:
			ch = '5';
			break;
		case KeyEvent.KEYCODE_6:
			ch = '6';
			break;
		case KeyEvent.KEYCODE_7:
			ch = '7';
			break;
		case KeyEvent.KEYCODE_8:
			ch = '8';
			break;
		case KeyEvent.KEYCODE_9:
			ch = '9';
			break;
		case KeyEvent.KEYCODE_STAR:
			ch = '*';
			break;
		case KeyEvent.KEYCODE_POUND:
			ch = '#';
			break;
		case KeyEvent.KEYCODE_PLUS:
			ch = '+';
			break;
		case KeyEvent.KEYCODE_DEL:
			ch = 1;
			break;
		}

		if (ch > 1) {
			digitsView.setText(digitsView.getText().toString().trim()
					+ String.valueOf(ch));
		} else if (ch == 1) {
			String sTmp = digitsView.getText().toString().trim();
			if (sTmp.length() > 0) {
				sTmp = sTmp.substring(0, sTmp.length() - 1);
			}
			if (sTmp.length() > 0) {
				digitsView.setText(sTmp);
			} else {
				digitsView.setText(" ");
			}
		}
	}

	/**
	 * Key-press haptic pattern, only when enabled; the vibrator is fetched lazily.
	 */
	private synchronized void vibrate() {
		if (!prefVibrateOn) {
			return;
		}
		if (mVibrator == null) {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		mVibrator.vibrate(mVibratePattern, VIBRATE_NO_REPEAT);
	}

	/**
	 * Fixed-length buzz for call state changes; it does not check prefVibrateOn because its
	 * callers check bVibrateWhenCall.
	 */
	private synchronized void vibrate(int iMills) {
		if (mVibrator == null) {
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		mVibrator.vibrate(iMills);
	}

	/**
	 * Copies the int resource pattern into the long[] Vibrator takes; a null array switches
	 * haptics off.
	 */
	private void initVibrationPattern() {
		int[] pattern = getResources().getIntArray(
				R.array.config_virtualKeyVibePattern);
		if (pattern == null) {
			Log.e(TAG, "Vibrate pattern is null.");
			prefVibrateOn = false;
		}
		if (prefVibrateOn) {
			mVibratePattern = new long[pattern.length];
			for (int i = 0; i < pattern.length; i++) {
				mVibratePattern[i] = pattern[i];
			}
		}
	}

	/**
	 * Copies preferences into fields and views; it runs from onCreate and again after settings
	 * return, where onActivityResult compares values before and after. It also decides the
	 * dual-SIM mode, loads the SIM slot drawables, sets the keypad labels, and rebuilds
	 * searchAlphabet and searchKeys for ContactAccessor.SetAlphabet, so a keypad label change also
	 * changes the search.
	 */
	private void setPreferences() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final View v = findViewById(R.id.top_main_header_layout);
		if (prefs.getBoolean("show_mode_header", true)) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
		bHideAfterCall = prefs.getBoolean("hide_after_call", false);
		bSearchAlternativeMethodShow = prefs.getBoolean(
				"search_alternative_method_show", false);
		bAccountsShowSIM = prefs.getBoolean("accounts_sim_show", false);
		bAccountsShowPhone = prefs.getBoolean("accounts_phone_show", true);
		bAccountsShowGoogle = prefs.getBoolean("accounts_google_show", true);
		bAccountsShowOther = prefs.getBoolean("accounts_other_show", false);
		bAccountsSaveDebugFile = prefs.getBoolean(
				"accounts_save_debug_file_info", false);
		bUseNamesSIMInHistory = prefs.getBoolean("use_names_of_sim_in_history",
				true);
		sSIMSlotsNames[0] = prefs.getString("sim_slot_0_name", "Slot 0");
		sSIMSlotsNames[1] = prefs.getString("sim_slot_1_name", "Slot 1");
		sSIMSlotsNames[2] = prefs.getString("sim_slot_2_name", "Slot 2");
		sSIMSlotsNames[3] = prefs.getString("sim_slot_3_name", "Slot 3");
		sSIMSlotsNames[4] = prefs.getString("sim_slot_4_name", "Slot 4");
		sSIMSlotsNames[5] = prefs.getString("sim_slot_5_name", "Slot 5");
		mSIMSlotsBackground[0] = getResources().getDrawable(
				R.drawable.incall_status_color0);
		mSIMSlotsBackground[1] = getResources().getDrawable(
				R.drawable.incall_status_color1);
		mSIMSlotsBackground[2] = getResources().getDrawable(
				R.drawable.incall_status_color2);
		mSIMSlotsBackground[3] = getResources().getDrawable(
				R.drawable.incall_status_color3);
		mSIMSlotsBackground[4] = getResources().getDrawable(
				R.drawable.incall_status_color4);
		mSIMSlotsBackground[5] = getResources().getDrawable(
				R.drawable.incall_status_color5);
		mSIMSlotsBackground[6] = getResources().getDrawable(
				R.drawable.incall_status_color6);
		mSIMSlotsBackground[7] = getResources().getDrawable(
				R.drawable.incall_status_color7);
		mSIMSlotsBackground[8] = getResources().getDrawable(
				R.drawable.incall_status_color8);
		sSIMSlotsBGValues[0] = Integer.parseInt(prefs.getString(
				"sim_slot_0_color", "0"));
		sSIMSlotsBGValues[1] = Integer.parseInt(prefs.getString(
				"sim_slot_1_color", "1"));
		sSIMSlotsBGValues[2] = Integer.parseInt(prefs.getString(
				"sim_slot_2_color", "2"));
		sSIMSlotsBGValues[3] = Integer.parseInt(prefs.getString(
				"sim_slot_3_color", "3"));
		sSIMSlotsBGValues[4] = Integer.parseInt(prefs.getString(
				"sim_slot_4_color", "4"));
		sSIMSlotsBGValues[5] = Integer.parseInt(prefs.getString(
				"sim_slot_5_color", "5"));
		bAutosaveChangesModes = prefs.getBoolean("autosave_modes_change", true);
		mDTMFToneEnabled = prefs.getBoolean("dial_enable_dial_tone", false);
		prefVibrateOn = prefs.getBoolean("dial_enable_haptic", false);
		sCurrentContactsGroup = prefs.getString("contacts_group_default", "");
		// Sub-modes are reset from preferences on every call, so a change made without autosave
		// returns to the stored default after settings.
		iCurrentHistroryMode = Integer.parseInt(prefs.getString("default_history_mode", "1"));
		iCurrentFavoritesMode = Integer.parseInt(prefs.getString("default_favorites_mode", "0"));
		bVibrateWhenCall = prefs.getBoolean("vibrate_when_call", false);
		showBigGroupHint = prefs.getBoolean("show_big_group_hint", true);
		matchedItalics = prefs.getBoolean("matched_italics", false);
		matchedBold = prefs.getBoolean("matched_bold", true);
		matchedDigits = prefs.getBoolean("matched_colour", false);
		// Colours are stored as decimal strings of ARGB ints.
		imatchedDigitsColor = Integer.parseInt(prefs.getString(
				"matched_colour_choice", "-16777216"));
		matchedDigitsColor = new ForegroundColorSpan(imatchedDigitsColor);
		matchedHighlight = prefs.getBoolean("matched_highlight", true);
		imatchedHighlightColor = Integer.parseInt(prefs.getString(
				"matched_highlight_choice", "-3355444"));
		matchedHighlightColor = new BackgroundColorSpan(
				imatchedHighlightColor);
		matchSearchType = Integer.parseInt(prefs.getString("search_type", "0"));
		bFinishWhenCall = prefs.getBoolean("finish_when_call", true);
		showContactPictures = prefs.getBoolean("show_contact_pictures", true);
		hideDialpadOnScroll = prefs.getBoolean("auto_hide_dialpad_on_fling",
				true);
		iCallerIDDigitsNumber = Integer.parseInt(prefs.getString(
				"phone_number_id_digits", "7"));
		// 0..2 - list item, 3..5 - right button, 6..8 - photo
		iListItemsElementsActions[0] = Integer
				.parseInt(prefs.getString("action_listitem_onclick",
						String.valueOf(ITEM_ACTION_PHONES_LIST)));
		iListItemsElementsActions[1] = 0;
		iListItemsElementsActions[2] = Integer
				.parseInt(prefs.getString("action_listitem_onlongtap",
						String.valueOf(ITEM_ACTION_CONTEXT_MENU)));
		iListItemsElementsActions[3] = Integer
				.parseInt(prefs.getString("action_rightbtn_onclick",
						String.valueOf(ITEM_ACTION_SHOW_DETAILS)));
		iListItemsElementsActions[4] = 0;
		iListItemsElementsActions[5] = Integer
				.parseInt(prefs.getString("action_rightbtn_onlongtap",
						String.valueOf(ITEM_ACTION_CONTEXT_MENU)));
		iListItemsElementsActions[6] = Integer
				.parseInt(prefs.getString("action_photo_onclick",
						String.valueOf(ITEM_ACTION_SHOW_DETAILS)));
		iListItemsElementsActions[7] = 0;
		iListItemsElementsActions[8] = Integer
				.parseInt(prefs.getString("action_photo_onlongtap",
						String.valueOf(ITEM_ACTION_CONTEXT_MENU)));
		bShowListItemRightButton = prefs.getBoolean("show_right_button", true);
		bEnableRedefineActionsOnPhoto = prefs.getBoolean(
				"redefine_photo_actions", false);
		iDialMode = Integer.parseInt(prefs.getString("dial_mode", "3"));
		// An empty stored value falls back to mode 3, which always shows headers.
		if (!TextUtils
				.isEmpty(prefs.getString("favorites_modes_show_groups", "2"))) {
			iCurrentFavoritesShowGroupsMode = Integer.parseInt(prefs
					.getString("favorites_modes_show_groups", "2"));
		} else {
			iCurrentFavoritesShowGroupsMode = 3;
		}
		bContactsShowGroups = prefs.getBoolean("show_contacts_groups", true);
		hideBottomNavigarionMenu = prefs.getBoolean(
				"hide_bottom_navigation_menu", true);
		hideT9OnStart = prefs.getBoolean("hide_T9_on_startup", false);
		bLastNameFirst = prefs.getBoolean("name_order", false);

		// When detection found no usable variant, the manual test mode decides: a value of 0 or
		// more enables dual-SIM calling with subtype -1, handled by the manual switch in
		// doCallMTK, and -1 keeps single-SIM calling.
		if ((iDualSIMType != 1) || (iDualSIMSubType < 0)) {
			iManuaDualSIMMode = Integer.parseInt(prefs.getString(
					"unknown_dualsim_test_modes", "-1"));
			iDualSIMSubType = -1;

			if (iManuaDualSIMMode >= 0) {
				iDualSIMType = 1;
			} else {
				iDualSIMType = 0;
			}
		} else {
			iManuaDualSIMMode = -1;
		}
		bDialOverPhone = prefs.getBoolean("dial_over_phone", false);
		PRIVATE_NUMBER_NAME = getResources().getString(R.string.PRIVATE_NUMBER);
		UNKNOWN_NUMBER_NAME = getResources().getString(R.string.UNKNOWN_NUMBER);

		final View viewBottomNavigarionMenu = findViewById(R.id.bottom_navigator_menu);
		// Visibility follows the preference value directly: true shows the bottom menu.
		if (hideBottomNavigarionMenu) {
			viewBottomNavigarionMenu.setVisibility(View.VISIBLE);
		} else {
			viewBottomNavigarionMenu.setVisibility(View.GONE);
		}

		final View vievItem = findViewById(R.id.btnDialpad);
		if (prefs.getBoolean("hide_keyboard_menu_button", false)) {
			vievItem.setVisibility(View.VISIBLE);
			bShowKeyboardButtonBottomMenu = true;
		} else {
			bShowKeyboardButtonBottomMenu = false;
			vievItem.setVisibility(View.GONE);
		}

		initVibrationPattern();

		String[] sLanguageBtnsLbls = getResources().getStringArray(
				R.array.buttons_labels);
		// The table is a run of entries 'key, shown label, ^, hidden characters, %': the hidden
		// characters are searchable under the key but not shown on its button. Key 1 is fixed to
		// punctuation, keys 2..9 come from getButtonLabelsString, then '*', '0' with space and
		// '+', and '#'.
		searchAlphabet = "1!?,.^@$&()-_=;':\"/\\%";
		char chB;
		for (chB = '2'; chB <= '9'; chB++) {
			searchAlphabet = searchAlphabet
					+ getButtonLabelsString(chB, prefs, sLanguageBtnsLbls);
		}
		searchAlphabet = searchAlphabet + "*^%0 +^%#^%";
		searchKeys = "";

		boolean bGetKey = true;
		boolean bGetLabel = false;
		String sLabel = "";
		char cKey = ' ';
		int iBtn = -1;
		boolean bT9CapitalLetters = prefs.getBoolean("t9_use_capital_letters",
				true);
		// One pass builds searchKeys in step with searchAlphabet, appending the current key for
		// every character, markers included, and collects each label. For '2abc^def%': key '2',
		// label '2abc' up to '^', where button 2 gets number '2' and primary 'abc'; 'def' stays
		// searchable under 2 but unshown; '%' makes the next character a key.
		for (int i = 0; i < searchAlphabet.length(); i++) {
			if (bGetKey) {
				cKey = searchAlphabet.charAt(i);
				bGetKey = false;
				bGetLabel = true;
				iBtn++;
			} else if (searchAlphabet.charAt(i) == '%') {
				bGetKey = true;
			} else if (searchAlphabet.charAt(i) == '^') {
				bGetLabel = false;
				String sLblPrimary;
				String sLblSecondary = "";
				String sLblNumber;
				// The collected label starts with the key character, which becomes the number
				// caption; a '|' splits the rest into primary and secondary rows.
				sLblNumber = sLabel.substring(0, 1);
				sLabel = sLabel.substring(1);
				if (sLabel.indexOf('|') >= 0) {
					sLblPrimary = sLabel.substring(0, sLabel.indexOf('|'));
					sLblSecondary = sLabel.substring(sLabel.indexOf('|') + 1);
				} else {
					sLblPrimary = sLabel;
				}
				if (bT9CapitalLetters) {
					sLblPrimary = sLblPrimary.toUpperCase();
					sLblSecondary = sLblSecondary.toUpperCase();
				}
				// iBtn counts entries in table order: 0..8 are keys 1..9, 9 is star, 10 zero and
				// 11 pound.
				switch (iBtn) {
				case 0:
					setupButtonLabels(R.id.btn1Number, R.id.btn1Primary,
							R.id.btn1Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 1:
					setupButtonLabels(R.id.btn2Number, R.id.btn2Primary,
							R.id.btn2Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 2:
					setupButtonLabels(R.id.btn3Number, R.id.btn3Primary,
							R.id.btn3Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 3:
					setupButtonLabels(R.id.btn4Number, R.id.btn4Primary,
							R.id.btn4Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 4:
					setupButtonLabels(R.id.btn5Number, R.id.btn5Primary,
							R.id.btn5Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 5:
					setupButtonLabels(R.id.btn6Number, R.id.btn6Primary,
							R.id.btn6Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 6:
					setupButtonLabels(R.id.btn7Number, R.id.btn7Primary,
							R.id.btn7Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 7:
					setupButtonLabels(R.id.btn8Number, R.id.btn8Primary,
							R.id.btn8Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 8:
					setupButtonLabels(R.id.btn9Number, R.id.btn9Primary,
							R.id.btn9Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 9:
					setupButtonLabels(R.id.btnstarNumber, R.id.btnstarPrimary,
							R.id.btnstarSecondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 10:
					setupButtonLabels(R.id.btn0Number, R.id.btn0Primary,
							R.id.btn0Secondary, sLblNumber, sLblPrimary,
							sLblSecondary, bT9CapitalLetters);
					break;
				case 11:
					setupButtonLabels(R.id.btnpoundNumber,
							R.id.btnpoundPrimary, R.id.btnpoundSecondary,
							sLblNumber, sLblPrimary, sLblSecondary,
							bT9CapitalLetters);
					break;
				default:
					break;
				}
				sLabel = "";
			}
			searchKeys = searchKeys + cKey;
			if (!bGetKey && bGetLabel) {
				sLabel = sLabel + searchAlphabet.charAt(i);
			}
		}
		contactAccessor.SetAlphabet(searchAlphabet, searchKeys);
	}

	/**
	 * Returns the table entry for keys 2..9: the stored label, or the language default from
	 * buttons_labels when empty, lowercased, with '*' turned into the '|' split and '#' into the
	 * '^' hidden marker, then '%'. 'abc*xyz' has no '#', becomes 'abc*xyz#', then '2abc|xyz^%'.
	 */
	private String getButtonLabelsString(char cBtn, SharedPreferences prefs,
			String[] sLanguageBtnsLbls) {
		String retval = prefs.getString(
				"button_labels_" + String.valueOf(cBtn),
				sLanguageBtnsLbls[cBtn - '2']);
		if (retval.length() == 0) {
			retval = sLanguageBtnsLbls[cBtn - '2'];
		}
		if (retval.indexOf('#') < 0) {
			retval = retval + "#";
		}
		retval = String.valueOf(cBtn)
				+ retval.toLowerCase().replace('*', '|').replace('#', '^')
				+ "%";
		return retval;
	}

	/**
	 * A key with no secondary row centres its primary label; with one, the primary aligns to the
	 * top. Both rules are set each time because labels can change on the same views.
	 */
	private void setupButtonLabels(int id1, int id2, int id3, String btnLbl1,
			String btnLbl2, String btnLbl3, boolean bCapLetters) {
		TextView btn = (TextView) findViewById(id1);
		btn.setText(btnLbl1);
		TextView btn1 = (TextView) findViewById(id2);
		btn1.setText(btnLbl2);
		if (btnLbl3.length() == 0) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btn1
					.getLayoutParams();

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);
			btn1.setLayoutParams(layoutParams);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btn1
					.getLayoutParams();

			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
					RelativeLayout.TRUE);
			btn1.setLayoutParams(layoutParams);

		}
		btn1 = (TextView) findViewById(id3);
		btn1.setText(btnLbl3);
	}

	private void setupButton(int id, boolean bLongClickHandler) {
		RelativeLayout btn = (RelativeLayout) findViewById(id);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(onTouchListener);
		if (bLongClickHandler) {
			btn.setOnLongClickListener(this);
		}
	}

	private void setupImageButton(int id) {
		ImageButton btn = (ImageButton) findViewById(id);
		btn.setOnClickListener(this);
		btn.setOnTouchListener(onTouchListener);
		if (id == R.id.deleteButton) {
			btn.setOnLongClickListener(this);
		}
	}

	/**
	 * Wires all listeners to this activity. Star and pound get no long-click listener, and among
	 * the image buttons only delete gets one; the list uses onLVItemTouchListener so horizontal
	 * swipes switch modes.
	 */
	private void setHandlers() {
		setupButton(R.id.button0, true);
		setupButton(R.id.button1, true);
		setupButton(R.id.button2, true);
		setupButton(R.id.button3, true);
		setupButton(R.id.button4, true);
		setupButton(R.id.button5, true);
		setupButton(R.id.button6, true);
		setupButton(R.id.button7, true);
		setupButton(R.id.button8, true);
		setupButton(R.id.button9, true);
		setupButton(R.id.buttonstar, false);
		setupButton(R.id.buttonpound, false);

		setupImageButton(R.id.dialButton);
		setupImageButton(R.id.deleteButton);

		digitsView.setOnClickListener(this);
		digitsView.setOnTouchListener(onTouchListener);
		digitsView.setOnLongClickListener(this);

		ListView list = (ListView) findViewById(R.id.contactlist);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnScrollListener(this);

		Button btn = (Button) findViewById(R.id.btnDialpad);
		btn.setOnClickListener(this);
		btn.setOnLongClickListener(this);

		btnFavorites = (Button) findViewById(R.id.btnFavorites);
		btnFavorites.setOnClickListener(this);
		btnFavorites.setOnLongClickListener(this);

		btnHistory = (Button) findViewById(R.id.btnHistory);
		btnHistory.setOnClickListener(this);
		btnHistory.setOnLongClickListener(this);

		btnContacts = (Button) findViewById(R.id.btnContacts);
		btnContacts.setOnClickListener(this);
		btnContacts.setOnLongClickListener(this);

		myContactList.setOnTouchListener(onLVItemTouchListener);

	}

	/**
	 * Keypad and digits touch handler: the gesture detector passes flings to
	 * ToggleDialPadListener, and long presses are not detected here, so the views' own long-click
	 * listeners still fire.
	 */
	private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		final GestureDetector detect = new GestureDetector(
				new ToggleDialPadListener());
		{
			detect.setIsLongpressEnabled(false);
		}

		public boolean onTouch(View v, MotionEvent event) {
			return detect.onTouchEvent(event);
		}

	};

	/**
	 * Same arrangement for the list and row views, with LVItemListener, which handles only
	 * horizontal swipes.
	 */
	private final View.OnTouchListener onLVItemTouchListener = new View.OnTouchListener() {
		final GestureDetector detect = new GestureDetector(
				new LVItemListener());
		{
			detect.setIsLongpressEnabled(false);
		}

		public boolean onTouch(View v, MotionEvent event) {
			return detect.onTouchEvent(event);
		}

	};

	/**
	 * Voicemail counts as present when the telephony manager returns a non-empty number; a
	 * permission or null failure counts as none.
	 */
	private boolean hasVoicemail() {
		boolean hasVoicemail = false;
		TelephonyManager mgr = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		try {
			String num = mgr.getVoiceMailNumber();
			if (num != null && !num.equals("")) {
				hasVoicemail = true;
			}
		} catch (SecurityException | NullPointerException e) {
			// intentionally fall through and return false
		}
		return hasVoicemail;
	}

	/**
	 * Enables dial and delete only when digits are typed and chooses the backgrounds; the digits
	 * background is highlighted only while the keypad is visible.
	 */
	private void toggleDrawable() {
		boolean notEmpty = false;
		notEmpty = digitsView.getText().toString().trim().length() != 0;
		if (notEmpty) {
			dialButton.setBackgroundDrawable(mDialBtnBackground);
			View dialPad = findViewById(R.id.keypad);
			if (dialPad.isShown()) {
				digitsView.setBackgroundDrawable(mDigitsBackground);
			} else {
				digitsView.setBackgroundDrawable(mDigitsEmptyBackground);
			}
			dialButton.setEnabled(true);
			deleteButton.setEnabled(true);
		} else {
			digitsView.setBackgroundDrawable(mDigitsEmptyBackground);
			dialButton.setBackgroundDrawable(mDialBtnEmptyBackground);
			dialButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
	}

	/**
	 * Shows or hides the keypad; when the keypad button sits in the bottom menu, the digits and
	 * delete row follows the keypad's visibility.
	 */
	private void toggleDialpad(boolean showDialPad) {
		View dialPad = findViewById(R.id.keypad);
		mShowT9Keyboard = showDialPad;
		if (showDialPad) {
			if (bShowKeyboardButtonBottomMenu) {
				View dial_digits_delete = findViewById(R.id.dial_digits_delete);
				dial_digits_delete.setVisibility(View.VISIBLE);
			}
			dialPad.setVisibility(View.VISIBLE);
		} else {
			dialPad.setVisibility(View.GONE);
			if (bShowKeyboardButtonBottomMenu) {
				View dial_digits_delete = findViewById(R.id.dial_digits_delete);
				dial_digits_delete.setVisibility(View.GONE);
			}
		}
		toggleDrawable();
	}

	/**
	 * Installs a search result: records whether it was empty for updateFilter, swaps it into the
	 * adapter, where changeCursor also recomputes header visibility, scrolls to the top, ends the
	 * mode-change state, and writes the header followed by the row count, such as ' (42)'.
	 */
	private void updatecontactlist(Cursor cur) {
		Log.i(TAG, "updatecontactlist - Start");
		Log.i(TAG, "updatecontactlist - cursor count:"
				+ Long.toString(cur.getCount()));

		if (cur.getCount() == 0) {
			noMatches = true;
		} else {
			noMatches = false;
		}

		if (myAdapter == null) {
			Log.i(TAG, "updatecontactlist - myAdapter == null");
			startManagingCursor(cur);
			myAdapter = new ContactListAdapter(this, cur);
		} else {
			myAdapter.changeCursor(cur);
			Log.i(TAG, "updatecontactlist - myAdapter.changeCursor(cur="
					+ Long.toString(cur.getCount()) + ") - End");
		}

		myContactList.invalidate();
		myContactList.setSelection(0);
		mBottomNavigation = false;
		pbWait.setVisibility(View.GONE);
		SetMainHeader();
		sHeaderMain += " " + "(" + String.valueOf(cur.getCount()) + ")";
		ShowMainHeader();
		Log.i(TAG, "updatecontactlist - End");
	}

	public void onItemClick(AdapterView<?> parent, // The AdapterView where
													// the click happened.
			View view, // The view within the AdapterView that was clicked
			int position, // The position of the view in the adapter.
			long rowid // The row id of the item that was clicked.
	) {
		// A row tap runs slot 0, the list row's click action.
		ClickAction(view, 0);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long rowid) {
		ClickAction(view, 2);
		return false; // true - not call context menu, false - call context menu
	}

	/**
	 * Per-row holder kept in each row's tag; bindView refreshes its data fields so the click
	 * handlers act on the row as currently bound. contactid is a string whose negative values mean
	 * a number not linked to a contact.
	 */
	static final class MainListItemCache {
		public View Divider;
		public TextView headerText;
		public View header;
		public TextView nameView;
		public TextView labelView;
		public TextView dataView;
		public TextView calllogTime;
		public TextView calllogCount;
		public TextView calllogDualSIMName;
		public View calllogInfo;
		public ImageView calllogType;
		public TextView orgtitleView;
		public View callView;
		public QuickContactBadge photoView;
		public ImageView callButton;
		public String id;
		public String contactid;
		public String number;
		public boolean cancall;
		public int callog_array_idx;
	}

	/**
	 * Loads a contact photo by the id of its Data row: reads the PHOTO blob and decodes it with
	 * the given options. Returns null when there is no row or the blob is null; the cursor is
	 * closed in all cases.
	 */
	public static Bitmap loadContactPhoto(Context context, long photoId,
			BitmapFactory.Options options) {
		Cursor photoCursor = null;
		Bitmap photoBm = null;
		try {
			photoCursor = context
					.getContentResolver()
					.query(ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI, photoId),
							new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
							null, null, null);
			if (photoCursor.moveToFirst() && !photoCursor.isNull(0)) {
				byte[] photoData = photoCursor.getBlob(0);
				photoBm = BitmapFactory.decodeByteArray(photoData, 0,
						photoData.length, options);
			}
		} finally {
			if (photoCursor != null) {
				photoCursor.close();
			}
		}
		return photoBm;
	}

	/**
	 * Checks for a past force close off the UI thread and offers the report dialog when one
	 * happened.
	 */
	class CheckForceCloseTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return mLogCollector.hasForceCloseHappened();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				showDialog(DIALOG_REPORT_FORCE_CLOSE);
			}
		}
	}

	/**
	 * Adds each enabled style over [start, start+len). The span objects are shared statics, so
	 * setting one again on the same text moves it instead of adding a second range, which fits the
	 * single-range matches of highlightName.
	 */
	private static void applyHighlight(Spannable name, int start, int len) {
		if (len == 0) {
			return;
		}
		Log.d(TAG, "SPANNABLE NAME - " + name);
		if (matchedItalics) {
			name.setSpan(ITALIC_STYLE, start, start + len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (matchedBold) {
			name.setSpan(BOLD_STYLE, start, start + len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (matchedDigits) {
			name.setSpan(matchedDigitsColor, start, start + len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (matchedHighlight) {
			name.setSpan(matchedHighlightColor, start, start + len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * The length in the written number from iMatchPos up to and including the nDialable-th
	 * dialable character, the separators between them included.
	 */
	private static int numberMatchLength(String number, int iMatchPos, int nDialable) {
		// Walks from iMatchPos until nDialable dialable characters have been passed. For
		// '912-345', start 1 and 4 digits, with '-' as a separator: '1' and '2' count, '-' does
		// not, '3' and '4' count, so i ends at 6 and 5 is returned. A start outside the number
		// returns 0.
		int i = iMatchPos;
		for (int n = 0; i >= 0 && i < number.length() && n < nDialable; i++) {
			if (ContactAccessorSdk5.IsDialable(number.charAt(i))) {
				n++;
			}
		}
		return i - iMatchPos;
	}

	/**
	 * Skips negative positions, which mean no match, and ranges running past the end of the text,
	 * which setSpan would reject.
	 */
	private static void highlightName(Spannable name, int iMatchPos, int iLen) {
		if (name == null) {
			return;
		}
		if (iMatchPos < 0) {
			return;
		}
		final int nName = name.length();
		if (nName < iMatchPos + iLen) {
			return;
		}
		applyHighlight(name, iMatchPos, iLen);
	}

	/**
	 * Builds new span objects on every call, so several ranges of the same text can all be
	 * highlighted.
	 */
	private static void applyHighlightSmartSearch(Spannable name, int start, int len) {
		if (len == 0) {
			return;
		}
		Log.d(TAG, "SPANNABLE NAME - " + name);

		if (matchedItalics) {
			name.setSpan(new StyleSpan(Typeface.ITALIC), start, start + len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (matchedBold) {
			name.setSpan(new StyleSpan(Typeface.BOLD), start, start + len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (matchedDigits) {
			name.setSpan(new ForegroundColorSpan(imatchedDigitsColor), start,
					start + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (matchedHighlight) {
			name.setSpan(new BackgroundColorSpan(imatchedHighlightColor),
					start, start + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	// sMatchPositions holds "start,length." pairs
	private static void highlightNameSmartSearch(Spannable name,
			String sMatchPositions) {
		// Each pair is read as start and length, so '0,2.5,3.' highlights [0,2) and [5,8); each
		// pass cuts the string after the next '.', so it must end with one.
		if (name == null) {
			return;
		}

		if (sMatchPositions.length() <= 0) {
			return;
		}

		String sCurrentPos;
		sCurrentPos = sMatchPositions;
		while (sCurrentPos.length() > 0) {
			int iWordStart = Integer.valueOf(sCurrentPos.substring(0,
					sCurrentPos.indexOf(',')));
			int iWordEnd = Integer.valueOf(sCurrentPos.substring(
					sCurrentPos.indexOf(',') + 1, sCurrentPos.indexOf('.')));
			sCurrentPos = sCurrentPos.substring(sCurrentPos.indexOf('.') + 1);
			applyHighlightSmartSearch(name, iWordStart, iWordEnd);
		}
		return;
	}

	/**
	 * Runs ContactAccessor.ReloadListItems on a worker thread and hands the cursor to
	 * updatecontactlist; a cancelled task only hides the spinner, and onCancelled closes its
	 * cursor.
	 */
	class SearchTask extends AsyncTask<String, Integer, Cursor> {
		protected Cursor doInBackground(String... filter) {
			if (isCancelled()) {
				return null;
			}
			Log.i(TAG,
					"SearchTask.doInBackground - Filter:" + filter[0]);
			Cursor cur = contactAccessor.ReloadListItems(filter[0],
					iCurrentViewMode);
			return cur;
		}

		protected void onPreExecute() {
			pbWait.setVisibility(View.VISIBLE);
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Cursor result) {
			if (isCancelled()) {
				pbWait.setVisibility(View.GONE);
			} else {
				updatecontactlist(result);
			}
		}

		/**
		 * Runs on the UI thread instead of onPostExecute once the task is cancelled: hides the
		 * spinner and closes the cursor, which is not shown.
		 */
		protected void onCancelled(Cursor result) {
			pbWait.setVisibility(View.GONE);
			if (result != null) {
				result.close();
			}
		}
	}

	// Stops a running fling of a list through the hidden fling runnable of
	// AbsListView.
	static class StopListFling {
		private static Field mFlingEndField = null;
		private static Method mFlingEndMethod = null;

		static {
			try {
				mFlingEndField = AbsListView.class
						.getDeclaredField("mFlingRunnable");
				mFlingEndField.setAccessible(true);
				mFlingEndMethod = mFlingEndField.getType().getDeclaredMethod(
						"endFling");
				mFlingEndMethod.setAccessible(true);
			} catch (Exception e) {
				mFlingEndMethod = null;
			}
		}

		public static void stop(ListView list) {
			if (mFlingEndMethod != null) {
				try {
					// Any failure of the call is ignored.
					mFlingEndMethod.invoke(mFlingEndField.get(list));
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Flings on the keypad: a vertical speed beyond 100 px/s opens the keypad (upward) or closes
	 * it (downward) before anything else. Otherwise a horizontal swipe of over 120 px at over 200
	 * px/s, with at most 250 px of vertical drift, moves one mode right for a right-to-left swipe
	 * or left for the other way, clamped at the ends; dx -150, vx -800 and vy 50 go from history
	 * to contacts.
	 */
	private class ToggleDialPadListener extends
			GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		private static final float MIN_VELOCITY_DIP = -100;
		private static final float MIN_VELOCITY_RISE = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				if (velocityY < MIN_VELOCITY_DIP) {
					toggleDialpad(true);
					super.onFling(e1, e2, velocityX, velocityY);
					return true;
				} else if (velocityY > MIN_VELOCITY_RISE) {
					toggleDialpad(false);
					super.onFling(e1, e2, velocityX, velocityY);
					return true;
				}

				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (iCurrentViewMode < VIEW_MODE_CONTACTS) {
						iCurrentViewMode++;
					}
					ChangeViewMode(iCurrentViewMode);
					super.onFling(e1, e2, velocityX, velocityY);
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (iCurrentViewMode > VIEW_MODE_FAVORITES) {
						iCurrentViewMode--;
					}
					ChangeViewMode(iCurrentViewMode);
					super.onFling(e1, e2, velocityX, velocityY);
					return true;
				}
			} catch (Exception e) {
				// ignore
			}
			return false;
		}

	}

	/**
	 * Row version of the swipe: only the horizontal mode switch, with the same thresholds.
	 */
	private class LVItemListener extends
			GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {

				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (iCurrentViewMode < VIEW_MODE_CONTACTS) {
						iCurrentViewMode++;
					}
					ChangeViewMode(iCurrentViewMode);
					super.onFling(e1, e2, velocityX, velocityY);
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (iCurrentViewMode > VIEW_MODE_FAVORITES) {
						iCurrentViewMode--;
					}
					ChangeViewMode(iCurrentViewMode);
					super.onFling(e1, e2, velocityX, velocityY);
					return true;
				}
			} catch (Exception e) {
				// ignore
			}
			return false;
		}

	}

	/**
	 * Reacts to raw contact changes, this app's own included. Outside a phone call it refreshes
	 * organisation and number data, reloads all three lists and flags a recalculation for the next
	 * resume; during a call it reloads favorites only in favorites mode 1.
	 */
	private class MyContentObserver extends ContentObserver {

		public MyContentObserver() {
			super(null);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(TAG, "onRawContactChange - Event");
			if (!bOnRawContactChange) {
				Log.i(TAG, "onRawContactChange - Start");
				bOnRawContactChange = true;

				if (!bOnPhoneCallEvent) {
					Log.i(TAG, "onRawContactChange - ReloadAllLists");
					bNeedRecalcList = true;
					contactAccessor.getContactsOrganizationAndWork();
					contactAccessor.getContactsNumbersParameters();
					new LoadListTask().execute(LoadListTask.LOAD_FAVORITES);
					new LoadListTask().execute(LoadListTask.LOAD_HISTORY);
					new LoadListTask().execute(LoadListTask.LOAD_CONTACTS);
				} else {
					Log.i(TAG,
							"onRawContactChange - Cancel - OnPhoneCallEvent");
					if (iCurrentFavoritesMode == 1) {
						new LoadListTask()
								.execute(LoadListTask.LOAD_FAVORITES);
					}
				}
				Log.i(TAG, "onRawContactChange - End");
				bOnRawContactChange = false;
			}
		}
	}

	/**
	 * Reacts to call log changes unless resetNewCallsFlag is running: it marks a new missed call
	 * for ChangeViewMode and reloads history, passing a second parameter when new calls exist so
	 * LoadHistoryList(true) is used.
	 */
	private class MyContentObserverCalllog extends ContentObserver {

		public MyContentObserverCalllog() {
			super(null);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.i(TAG, "onCalllogChange - Event");
			if (!bOnCalllogChange) {
				Log.i(TAG, "onCalllogChange - Start");
				bOnCalllogChange = true;

				if (!bLockHistoryChange) {
					if (CheckNewMissedCalls()) {
						bNewMissedCalls = true;
					}

					bLoadHistory = true;

					if (CheckNewCalls()) {
						Log.i(TAG, "onCalllogChange - AddNewCalls");
						new LoadListTask()
								.execute(
										LoadListTask.LOAD_HISTORY,
										LoadListTask.LOAD_HISTORY);
					} else {
						Log.i(TAG, "onCalllogChange - ReloadAllList");
						new LoadListTask().execute(LoadListTask.LOAD_HISTORY);
					}
				}
				Log.i(TAG, "onCalllogChange - End");
				bOnCalllogChange = false;
			}
		}
	}

}
