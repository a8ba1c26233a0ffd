/*
 * Dialog preference that stores the text typed into its password field as a string.
 * onCreateDialogView keeps the inflated view so that onDialogClosed can read the field. setText
 * persists the value and notifies dependent preferences when their disabled state changes.
 */
package net.galletor.rmp.apps;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import net.galletor.rmp.R;

public class PasswordPreference extends DialogPreference {

    public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// contentView is set in onCreateDialogView, which runs when the dialog is built, before it
		// can close.
		final EditText password = (EditText) contentView.findViewById(R.id.password);
		
		if (positiveResult) {
			String value = password.getText().toString();
			// Only a positive close stores the text; cancelling keeps the previous value.
			setText(value);
		}
	}

	@Override
	protected View onCreateDialogView() {
		this.contentView = super.onCreateDialogView();
		
		return this.contentView;
	}

	public void setText(String text) {
		final boolean wasBlocking = shouldDisableDependents();

		persistString(text);

		final boolean isBlocking = shouldDisableDependents();
		// Dependents are notified only when persisting changed whether they should be disabled.
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	private View contentView = null;

}
