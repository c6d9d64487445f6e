/*
 * Shows a themed, full-screen, untitled dialog with a title, an HTML message and an OK button,
 * plus an optional Cancel, bug-report or store-link button. Callers choose the mode through the
 * constructor, where a non-empty confirm string shows Cancel, and through setBugReport or
 * setDownloadMarket, which must run before the first show because onCreate reads their flags.
 * After dismissal, callers read confirmed to learn whether OK closed it. The report button builds
 * a BugReport on a background Task and posts it, falling back to an e-mail chooser when the post
 * does not succeed.
 */
package net.pellaro.android.Views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BugReport;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DialogAlert extends Dialog{

	Button bOk;
	Button bCancel;
	Button bReport;
	Button bMarket;
	CheckBox checkBox;
	TextView textMessage;
	String title;
	String message;
	/**
	 * -1 means the message string is used as is; any other value is a string resource read in
	 * onCreate.
	 */
	int messageRes=-1;
	String confirm="";
	public boolean bugReport=false;
	public boolean marketDownload=false;
	/**
	 * Becomes true only through OK; Cancel, back or a bug-report dismissal leave it false.
	 */
	public boolean confirmed=false;
	public boolean changeFont=true;
	protected Exception bugReportException;
	/**
	 * Filled from the server's reply body by sendBugReport; stays null when the post fails.
	 */
	public String bugNumber=null;
	protected Activity act;

	public DialogAlert(Context context, String title, int message, boolean changeFont) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.messageRes = message;
		this.changeFont=changeFont;
	}
	public DialogAlert(Context context, String title, String message) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
	}
	
	public DialogAlert(Context context, String title, String message, String confirm) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
		this.confirm = confirm;
	}
	public DialogAlert(Context context, String title, String message, String confirm, boolean changeFont) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
		this.confirm = confirm;
		this.changeFont=changeFont;
	}
	public DialogAlert(Context context, String title, String message, boolean changeFont) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.message = message;
		this.changeFont=changeFont;
	}

	/**
	 * Supplies the exception and activity that generateBugReport reads on the worker thread.
	 */
	public void setBugReport(Exception e, Activity act) {
		this.bugReport = true;
		this.bugReportException = e;
		this.act = act;
		
	}
	
	public void setDownloadMarket(){
		this.marketDownload = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_alert);
		TextView titleText = (TextView) findViewById(R.id.alertTitle);
		titleText.setText(title);
		textMessage = (TextView) findViewById(R.id.message);
		// Resource text is plain, so newlines and tabs are turned into HTML breaks and
		// non-breaking spaces; otherwise Html.fromHtml would collapse them. A message passed as a
		// string is already treated as HTML.
		if(messageRes!=-1){
			message = getContext().getString(messageRes);
			message = message.replaceAll("\n", "<br>");
			message = message.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		textMessage.setText(Html.fromHtml(message));
		// Makes links inside the HTML message clickable.
		textMessage.setMovementMethod(LinkMovementMethod.getInstance()); 
		bOk = (Button) findViewById(R.id.ButtonOk);
		bOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmed=true;
				dismiss();
			}
		});		
		bCancel = (Button) findViewById(R.id.ButtonCancel);
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmed=false;
				dismiss();
			}
		});
		bMarket = (Button) findViewById(R.id.ButtonMarket);
		bMarket.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri marketUri = Uri.parse(ModelSettings.instance().getMarketLink(act));
				intent.setData(marketUri);
				// If no app can open the store link, the exception is only logged and the dialog
				// stays open.
				try{
					getContext().startActivity(intent);
				}catch(ActivityNotFoundException e){
					e.printStackTrace();
				}
				
			}
		});
		// An empty confirm string leaves OK as the only way to close the dialog by button.
		if(confirm.length()==0){	
			bCancel.setVisibility(View.GONE);
		}
		bReport = (Button) findViewById(R.id.ButtonReport);
		if(!bugReport){
			bReport.setVisibility(View.GONE);
		}else{
			bReport.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					generateBugReport();
				}
			});
		}
		if(!marketDownload){
			bMarket.setVisibility(View.GONE);
		}else{
			// Store mode swaps OK for the store button.
			bOk.setVisibility(View.GONE);
		}

		if(changeFont)Util.changeFont((ViewGroup) getWindow().getDecorView());
	}
	protected void generateBugReport() {
		ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setTitle(getContext().getString(R.string.processing));
		// The callback dismisses the dialog whether or not the task failed; the toast appears only
		// when the server returned a bug number.
		Task.TaskListener<Boolean> callback = new Task.TaskListener<Boolean>(){

			public void onTaskFinished(Task<Boolean> task) {
				
				if(task.failed()){
					task.getError().printStackTrace();
				}else{
					if(bugNumber!=null){
						Util.showLongToast(getContext(), "Bug #"+bugNumber+" "+getContext().getString(R.string.bug_filled));
					}
				}
				dismiss();
			}
			
		};
		Task<Boolean> bugRequest = Task.getOrCreate(getContext(), callback, 0);
		bugRequest.setProgressDialog(progressDialog);
		bugRequest.run(getContext(), new Callable<Boolean>(){

			public Boolean call() throws Exception {
				BugReport report = new BugReport(bugReportException, (App)act.getApplication());
				report.setActivityName(act.getClass().getName());
				sendBugReport(report.getReportBody());	
				return new Boolean(true);
			}
			
		});
		
	}
	
	/**
	 * Posts the text as the form field "text" in UTF-8 to the server's /bug.php. On status 200 the
	 * whole body, joined without line breaks, becomes bugNumber and the method returns. Any other
	 * status or any exception falls through to the e-mail fallback.
	 */
	public void sendBugReport(String text){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try{
			HttpPost httpPost = new HttpPost(ModelSettings.instance().getServerUrl()+"/bug.php");
			List <NameValuePair> nvps = new ArrayList <NameValuePair>();
			nvps.add(new BasicNameValuePair("text",text));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response;
			response = httpClient.execute(httpPost);			
			StatusLine stat = response.getStatusLine();
			int status = stat.getStatusCode();
			if(status == 200){
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String output;
				StringBuilder sb = new StringBuilder();
				while((output = reader.readLine())!=null){
					sb.append(output);
				}
				bugNumber=sb.toString();
				return;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closes the connection and the reply stream with it.
			httpClient.getConnectionManager().shutdown();
		}
		// fall back to sending the report by e-mail
		try{
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
			emailIntent.setType("plain/text");
			// Prefills recipient, subject and report text, and the chooser lets the user pick a
			// mail app; failures here are only logged.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@app.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[pellaro] Bug report"); 
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(R.string.bug_report)));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
