/*
 * Registration screen that collects a username, email and password, checks username availability
 * once typing pauses, and submits the account in background tasks. Each username edit posts a
 * delayed handler message numbered from lastCheckId, and only the newest one starts
 * doValidateUsername, whose task listener colours the tip text. The register button checks the
 * fields, stores them in the shared ModelSettings singleton, then calls doRegister, which shows a
 * progress dialog and on success saves the settings and closes. Running tasks are cancelled on
 * pause and destroy, and the screen closes whenever settings report a logged-in user.
 */
package net.pellaro.android.Views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.GoogleAccount;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Task.TaskListener;
import net.pellaro.android.Utils.Util;

public class ActRegister extends Activity {
	
	private Button bRegister;
	private EditText registerEmail;
	private EditText registerPassword;
	private EditText registerUsername;
	private TextView textUsernameTip;	
	
	/**
	 * Counts username edits; each delayed message carries the value from before the increment, so
	 * lastCheckId-1 is always the id of the newest pending check.
	 */
	private int lastCheckId = 0;
	
	/**
	 * Keys passed to Task.getOrCreate so the register and username-check tasks are looked up
	 * separately.
	 */
	protected static final int TASK_REQUEST_REGISTER = 0;
	protected static final int TASK_REQUEST_CHECK_USERNAME = 1;
	private static boolean googleAccountAvailable;

	static {
		// Runs once when the class loads; any Throwable from the probe, linkage errors included,
		// leaves the flag false so getGoogleAccount skips the account lookup.
		try {
			GoogleAccount.checkAvailable();
			googleAccountAvailable = true;		
		} catch (Throwable e) {
			googleAccountAvailable = false;			
		}
	}
	private CheckBox checkTerms;

	protected Handler usernameHandler  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: three quick keystrokes send messages 0, 1 and 2 and leave lastCheckId at 3;
			// after the one-second delay only message 2 matches 3-1, so one check runs, for the
			// final text.
			if (msg.what == lastCheckId-1)
				doValidateUsername();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// finish() only asks for the activity to close, so the rest of onCreate still runs and
		// builds the layout.
		if (ModelSettings.instance().isLogged())
			finish();
		
		super.onCreate(savedInstanceState);		
		Util.setNoTitle(this);
		
		setContentView(R.layout.dialog_register);
		
		this.textUsernameTip = (TextView)findViewById(R.id.TextUsernamedTip);
		
		this.registerUsername = (EditText)findViewById(R.id.EditRegUsername);	
		this.registerUsername.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Clears any earlier taken/available result, which no longer applies to the edited
				// text.
				textUsernameTip.setText("");
				usernameHandler.sendEmptyMessageDelayed(lastCheckId, 1000);				
				lastCheckId++;				
			}			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }										
		});

		this.registerPassword = (EditText)findViewById(R.id.EditRegPassword);
		this.registerPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				findViewById(R.id.TextPasswordTip).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);				
			}
		});
		
		this.registerEmail = (EditText)findViewById(R.id.EditRegMail);
		this.registerEmail.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				findViewById(R.id.TextEmailTip).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);				
			}
		});
		// Pre-fills the email with the Google account name, or with an empty string when no
		// account lookup is possible.
		this.registerEmail.setText(getGoogleAccount());

		this.bRegister = (Button)findViewById(R.id.ButtonRegister);				
		this.bRegister.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks run in order username, email, password, and the first failure shows its
				// error and stores nothing; the email only needs non-blank text containing '@'.
				if (registerUsername.getText().toString().trim().length() == 0)
					Util.showError(ActRegister.this, getResources().getString(R.string.register_enter_username), false);
				else if (registerEmail.getText().toString().trim().length() == 0 || !registerEmail.getText().toString().contains("@"))
					Util.showError(ActRegister.this, getResources().getString(R.string.register_enter_email), false);
				else if (registerPassword.getText().toString().trim().length() == 0)
					Util.showError(ActRegister.this, getResources().getString(R.string.register_enter_password), false);
				else {		
					// Trimmed values go into the shared settings before the request starts;
					// doRegister writes them to storage only on success.
					ModelSettings.instance().setUsername(registerUsername.getText().toString().trim());
					ModelSettings.instance().setPassword(registerPassword.getText().toString().trim());
					ModelSettings.instance().setEmail(registerEmail.getText().toString().trim());
					doRegister();
				}
			}
		});
		
		Button bTerms = (Button) findViewById(R.id.ButtonTerms);
		bTerms.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {				
				startActivity( Util.openUrl(ActRegister.this, ModelSettings.instance().getSiteUrl() + "/account/terms.php" ) );				
			}
		});

		// The register button is hidden while the terms box is unchecked; its starting visibility
		// comes from the layout.
		checkTerms = (CheckBox) findViewById(R.id.CheckTerms);		
		checkTerms.setOnCheckedChangeListener(new OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (! isChecked)
					bRegister.setVisibility(View.INVISIBLE);
				else
					bRegister.setVisibility(View.VISIBLE);					
			}
		});		
		
		Util.changeFont( (ViewGroup)this.getWindow().getDecorView() );
		
	}

	protected App app() {
		return (App)getApplication();
	}

	private String getGoogleAccount() {
		String name = "";
		if (googleAccountAvailable) {
			GoogleAccount account = new GoogleAccount(this);
			name = account.getName();
		}
		return name;
	}	

	public void doValidateUsername() {
		// Read on the UI thread into a final local so the background callable checks a fixed value
		// even if the field changes.
		final String username = registerUsername.getText().toString();

		TaskListener<Boolean> callback = new TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				app().handleMessages(ActRegister.this);
				// The callable always returns true, so a taken name is reported only through the
				// task failing, for example by request.run throwing.
				if (task.failed()) {
					textUsernameTip.setTextColor(Color.RED);
					textUsernameTip.setText(getResources().getString(R.string.username_taken));
				} else {
					textUsernameTip.setTextColor(Color.GREEN);
					textUsernameTip.setText(getResources().getString(R.string.username_available));
				}
			}
		};

		Task<Boolean> checkRequest = Task.getOrCreate(this, callback, TASK_REQUEST_CHECK_USERNAME);
		checkRequest.run(this, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Request request = new Request(ActRegister.this, app(), false);    	
				HashMap<String, String> map = new HashMap<String, String>(2);
				map.put("service", "check_username");
				map.put("username", username);
				request.setParameters(map);
				request.run();
				return new Boolean(true);
			}
		});
	}

	public void doRegister() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getResources().getString(R.string.signing));		

		TaskListener<Boolean> callback = new TaskListener<Boolean>() {
			public void onTaskFinished(Task<Boolean> task) {
				app().handleMessages(ActRegister.this);				
				if (task.failed()) {
					// On failure the settings keep the entered values in memory but are not saved.
					task.getError().printStackTrace();
					Util.showError(ActRegister.this, task.getError());
				} else { 
					ModelSettings.instance().save(ActRegister.this);
					Util.showToast(ActRegister.this, getResources().getString(R.string.signup_ok));
					finish();
				}
			}
		};

		Task<Boolean> registerRequest = Task.getOrCreate(this, callback, TASK_REQUEST_REGISTER);				
		registerRequest.setProgressDialog(progressDialog);
		registerRequest.run(this, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Request request = new Request(ActRegister.this, app(), true);
				request.register();
				return new Boolean(true);
			}
		});
	}	

	@Override
	protected void onDestroy() {
		Task.cancelAll(this);
		// A username check still waiting for its delay has no screen left to report to.
		usernameHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Leaving the screen drops any pending username check or registration.
		Task.cancelAll(this);		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Closes the screen on return, for example from the preferences screen, if a login has
		// happened meanwhile.
		if (ModelSettings.instance().isLogged())
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.register_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {
		case R.id.itemSettings :
			startActivity(new Intent(this, ActPreferences.class));
			return true;
		default :
			return super.onOptionsItemSelected(item);
		}
	}

}
