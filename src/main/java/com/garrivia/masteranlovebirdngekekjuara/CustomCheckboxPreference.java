/*
 * A CheckBoxPreference whose title may wrap over several lines instead of being cut to a single
 * line.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up after the super call, which binds the view, so the change is not overwritten;
        // layouts without a title view are skipped.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null)
            titleView.setSingleLine(false);
    }
}
