/*
 * Pairs a call-log date label with a cursor position; toString yields the label.
 */
package ru.lanlaren.acontact;

public class CallogDateSectionsInfo {
    public String DATE;
    public int CURSORPOS;

    @Override
    public String toString() {
        return DATE;
    }

    public CallogDateSectionsInfo(String sDate, int iCursorPos) {

        DATE = sDate;
        CURSORPOS = iCursorPos;

    }
}
