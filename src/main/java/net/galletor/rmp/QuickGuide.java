/*
 * Shows the quick-guide layout and nothing else; it holds no state.
 */
package net.galletor.rmp;

import android.app.Activity;
import android.os.Bundle;

public class QuickGuide extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quick_guide);
	}
}
