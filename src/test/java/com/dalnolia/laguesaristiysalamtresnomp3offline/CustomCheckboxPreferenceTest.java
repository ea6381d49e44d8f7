/*
 * Binds a CustomCheckboxPreference to a hand-built row that holds only a single-line title view,
 * then checks that the title text was set and the line limit raised above one.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWraps() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        // The holder finds the title by this id, so the preference's binding reaches this view.
        title.setId(android.R.id.title);
        // Starts single-line, so a limit above one shows that the binding changed it.
        title.setSingleLine(true);
        row.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals("A title long enough to need a second line", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
