package ru.lanlaren.acontact;

import android.content.Context;

/**
 * Contact accessor for the old (Sdk 3 and Sdk 4) Android versions.
 */
final class ContactAccessorSdk3_4 extends ContactAccessor {

    public ContactAccessorSdk3_4() {
    }

    /**
     * Returns the given numbers plus a trailing space as the only entry; the ID and context are
     * unused.
     */
    @Override
    public String[] MakeContactPhoneNumberList(String aContactID, String aContactPhoneNumbers, Context context) {
        return new String[]{aContactPhoneNumbers + " "};
    }

}
