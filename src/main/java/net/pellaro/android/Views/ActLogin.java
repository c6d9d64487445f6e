/*
 * Login form that prefills username and password from ModelSettings, writes the edited values back
 * there and calls App.login. On success the settings are saved, a toast is shown and the activity
 * finishes; on error the exception is shown. If already logged in, it closes on create and on
 * resume. Pending tasks for this activity are cancelled on pause and destroy, and the menu opens
 * the preferences screen.
 */
package net.pellaro.android.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class ActLogin extends Activity {

	protected static final int TASK_REQUEST_LOGIN = 1;

	private Button bLogin;
	private EditText loginUsername;
	private EditText loginPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// finish here only marks the activity to close; the layout is still built below.
		if(ModelSettings.instance().isLogged()){
			finish();
		}
		super.onCreate(savedInstanceState);
		Util.setNoTitle(this);
		setContentView(R.layout.dialog_login);
		
		loginUsername = (EditText) findViewById(R.id.EditUsername);
		loginUsername.setText(ModelSettings.instance().getUsername());

		loginPassword = (EditText) findViewById(R.id.EditPassword);
		loginPassword.setText(ModelSettings.instance().getPassword());

		bLogin = (Button) findViewById(R.id.ButtonLogin);
		bLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty or whitespace-only username stops the attempt with an error; the
				// password is not checked.
				if(loginUsername.getText().toString().trim().length() == 0){
					Util.showError(ActLogin.this, getResources().getString(R.string.register_enter_username), false);
				}
				else{
					// The values go into ModelSettings before login, but save persists them only
					// in the success callback.
					ModelSettings.instance().setUsername(loginUsername.getText().toString());
					ModelSettings.instance().setPassword(loginPassword.getText().toString());
					app().login(ActLogin.this, new App.OnLoginListener(){
						public void onLoginError(Exception e)
						{
							Util.showError(ActLogin.this, e);
						}
						public void onLoginSuccesful()
						{
							ModelSettings.instance().save(ActLogin.this);
							Util.showToast(ActLogin.this, getResources().getString(R.string.login_succesfull));
							finish();
						}
					});
				}
			}
		});

		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}


	
	/**
	 * Casts the Application object to App; this throws a ClassCastException if the running
	 * application is not an App.
	 */
	protected App app()
	{
	  return (App)getApplication();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		Task.cancelAll(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Cancelling here as well as in onDestroy means this activity's tasks do not run on while
		// it is in the background.
		Task.cancelAll(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(ModelSettings.instance().isLogged()){
			finish();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.register_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = false;
	    
	    switch (item.getItemId()) {
	    case R.id.itemSettings:
	    	Intent intent = new Intent(this, ActPreferences.class);
	    	startActivity(intent);	
	    	res = true;			
			break;

	    default:
	        res = super.onOptionsItemSelected(item);
	        break;
	    }
	    
	    return res;
	}
}
