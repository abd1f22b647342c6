/*
 * A checkbox preference that behaves like the base class, except that its bound title can wrap
 * over several lines instead of being cut to one.
 */
package com.caldedex.koplojaranan;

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

    public CustomCheckboxPreference(
            Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Allow the title to wrap onto several lines
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A preference layout without an android.R.id.title view is left unchanged.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
