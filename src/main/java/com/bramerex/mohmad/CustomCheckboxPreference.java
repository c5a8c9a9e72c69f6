/*
 * Extends CheckBoxPreference only so that its title can wrap onto several lines instead of being
 * cut to one.
 */
package com.bramerex.mohmad;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Class to override layout of default CheckboxPreference
 */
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

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title view is looked up after the superclass has bound it; the null check skips
        // layouts that have no title view.
        TextView view = (TextView) holder.findViewById(android.R.id.title);
        if(view!=null){view.setSingleLine(false);}
    }
}
