package net.galletor.rmp.apps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.galletor.rmp.R;

/**
 * Opened by AppLockService over a locked package. The lock password unlocks the package until the
 * screen goes off; a wrong one keeps the prompt open.
 */
public class StartupPasswordActivity extends Activity {
	/**
	 * Set when the prompt closes after the right password; AppLockService resets it on start.
	 */
	public static volatile boolean DISMISSING = false;
	
	private String packageName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_password);
		DISMISSING = false;
		packageName = getIntent().getStringExtra("packageName");
		
		final EditText password = (EditText) findViewById(R.id.password);
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppPrefModel m = AppPreferences.getPref(StartupPasswordActivity.this);
				if (m.password.equals(password.getText().toString())) {
					AppPreferences.cacheApp(packageName);
					DISMISSING = true;
					finish();
				} else {
					password.setText("");
					Toast.makeText(StartupPasswordActivity.this, R.string.wrong_lock_password, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// SINGLE_TOP: a prompt already open now asks for the newly locked package.
		packageName = intent.getStringExtra("packageName");
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves to the home screen, not to the locked app below.
		startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}
}
