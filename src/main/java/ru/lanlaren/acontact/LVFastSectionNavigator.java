/*
 * Shows a table of buttons, one per label from the launching intent's "sectionsarray" extra, and
 * ends with the tapped button's position as the result code. onCreate builds the rows from the
 * array and the "viewmode" extra, storing each array index in its button's tag. onClick reads that
 * tag back, sets the result and finishes, so one tap always closes the screen.
 */
package ru.lanlaren.acontact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

public class LVFastSectionNavigator extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_section_navigator);

        ScrollView sv = (ScrollView) findViewById(R.id.scrollView1);
        //Set theme of ScrollView background
        sv.setBackgroundColor(getResources().getColor(ThemeUtils.iThemeAppBackground));

        TableLayout tblSFS = (TableLayout) findViewById(R.id.fast_scroll_table);
        // Stretching every column lets the fixed column count share the full table width.
        tblSFS.setStretchAllColumns(true);

        Intent intent = getIntent();
        String[] extStr = intent.getStringArrayExtra("sectionsarray");
        int viewMode = intent.getIntExtra("viewmode", 0);
        // An empty array adds no rows, leaving an empty scrollable screen.
        if (extStr.length > 0) {
            TableRow tblRow;
            int nItems = extStr.length;
            // View mode 1 gives 3 columns with 24sp text; any other mode gives 5 columns with 36sp
            // text.
            int nColumns = (viewMode == 1) ? 3 : 5;
            int nRows = nItems / nColumns;
            // Rows round up: 7 labels in 3 columns give 7 / 3 = 2 rows, plus 1 for the remainder,
            // so 3 rows, the last holding a single button.
            nRows += ((nItems % nColumns) > 0) ? 1 : 0;
            for (int iRow = 0; iRow < nRows; iRow++) {
                tblRow = new TableRow(this);
                tblRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                for (int iColumn = 0; iColumn < nColumns; iColumn++) {
                    int idx = iRow * nColumns + iColumn;
                    // Only the last row can be short; slots past the array end get no button.
                    if (idx < nItems) {
                        String str = extStr[idx];
                        Button button = new Button(this);
                        button.setBackgroundResource(ThemeUtils.iThemeBtnBackground);
                        button.setTextColor(getResources().getColor(ThemeUtils.iThemeBtnForeground));
                        button.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        if (viewMode == 1) {
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
                        } else {
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36.0f);
                        }
                        button.setText(str);
                        button.setOnClickListener(this);
                        // The tag carries the array index as text; onClick parses it back.
                        String sIdx = Long.toString(idx);
                        button.setTag(sIdx);
                        button.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT));

                        tblRow.addView(button);
                    }
                }
                tblSFS.addView(tblRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Adding one makes the first section return 1 rather than 0, which is the value of
     * RESULT_CANCELED and so would look like a cancel.
     */
    @Override
    public void onClick(View v) {

        // Return the selected section index + 1 as the result code
        setResult(Integer.parseInt(v.getTag().toString()) + 1);
        finish();

    }
}
