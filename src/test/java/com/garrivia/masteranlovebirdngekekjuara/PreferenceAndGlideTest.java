/*
 * Covers two setup details: a CustomCheckboxPreference lets its title wrap to any number of lines
 * once bound, and Glide, when built for this app, decodes with PREFER_ARGB_8888.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferenceAndGlideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The view holder needs only a TextView with the platform title id; setSingleLine caps it
        // at one line before binding.
        FrameLayout item = new FrameLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        new CustomCheckboxPreference(app).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void glideFindsTheModuleAndDecodesArgb8888() {
        Glide glide = Glide.get(app);
        // The decode format is read by reflection from the Glide instance's private decodeFormat
        // field.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
