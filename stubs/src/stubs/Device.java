/*
 * Sets up the device side of the tests. install registers DeviceProvider for the contacts and call
 * log authorities and links the app's data folder. shutdown closes the providers and empties the
 * list, so the next install starts fresh. seed fills the providers from the pipe-separated sample
 * through ordinary ContentResolver inserts. A phone line belongs to the last contact line above
 * it, and group lines must come before the contacts naming them. Only missed calls are flagged
 * new.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the device around the app: puts the stand-in providers in place and seeds them
 * from a sample file the way a contacts app would, through ContentResolver.insert on the public
 * ContactsContract and CallLog URIs.
 */
public final class Device {
    public static final String SAMPLE = "stubs/sample-device.txt";
    private static final List<DeviceProvider> providers = new ArrayList<>();

    private Device() {
    }

    /**
     * Registers the providers for both authorities and lays out the app's data folder at
     * <data directory>/data/<package>, where a device keeps it. Background tasks run at once on
     * the thread that starts them; their results come with idle().
     */
    public static void install() throws IOException {
        providers.add(Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY));
        providers.add(Robolectric.setupContentProvider(DeviceProvider.class, android.provider.CallLog.AUTHORITY));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        Path appData = Paths.get(Environment.getDataDirectory().getPath(), "data", app.getPackageName());
        Files.createDirectories(appData.getParent());
        Files.deleteIfExists(appData);
        Files.createSymbolicLink(appData, app.getDataDir().toPath());
    }

    /** Closes the providers' databases. */
    public static void shutdown() {
        for (DeviceProvider provider : providers) {
            provider.shutdown();
        }
        providers.clear();
    }

    /** Runs what waits on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the sample file: "group|title", "contact|given|family|company|title|starred|
     * times contacted|account type|groups", "phone|type|number" for the contact above, and
     * "call|number|type|days ago|hh:mm|seconds|SIM id".
     */
    public static void seed(ContentResolver cr, String path) throws IOException {
        HashMap<String, Long> groups = new HashMap<>();
        long rawContactId = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\\|", -1);
                ContentValues v = new ContentValues();
                switch (f[0]) {
                    case "group":
                        v.put(Groups.TITLE, f[1]);
                        v.put(Groups.GROUP_VISIBLE, 1);
                        groups.put(f[1], ContentUris.parseId(cr.insert(Groups.CONTENT_URI, v)));
                        break;
                    case "contact":
                        if (!f[7].isEmpty()) {
                            v.put(RawContacts.ACCOUNT_TYPE, f[7]);
                            v.put(RawContacts.ACCOUNT_NAME, "sample");
                        }
                        v.put(RawContacts.STARRED, Integer.parseInt(f[5]));
                        v.put(RawContacts.TIMES_CONTACTED, Integer.parseInt(f[6]));
                        rawContactId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
                        insertData(cr, rawContactId, StructuredName.CONTENT_ITEM_TYPE,
                                StructuredName.GIVEN_NAME, f[1], StructuredName.FAMILY_NAME, f[2]);
                        if (!f[3].isEmpty() || !f[4].isEmpty()) {
                            insertData(cr, rawContactId, Organization.CONTENT_ITEM_TYPE,
                                    Organization.COMPANY, f[3], Organization.TITLE, f[4]);
                        }
                        for (String group : f[8].split(",")) {
                            if (!group.isEmpty()) {
                                insertData(cr, rawContactId, GroupMembership.CONTENT_ITEM_TYPE,
                                        GroupMembership.GROUP_ROW_ID, String.valueOf(groups.get(group)));
                            }
                        }
                        break;
                    case "phone":
                        insertData(cr, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, f[1],
                                Phone.NUMBER, f[2]);
                        break;
                    case "call":
                        Calendar date = Calendar.getInstance();
                        date.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(f[3]));
                        date.set(Calendar.HOUR_OF_DAY, Integer.parseInt(f[4].substring(0, 2)));
                        date.set(Calendar.MINUTE, Integer.parseInt(f[4].substring(3)));
                        v.put(Calls.NUMBER, f[1]);
                        v.put(Calls.TYPE, Integer.parseInt(f[2]));
                        v.put(Calls.DATE, date.getTimeInMillis());
                        v.put(Calls.DURATION, Integer.parseInt(f[5]));
                        v.put(Calls.NEW, f[2].equals(String.valueOf(Calls.MISSED_TYPE)) ? 1 : 0);
                        v.put(Calls.PHONE_ACCOUNT_ID, f[6]);
                        cr.insert(Calls.CONTENT_URI, v);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Inserts a data row of a raw contact: its mimetype, then column and value pairs. */
    public static Uri insertData(ContentResolver cr, long rawContactId, String mimetype, String... columnsAndValues) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            v.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return cr.insert(Data.CONTENT_URI, v);
    }
}
