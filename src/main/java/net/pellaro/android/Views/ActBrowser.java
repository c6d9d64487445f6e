/*
 * Shows pages of the configured site in a WebView, with a native play bar that page JavaScript
 * drives to stream a bank's mp3. onCreate wires the buttons and picks the start URL, either from
 * the intent or built from the unit type. It copies the session cookie held by Request into the
 * WebView cookie store and installs clients that show load progress, toast errors and hand mail
 * and mp3 links to other apps. onResume then loads originalUrl, so onCreate must have set it
 * first. Pages call play_handler.play, which posts to the UI thread; playOrPause updates
 * currentBank, the play bar and the Import button, and BankPlayer's stop callback is passed back
 * to the page's JavaScript.
 */
package net.pellaro.android.Views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.apache.http.cookie.Cookie;

public class ActBrowser extends Activity implements BankPlayer.OnPlayerStopListener {
	
	/**
	 * Start page; onResume may replace it with the saved last URL or add the umc=1 marker.
	 */
	protected String originalUrl = null;
	protected boolean rememberUrl;
	protected BankPlayer player;
	protected WebView webview;
	protected ProgressBar progress;
	protected LinearLayout linearPlay;
	protected LinearLayout linearReturn;
	protected ImageView bClose;
	protected Button bDetails;
	protected Button bImport;
	protected Button bReturn;
	protected TextView textBankName;
	protected TextView currentTime;
	/**
	 * Id of the bank in the play bar, -1 when none; playOrPause sets it, stopPlayer clears it, and
	 * Details and Import read it.
	 */
	protected long currentBank = -1;
	/**
	 * Created with the activity on the UI thread, so runnables posted here from JavaScript calls
	 * run on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Index into ModelBank.BANK_TYPES taken from the intent, -1 when absent; compared with a
	 * played bank's device to decide whether Import is offered.
	 */
	int unitType = -1;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setNoTitle(this);
		setContentView(R.layout.browser);

		
		player = new BankPlayer();
		player.setOnPlayerStopListener(this);
		
		progress = (ProgressBar)findViewById(R.id.LoadProgress);
		progress.setProgress(0);
		
		linearPlay = (LinearLayout)findViewById(R.id.LinearPlay);
		linearPlay.setVisibility(LinearLayout.GONE);
		// Setting a listener makes the bar clickable, so taps on it are consumed by the bar even
		// though the handler does nothing.
		linearPlay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});

		linearReturn = (LinearLayout)findViewById(R.id.LinearReturn);
		linearReturn.setVisibility(LinearLayout.GONE);
		linearReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});

		bClose = (ImageView)findViewById(R.id.ButtonClose);
		bClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				stopPlayer();
			}
		});
		
		textBankName = (TextView)findViewById(R.id.TextBankName);
		currentTime = (TextView)findViewById(R.id.TextCurrentTime);
		
		bDetails = (Button)findViewById(R.id.ButtonDetails);
		bDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The page URL is the site URL, then "bank/", then the id; for bank 42 it ends in
				// "bank/42".
				String url = ModelSettings.instance().getSiteUrl()+"bank/"+currentBank;
				webview.loadUrl(url);
			}
		});
		
		bImport = (Button)findViewById(R.id.ButtonImport);
		bImport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Returns the bank id and unit type, with action "Import", to the activity that
				// started this one for a result.
				Intent result = new Intent();
				result.putExtra("id", currentBank);
				result.putExtra("unitType", unitType);
				result.setAction("Import");
				ActBrowser.this.setResult(RESULT_OK, result);
				ActBrowser.this.finish();
			}
		});

		bReturn = (Button)findViewById(R.id.ButtonReturn);
		bReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ActBrowser.this.finish();
			}
		});
		
		String url = getIntent().getStringExtra("url");
		if(url != null)
			originalUrl = url;

		unitType = getIntent().getIntExtra("unitType", -1);
		// The range check guards the BANK_TYPES_PLU lookup below; songs play once and relabel
		// Import as Remix, while every other type loops.
		if(unitType >= 0 && unitType < ModelBank.BANK_TYPES.length){
			
			if(unitType == ModelBank.BANK_TYPE_SONG){
				player.setLoop(false);
				bImport.setText("Remix");
			}
			else{
				player.setLoop(true);
			}
			
			if(originalUrl == null){
				// Default start page: the site URL, then the plural type name, then "/me".
				originalUrl = ModelSettings.instance().getSiteUrl() + ModelBank.BANK_TYPES_PLU[unitType]+"/me";
			}
		}

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		Cookie sessionCookie = Request.cookie;
		
		if (sessionCookie != null) {
			// When the SDK version string is "4", stored cookies are cleared before the session
			// cookie is set.
			if (Build.VERSION.SDK.equalsIgnoreCase("4")) {
				cookieManager.removeAllCookie();
			}
			// Builds a "name=value; domain=d" cookie so the WebView sends the same session as the
			// app's own requests.
			String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue() + "; domain=" + sessionCookie.getDomain();
			cookieManager.setCookie(ModelSettings.instance().getSiteUrl(), cookieString);
			if(ModelSettings.debug) Log.v("cookie", "url: "+ModelSettings.instance().getSiteUrl()+" cookie: "+sessionCookie.getName());
			CookieSyncManager.getInstance().sync();
		}
		
		rememberUrl = getIntent().getBooleanExtra("rememberUrl", false);
		
		webview = (WebView)findViewById(R.id.webview);
		webview.setBackgroundColor(Color.BLACK);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSaveFormData(false);
		webview.getSettings().setSavePassword(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
		// Exposes WebPlayHandler to page scripts under the name play_handler.
		webview.addJavascriptInterface(new WebPlayHandler(), "play_handler");

		webview.setWebChromeClient(new WebChromeClient(){
		   public void onProgressChanged(WebView view, int progr) {
			   progress.setProgress(progr);
			   // Once loading reaches 100 the bar hides and normal caching returns, undoing the
			   // no-cache mode that Refresh sets.
			   if(progr >= 100){
				   progress.setVisibility(ProgressBar.GONE);
				   webview.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
			   }
			   else{
				   progress.setVisibility(ProgressBar.VISIBLE);
			   }
		   }
		   
		    public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		        return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		    }
		});
		
		final Activity browser = this;
		
		webview.setWebViewClient(new WebViewClient() {
			   @Override
			   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			      // Handle the error
				   Toast.makeText(browser, errorCode+": "+description, Toast.LENGTH_SHORT).show();
			   }
			   
			   @Override
 		      public void onLoadResource(WebView view, String url) {
				   if(ModelSettings.debug) Log.v("load_resource", url);
				   // When any resource from the payment host loads, zoom controls and the Return
				   // bar appear so the user can leave that flow.
				   if(url.contains("www.paypal.com")){
					   webview.getSettings().setBuiltInZoomControls(true);
					   linearReturn.setVisibility(LinearLayout.VISIBLE);
				   }
				   super.onLoadResource(view, url);
			   }
			   
			   @Override
			   public boolean shouldOverrideUrlLoading(WebView view, String url) {
				   boolean res = false;
			       // This single mail link opens a send chooser with a fixed recipient and
			       // subject; returning true keeps the WebView from loading it.
			       if(url.equals("mailto:support@shop.example")){
			    	   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
			    	   emailIntent.setType("text/plain");
			    	   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "support@shop.example" });   
			    	   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Buying features");
			    	   startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			    	   res = true;
			       }
			       else if(url.contains(".mp3")){
			    	   Intent intent = new Intent(Intent.ACTION_VIEW);
			    	   Uri data = Uri.parse(url);
			    	   intent.setDataAndType(data, "audio/mp3");
			    	   try{
			    		   startActivity(Intent.createChooser(intent, "Download Mp3 file..."));
			    	   }
			    	   catch(ActivityNotFoundException e){
			    		   e.printStackTrace();
			    	   }
 			    	   res = true;
			       }
			       else{
			    	   res = super.shouldOverrideUrlLoading(view, url);
			       }
			       return res;
 			    }
			});
		
		Util.changeFont(linearPlay);
	}
	
	
	@Override
	protected void onPause() {
		// Saves the current page under "lastUrl" when rememberUrl is set, then stops playback and
		// cancels this activity's tasks.
		if(webview != null && rememberUrl){
			SharedPreferences settings = getSharedPreferences("browser", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lastUrl", webview.getUrl());
			editor.commit();
		}
		if(player.isPlaying()) player.stop();
		Task.cancelAll(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(rememberUrl){
			SharedPreferences settings = getSharedPreferences("browser", 0);
			String url = settings.getString("lastUrl", "");
			// The saved URL is used only if it contains the start URL, so a deeper page of the
			// same section is restored and a page elsewhere is ignored.
			if(url.length() > 0 && url.contains(originalUrl)){
				originalUrl = url;
			}
		}
		else if(!originalUrl.contains("umc=1")){
			// Adds the marker once: ".../me" becomes ".../me?umc=1" and ".../me?x=1" becomes
			// ".../me?x=1&umc=1"; the contains check stops it being added again on each resume.
			if(originalUrl.contains("?"))
				originalUrl += "&umc=1";
			else
				originalUrl += "?umc=1";
		}
		
		// Loads only when the WebView is not already on that URL, so resuming keeps the page the
		// user is on.
		if(webview.getUrl() == null || !webview.getUrl().equalsIgnoreCase(originalUrl)){
			if(ModelSettings.debug) Log.v("url", originalUrl);
			webview.loadUrl(originalUrl);
		}
	}

	@Override
	protected void onDestroy() {
		if(player.isPlaying()) player.stop();
		Task.cancelAll(this);
		super.onDestroy();
	}
	
	/**
	 * Tells the page that playback ended by calling its onPlayerStop function.
	 */
	public void onPlayerStop(){
		webview.loadUrl("javascript:onPlayerStop()");
	}

	/**
	 * JavaScript calls arrive off the UI thread, so play posts its work to handler. It acts only
	 * while the WebView shows a page on the site host, so pages elsewhere cannot start the player.
	 */
	public class WebPlayHandler {
		public void play(final int bank, final String mp3, final String name, final String device, final int canRemix){
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(isSiteUrl(webview.getUrl()))
						playOrPause(bank, mp3, name, device, canRemix);
				}
			    });
			}
		}
	
	/**
	 * Compares the hosts of the given URL and the site URL, ignoring case; a null URL or an
	 * unparsable host gives false.
	 */
	private boolean isSiteUrl(String url) {
		if(url == null) return false;
		String siteHost = Uri.parse(ModelSettings.instance().getSiteUrl()).getHost();
		String host = Uri.parse(url).getHost();
		return siteHost != null && host != null && siteHost.equalsIgnoreCase(host);
	}
	
	/**
	 * Back first steps through WebView history; only when there is none does the default behaviour
	 * run.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	    	webview.goBack();
	        res = true;
	    }else{
	    	res = super.onKeyDown(keyCode, event); 
	    }
	    
	    return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = false;
	    
	    switch (item.getItemId()) {
	    case R.id.itemReturn:
	    	finish();
	    	res = true;
			break;
	    case R.id.itemRefresh:
	    	// Reloads bypassing the cache; onProgressChanged switches back to normal caching at
	    	// 100.
	    	webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    	webview.reload();
	    	res = true;
			break;
	    case R.id.itemOpen:
	    	try{
	    		// Strips the umc=1 marker before opening the page in an external browser; a null
	    		// current URL throws here and is reported through showError.
	    		String url = webview.getUrl().replace("umc=1", "");
	    		
	    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		startActivity(i);	

	    	}
	    	catch(NullPointerException e){
	    		Util.showError(this, e);
	    	}
	    	catch(Exception e){
	    		Util.showError(this, e);
	    	}
	    	res = true;
			break;

	    default:
	        res = super.onOptionsItemSelected(item);
	        break;
	    }
	    
	    return res;
	}

	/**
	 * Acts as a toggle: tapping the bank already playing stops it and hides the bar, while another
	 * bank stops the current one and starts the new one.
	 */
	public void playOrPause(int bank, String mp3, String name, String device, int canRemix){
		if(player.isPlaying()){
			if(currentBank == bank){
				stopPlayer();
				return;
			}
			else{
				player.stop();
			}
		}
		
		// Maps the device name to a BANK_TYPES index, ignoring case. It stays -2 when nothing
		// matches, which never equals unitType (-1 or above), so Import is shown only for a
		// matching type with canRemix non-zero.
		int deviceId = -2;
		for(int i=0; i<ModelBank.BANK_TYPES.length; i++){
			if(ModelBank.BANK_TYPES[i].equalsIgnoreCase(device)){
				deviceId = i;
				break;
			}
		}
		if(deviceId == unitType  && canRemix != 0){
		   bImport.setVisibility(Button.VISIBLE);
		}
		else{
		   bImport.setVisibility(Button.INVISIBLE);
		}

		textBankName.setText(name);
		linearPlay.setVisibility(LinearLayout.VISIBLE);
		currentBank = bank;
		
		// The label shows the caching text until the streaming listener's startPlaying resets it
		// and notifies the page. onError and any exception from play reset the label and stop
		// playback or tell the page.
		try{
			player.setOnPlayerProgressListener(new BankPlayer.OnPlayerProgressListener(){
				@Override
				public void onPlayerProgressChange(float progr) {
					updateTime();
				}
				@Override
				public int getProgressPoints() {
					return 0;
				}
			});
			player.play(mp3, new BankPlayer.OnPlayerStreamingListener() {
				public void startPlaying() {
					webview.loadUrl("javascript:onPlayerStart()");
					stopProgress();
				}
				public void onError() {
					stopProgress();
					stopPlayer();
					Util.showToast(ActBrowser.this, "The mp3 file is unreachable");
				}
			});
			startProgress();
		}
		catch (Exception e) {
			stopProgress();
			e.printStackTrace();
			onPlayerStop();
			Util.showError(this, e);
		}
	}

	/**
	 * Clearing currentBank means the next play of the same bank starts it rather than stopping it.
	 */
	protected void stopPlayer(){
		player.stop();
		currentBank = -1;
		linearPlay.setVisibility(LinearLayout.GONE);
	}
	
	protected void startProgress(){
		currentTime.setText(getResources().getString(R.string.caching)+ "...");
	}
	protected void stopProgress(){
		currentTime.setText("--:-- / --:--");
	}
	/**
	 * Shows position and duration from the player, or a placeholder while the duration is not
	 * positive; the label is rewritten only when the text changes.
	 */
	protected void updateTime(){
		
		int total = player.getDuration();
		int current = player.getCurrentPosition();
		
		String text;
		if(total > 0)
			text = Util.msToMMSS(current)+" / "+Util.msToMMSS(total);
		else
			text = "--:-- / --:--";
		
		if(!currentTime.getText().toString().equalsIgnoreCase(text)){
			currentTime.setText(text);
		}
		
	}

    /**
     * verify logs the host in debug mode, then returns whatever the HttpsURLConnection default
     * verifier decides.
     */
    public class UntrustedHostsVerifier implements TrustManager, HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
        	if(ModelSettings.debug) Log.v("trusting", hostname);
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

}
