/*
 * Builds a two-tab settings screen, with engine and account tabs, over the shared ModelSettings
 * singleton, and wires each control to read or write it. The account tab fetches account info in a
 * background Task, parses the XML reply into ModelSettings, then shows it through updateAccount;
 * saving posts email and password and closes the screen. Missing instruments are downloaded one at
 * a time: each finished download starts the next through downloadInstrument, coordinated by the
 * shared insts snapshot and the cancel and downloading flags. Lifecycle hooks cancel this
 * activity's Tasks on pause and destroy, save settings on stop, and refresh the figures on resume.
 */
package net.pellaro.android.Views;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelInstrument;
import net.pellaro.android.Models.ModelQuotas;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.InstrumentCache;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActPreferences extends TabActivity {
	private TextView registerUsername;
	private EditText registerPassword;
	private EditText registerEmail;
	private TextView textStorageUsed;
	private Button bSave;
	/**
	 * Becomes true only after an account refresh succeeds; while false, each switch to the account
	 * tab fetches again.
	 */
	private boolean updated = false;
	private TextView textAccountType;
	private Button bUpgrade;
	private TabHost tabHost;
	
	protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
		
			Util.setFullscreen(this);

			// finish() only schedules the close, so the setup below still runs in this case.
			if (!ModelSettings.instance().isLoaded()){
				Util.showToast(this, "Preferences not found. Restarting app");
				finish();
			}
			// If the cache lookup throws, instCache stays null and the error is only shown.
			try{
				instCache=((App)getApplication()).getInstrumentCache();
			}catch(ExceptionLoops e1){
				e1.printStackTrace();
				Util.showError(this, e1);
			}
			tabHost=this.getTabHost();
			// Attaching the inflated layout to the tab content view first makes LinearEngine and
			// LinearRegister findable by id when the tabs below name them as content.
			LayoutInflater.from(this).inflate(R.layout.preferences,tabHost.getTabContentView(),true);
			tabHost.addTab(tabHost.newTabSpec("engine").setIndicator(getResources().getString(R.string.engine),null).setContent(R.id.LinearEngine));
			tabHost.addTab(tabHost.newTabSpec("account").setIndicator(getResources().getString(R.string.account),null).setContent(R.id.LinearRegister));
			
			// The listener is installed before the starting tab is chosen, so opening directly on
			// the account tab also triggers refreshAccount.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					if (tabId.equalsIgnoreCase("account")){
						if (!updated){
							refreshAccount();
						}
					}
				}				
			});
			//Select tab
			String tag = this.getIntent().getStringExtra("tag");
			// A null or empty tag extra keeps the first tab, engine, selected.
			if ((tag!=null)&&(tag.length()>0)){
				tabHost.setCurrentTabByTag(tag);
			}
			registerUsername=(TextView)findViewById(R.id.EditRegUsername);
			registerUsername.setText(ModelSettings.instance().getUsername());
			registerPassword=(EditText)findViewById(R.id.EditRegPassword);
			registerPassword.setText(ModelSettings.instance().getPassword());
			registerEmail=(EditText)findViewById(R.id.EditRegMail);
			bUpgrade=(Button)findViewById(R.id.ButtonUpgrade);
			bUpgrade.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(Util.openUrl(ActPreferences.this,ModelSettings.instance().getBuyUrl()));
				}
			});
			textAccountType=(TextView)findViewById(R.id.TextRegType);
			textStorageUsed=(TextView)findViewById(R.id.TextStorageUsed);
			//button save
			bSave=(Button)findViewById(R.id.ButtonSave);
			// The trimmed field values go into ModelSettings first because doSaveAccount's
			// background call reads email and password from there, not from the fields.
			bSave.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					ModelSettings.instance().setPassword(registerPassword.getText().toString().trim());
					ModelSettings.instance().setEmail(registerEmail.getText().toString().trim());
					doSaveAccount();
				}				
			});
			//Log out
			Button bLogOut=(Button)findViewById(R.id.ButtonLogout);
			// Clears the request cookie and stored login info before closing, so the next request
			// starts without the old session.
			bLogOut.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Request.clearCookie();
					ModelSettings.instance().clearLoginInfo(ActPreferences.this);
					Util.showToast(ActPreferences.this,getResources().getString(R.string.logging_out));
					finish();
				}
			});
			bPlayLatencyCalibrate=(Button)findViewById(R.id.ButtonPlayLatencyCalibrate);
			// After the dialog closes, updateUI re-reads loop delay and record shift so a new
			// calibration shows at once.
			bPlayLatencyCalibrate.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					DialogCalibratePlayback dialog=new DialogCalibratePlayback(ActPreferences.this);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							updateUI();							
						}						
					});
					dialog.show();
				}				
			});			
			bRecordLatencyCalibrate=(Button)findViewById(R.id.ButtonRecordLatencyCalibrate);
			bRecordLatencyCalibrate.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					DialogCalibrateRecord dialog=new DialogCalibrateRecord(ActPreferences.this);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							updateUI();							
						}						
					});
					dialog.show();					
				}				
			});
			//Spinner urls
	        final EditText editUrl=(EditText)findViewById(R.id.EditServerUrl);
	        
	        editUrl.setText(ModelSettings.instance().getServerUrl());
	        // Every edit is written straight into settings; it reaches storage through the save in
	        // onStop.
	        editUrl.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					ModelSettings.instance().setServerUrl(s.toString());					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {}	        	
	        });
	        final Spinner spinnerServerUrl=(Spinner)findViewById(R.id.SpinnerServerUrl);
	        // Picking the entry "Custom" only reveals the edit box and keeps the current URL; any
	        // other entry becomes the server URL and hides the box.
	        spinnerServerUrl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> spinner, View view, int pos,long id) {
					String url=(String)spinner.getItemAtPosition(pos);
					if (url.equalsIgnoreCase("Custom")){
						editUrl.setVisibility(View.VISIBLE);
					}else{
						ModelSettings.instance().setServerUrl(url);
						editUrl.setVisibility(View.INVISIBLE);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
	        
	        });
	        String currentUrl=ModelSettings.instance().getServerUrl();
	        String urls[]=getResources().getStringArray(R.array.serverUrl);
	        boolean founded=false;
	        // Case-insensitive search of the URL array. With three entries and a stored URL
	        // matching none, or a null URL, founded stays false and index 2, the last entry, is
	        // selected as custom.
	        if (currentUrl!=null)
	        	for (int i=0;i<urls.length;i++)
	        		if (currentUrl.equalsIgnoreCase(urls[i])){
	        			founded=true;
	        			spinnerServerUrl.setSelection(i);
	        			break;
	        		}
	        
	        if (!founded){
	        	//custom
	        	spinnerServerUrl.setSelection(urls.length-1);
	        }
	        // The server row is shown only when both debug flags are set.
	        if (!ModelSettings.debug||!ModelSettings.debugSelectServer){
	        	TableRow row=(TableRow)findViewById(R.id.RowServer);
	        	row.setVisibility(View.GONE);
	        }
	        //clear
	        Button bClearCache=(Button)findViewById(R.id.ButtonClearCache);
	        bClearCache.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try{
						((App)getApplication()).getFileCache().clear();
						updateUI();
					}catch(ExceptionLoops e){
						Util.showError(ActPreferences.this,e);
					}
				}	        	
	        });
	        textCache=(TextView)findViewById(R.id.TextCache);
	        
	        //Instruments cache
	        textInstCache=(TextView)findViewById(R.id.TextInstCache);
	        
	        //clear
	        Button bClearInstCache=(Button)findViewById(R.id.ButtonClearInstCache);
	        // Setting cancel lets a running download chain finish its current file and then stop
	        // instead of moving to the next index.
	        bClearInstCache.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					cancel=true;
					instCache.clear();
					updateUI();
				}	        	
	        });
	        //download missing
	        bDownloadInstCache=(Button)findViewById(R.id.ButtonDownloadInstCache);
	        bDownloadInstCache.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Util.showToast(ActPreferences.this, R.string.download_all_start);
					// Takes a snapshot of the missing instruments; the chain walks this list by
					// index. The downloading flag keeps a second tap from starting a parallel
					// chain or replacing the running chain's list.
					if (!downloading) insts=instCache.getInstrumentsLeft();
					// An empty list starts nothing and leaves downloading false.
					if (!downloading&&insts.size()>0){
						cancel=false;
						downloading=true;
						downloadInstrument(0,insts.get(0));
					}
				}	        	
	        });
	        updateUI();
	        
	        Util.changeTabs(this);
	        Util.changeFont((ViewGroup)getWindow().getDecorView());
	        //Auto click buttons
	        if (getIntent().getBooleanExtra("downloadInstruments", false))
	       		 bDownloadInstCache.performClick();	        
	}
	/**
	 * Shared by the click handlers, updateUI and the download chain.
	 */
	private InstrumentCache instCache;
	private TextView textCache;
	private TextView textInstCache;
	private Button bDownloadInstCache;
	/**
	 * Snapshot of missing instruments taken at the start of a chain; downloadInstrument indexes
	 * into it.
	 */
	private ArrayList<ModelInstrument> insts;
	/**
	 * Checked only between downloads, so it stops the chain before the next item rather than the
	 * current transfer.
	 */
	private boolean cancel=false;
	/**
	 * True from the first download until the chain ends by completion, cancel or error.
	 */
	private boolean downloading=false;
	/**
	 * Reserves a target file for instrument i, then runs a FileRequest that writes the fetched
	 * content into it; the listener either ends the chain on failure or calls this method again
	 * with i+1. With three instruments, the dialogs read 1 / 3, 2 / 3, 3 / 3, and after i=2 the
	 * check 3<3 fails, ending the chain.
	 */
	protected void downloadInstrument(final int i,final ModelInstrument inst) {
		ProgressDialog p=new ProgressDialog(this);
		p.setTitle(getResources().getString(R.string.processing)+": "+
				(i+1)+" / "+insts.size());
		File file=null;
		try{
			file=instCache.reserve(inst);
		}catch(Exception e){
			// The chain ends here, so a later tap may start it again.
			downloading=false;
			Util.showError(this, e);
			return;
		}
		final File target=file;
		
		Task.TaskListener<FileRequest> taskListenerRequest=new Task.TaskListener<FileRequest>(){
				public void onTaskFinished(Task<FileRequest> task) {
					if (task.failed()){
						// Removes the reserved file so a failed download leaves nothing at that
						// path.
						if (target.exists()) target.delete();
						downloading=false;
						Util.showError(ActPreferences.this,task.getError());
					}else{						
						// Refreshes the percentage and size after each instrument, not only at the
						// end.
						updateUI();
						if (i+1<insts.size()&&!cancel){
							downloadInstrument(i+1,insts.get(i+1));
						}else{
							downloading=false;
						}
						
					}
			}};
			Task<FileRequest> taskRequest=Task.getOrCreate(this,taskListenerRequest,15);
			taskRequest.setProgressDialog(p,3000);
			// The callable fetches the instrument URL and writes the body to target; returning req
			// hands it to the listener as the task result.
			taskRequest.run(this,new Callable<FileRequest>(){
			public FileRequest call() throws Exception{
				FileRequest req=new FileRequest(ActPreferences.this,inst.getUrl());
				req.run();
				
				req.getContentAsFile(target);
				return req;
				
			}
		});
	}
	/**
	 * Fills the account tab from ModelSettings and ModelQuotas. With every feature enabled, the
	 * bold full-account text is shown and the upgrade button hidden; otherwise the length of
	 * getLockedFeatures picks the text, the singular string for one, else the count, so three
	 * gives "3 " plus the plural string, and upgrade is visible.
	 */
	public void updateAccount() {
		textStorageUsed.setText(""+ModelSettings.instance().getStorageUsed()+" MB");
		// String concatenation turns a null email into the text "null".
		registerEmail.setText(""+ModelSettings.instance().getEmail());
		ModelQuotas quotas=ModelQuotas.instance();
		if (quotas.allFeaturesEnabled()){
			textAccountType.setTextColor(Color.parseColor("#FBB03B"));
			textAccountType.setText(Html.fromHtml("<b>"+getResources().getString(R.string.account_full)+"</b>"));
			bUpgrade.setVisibility(View.INVISIBLE);
		}else{
			String f[]=quotas.getLockedFeatures();
			if (f.length==1){
				textAccountType.setText(getResources().getString(R.string.features_one_available));
			}else textAccountType.setText(""+f.length+" "+getResources().getString(R.string.features_available));			
			bUpgrade.setVisibility(View.VISIBLE);
		}		
	}
	/**
	 * Asks the server for get_account_info in a Task; on success the reply is parsed into
	 * settings, updated is set and the tab redrawn. handleMessages runs first in both the success
	 * and failure paths.
	 */
	protected void refreshAccount() {
		ProgressDialog p=new ProgressDialog(this);
		p.setTitle(getResources().getString(R.string.loading));
		
		Task.TaskListener<Request> taskListenerRequest=new Task.TaskListener<Request>(){
				public void onTaskFinished(Task<Request> task) {
					app().handleMessages(ActPreferences.this);
					if (task.failed()){
						task.getError().printStackTrace();
						Util.showError(ActPreferences.this,task.getError());
					}else{
						try {
							saveAccountInfo(task.getResult());
							updated=true;
							updateAccount();
						} catch (XmlPullParserException e) {
							Util.showError(ActPreferences.this,e);
						} catch (IOException e) {
							Util.showError(ActPreferences.this,e);
						}						
					}
			}};
			Task<Request> getInfoRequest=Task.getOrCreate(this,taskListenerRequest,10);
			getInfoRequest.setProgressDialog(p,0);
			getInfoRequest.run(this,new Callable<Request>(){
					public Request call() throws Exception{
						Request request=new Request(ActPreferences.this,app(),false);
						HashMap<String,String> map=new HashMap<String, String>();
						map.put("service","get_account_info");
						request.setParameters(map);
						request.run();
						return request;
					}
		});
	}
	/**
	 * Walks the XML events until END_DOCUMENT. Each "person" start tag copies its mail and
	 * storage_used attributes into settings and saves them, so with several such tags the last one
	 * wins.
	 */
	private void saveAccountInfo(Request request) throws XmlPullParserException, IOException {
		XmlPullParser parser = request.getContentAsXml();
		int eventType=parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT){
			switch (eventType){
				case(XmlPullParser.START_TAG):
					String name = parser.getName();
					if (name.equalsIgnoreCase("person")){
						String mail=parser.getAttributeValue(null,"mail");
						//save mail
						ModelSettings.instance().setEmail(mail);
						ModelSettings.instance().setStorageUSed(parser.getAttributeValue(null,"storage_used"));
						ModelSettings.instance().save(this);
					}
				break;
		}
			// The event type is re-read and next() is called only before the end, so the loop
			// stops at END_DOCUMENT.
			eventType=parser.getEventType();
			if (eventType!=XmlPullParser.END_DOCUMENT){
				eventType = parser.next();
			}
		}		
	}
	/**
	 * Posts the email and password held in ModelSettings as save_account. The callable returns
	 * true whenever request.run() does not throw, so failure reaches the listener only as an
	 * exception; success saves settings locally, shows a toast and closes.
	 */
	public void doSaveAccount(){
		ProgressDialog p=new ProgressDialog(this);
		p.setTitle(getResources().getString(R.string.saving));
		
		Task.TaskListener<Boolean> taskListenerRequest=new Task.TaskListener<Boolean>(){
				public void onTaskFinished(Task<Boolean> task) {
					app().handleMessages(ActPreferences.this);
					if (task.failed()){
						task.getError().printStackTrace();
						Util.showError(ActPreferences.this,task.getError());
					}else{
						ModelSettings.instance().save(ActPreferences.this);
						Util.showToast(ActPreferences.this, getResources().getString(R.string.ok));
						finish();
					}
			}};
			Task<Boolean> saveRequest=Task.getOrCreate(this,taskListenerRequest,9);
			saveRequest.setProgressDialog(p);
			saveRequest.run(this,new Callable<Boolean>(){
					public Boolean call() throws Exception{
						Request request=new Request(ActPreferences.this,app(),true);
						HashMap<String,String> map=new HashMap<String, String>();
						map.put("service","save_account");
						map.put("email",ModelSettings.instance().getEmail());
						map.put("password",ModelSettings.instance().getPassword());
						request.setParameters(map);
						request.run();
						return new Boolean(true);
					}
		});	
	}	
	protected App app(){
		return (App)getApplication();
	}
	private Button bRecordLatencyCalibrate;
	private Button bPlayLatencyCalibrate;
	/**
	 * Refreshes the engine tab figures. Record shift is negated and scaled to ms, so -0.045 shows
	 * as 45 ms. The percentage uses integer division: 7 of 9 downloaded gives 700/9 = 77%. With
	 * zero instruments it shows 0%, and the download button is hidden because 0 equals the
	 * downloaded count.
	 */
	public void updateUI() {
		try{
			((TextView)findViewById(R.id.TextLoopDelay)).setText(""+ModelSettings.instance().getLoopDelay()+" ms");
			int ms=Math.round(ModelSettings.instance().getRecordShift()*-1000);
			((TextView)findViewById(R.id.TextRecordLatency)).setText(""+ms+" ms");
			textCache.setText(""+((App)getApplication()).getFileCache().getSizeMB()+"MB");
			int total=instCache.getCountInstruments();
			int per=0;
			if (total>0){
				per=instCache.getCountDownloaded()*100/total;
			}
			textInstCache.setText(""+per+"% ("+instCache.getSizeMB()+"MB)");
			
			if (total==instCache.getCountDownloaded()){
				bDownloadInstCache.setVisibility(View.GONE);
			}else bDownloadInstCache.setVisibility(View.VISIBLE);
		}catch(ExceptionLoops e){
			Util.showError(this,e);
		}
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Refetches on every restart while the account tab is current, even after a successful
		// refresh.
		if (tabHost.getCurrentTabTag().equalsIgnoreCase("account")){
			refreshAccount();
		}
	}
	@Override
	protected void onDestroy() {
		// cancel is also set, so no further download is started from this screen once it is
		// destroyed.
		Task.cancelAll(this);
		cancel=true;
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		super.onStop();		
		// Persists the server URL, password and other settings edited here without a save.
		ModelSettings.instance().save(this);
	}
	@Override
	protected void onPause() {
		// Pending Tasks for this activity, including a running download, are cancelled when the
		// screen leaves the foreground.
		Task.cancelAll(this);
		super.onPause();
	}
	//update ui after pause
	@Override
	protected void onResume() {
		super.onResume();
		// Picks up cache changes made while paused, such as calibration or cleared files.
		updateUI();
	}
}
