package stubs;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lanlaren.acontact.R;
import ru.lanlaren.acontact.aContactActivity;

/**
 * The start: opens the app's main screen under Robolectric on the stand-in providers seeded from
 * the sample file, and prints what the contacts, favorites and history views show.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.install();
        Device.seed(RuntimeEnvironment.getApplication().getContentResolver(), Device.SAMPLE);
        aContactActivity activity = Robolectric.buildActivity(aContactActivity.class).setup().get();
        Device.idle();
        print(activity);
        for (int button : new int[] { R.id.btnFavorites, R.id.btnHistory }) {
            activity.findViewById(button).performClick();
            Device.idle();
            print(activity);
        }
        Device.shutdown();
    }

    private static void print(aContactActivity activity) {
        System.out.println("== " + text(activity.findViewById(R.id.main_header)));
        ListView list = (ListView) activity.findViewById(R.id.contactlist);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            StringBuilder line = new StringBuilder("  ");
            for (int id : new int[] { R.id.header_text, R.id.name, R.id.label, R.id.data,
                    R.id.orgtitlename, R.id.calllog_time, R.id.calllog_count, R.id.calllog_dualsim_text }) {
                View field = row.findViewById(id);
                if (field.getVisibility() == View.VISIBLE && text(field).length() > 0) {
                    line.append(id == R.id.header_text ? "[" + text(field) + "] " : text(field) + "  ");
                }
            }
            System.out.println(line);
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
