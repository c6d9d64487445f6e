/*
 * Welcome screen for users who are not logged in. Its buttons open the login or registration
 * screen. It closes itself whenever ModelSettings reports a login, both at creation and on every
 * resume, so coming back after a successful login dismisses it.
 */
package net.pellaro.android.Views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class ActIntro extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Calling finish before super only marks the activity to close; the rest of onCreate still
		// runs.
		if(ModelSettings.instance().isLogged()){
			finish();
		}
		super.onCreate(savedInstanceState);
		Util.setNoTitle(this);
		setContentView(R.layout.dialog_intro);

		TextView textTitle = (TextView) findViewById(R.id.TextTitle);
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The app's label resource is inserted into the welcome string; if the package lookup
			// fails the title keeps its layout text.
			int title = pinfo.applicationInfo.labelRes;
		    textTitle.setText(getString(R.string.welcome, getString(title)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Button buttonExistingAccount = (Button) findViewById(R.id.ButtonExistingAccount);
		buttonExistingAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActIntro.this, ActLogin.class);
				startActivity(intent);
			}
		});

		Button buttonNewAccount = (Button) findViewById(R.id.ButtonNewAccount);
		buttonNewAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActIntro.this, ActRegister.class);
				startActivity(intent);
			}
		});

		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(ModelSettings.instance().isLogged()){
			finish();
		}
	}
	
	
}
