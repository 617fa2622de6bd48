/*
 * Keeps the standard checkbox preference behaviour but lets its title wrap onto several lines
 * instead of staying on one line. All four constructors only pass their arguments to the
 * superclass.
 */
package com.zenrobex.audiolibros;

import android.content.Context;
import androidx.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(androidx.preference.PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Let long titles wrap over several lines
    TextView title = (TextView) holder.findViewById(android.R.id.title);
    // The lookup returns null when the bound layout has no view with the standard title id. In
    // that case the title is left unchanged.
    if (title != null) {
      title.setSingleLine(false);
    }
  }
}
