/*
 * Hosts a WebView that shows the site and bridges its pages to native features. onCreateView
 * builds the view and installs several handlers: a client that routes each link by kind, a chrome
 * client that drives the progress spinner and resets per-page state, and two JavaScript bridge
 * objects. GenericHandler lets the page report popup and edit-focus state and ask for remix,
 * explore or mp3 download. WebPlayHandler drives one MusicPlayerMP and reports its events back
 * through callJavascript. faceboxOpened and editOnFocus are shared by the bridges, the progress
 * callback and the back key. setUrl must come before loadUrl, and loadUrl does nothing until
 * onCreateView has made the webview.
 */
package net.pellaro.android.Views.Main;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pellaro.android.App;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.MusicPlayerMP;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class MainWebFrag extends Fragment {

	/**
	 * Cache mode restored at the end of every completed page load, so the no-cache mode set by
	 * forceReload lasts for one load only.
	 */
	protected int defaultCache = WebSettings.LOAD_DEFAULT;
	protected WebView webview;
	protected MusicPlayerMP player;
	/**
	 * Set by the page through the bridge and cleared when a page finishes loading; the back key
	 * uses it to close the popup instead of navigating.
	 */
	protected boolean faceboxOpened = false;
	private String originalUrl;
	private AnimationDrawable progressAnimation;
	private ImageView progress;
	/**
	 * While true, callJavascript sends nothing, so player events do not inject script into the
	 * page during an edit; created in onCreate, which runs before onCreateView installs the
	 * callbacks that read it.
	 */
	private AtomicBoolean editOnFocus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editOnFocus = new AtomicBoolean(false);
	} // onCreate

	/**
	 * Casts the hosting activity's application, so it needs the fragment to be attached.
	 */
	protected App app() {
		return (App) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Set main layout
		View mainView = inflater.inflate(R.layout.main_web, container, false);

		// Web player
		player = new MusicPlayerMP();

		// Progress
		progress = (ImageView) mainView.findViewById(R.id.ImageProgress);
		// The layout must give this ImageView an AnimationDrawable background, or this cast fails.
		progressAnimation = (AnimationDrawable) progress.getBackground();

		// Webview
		webview = (WebView) mainView.findViewById(R.id.webview);
		webview.setBackgroundColor(0xFFFFFFFF);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Errors can arrive after the fragment is detached, when there is no activity to
				// show a toast in.
				if (getActivity() != null) {
					Toast toast = Toast.makeText(getActivity(), errorCode + ": " + description, Toast.LENGTH_SHORT);
					if (toast != null)
						toast.show();
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				if (ModelSettings.debug)
					Log.v("load_resource", url);

				// Zoom controls are switched on once a resource from this host is seen, and
				// nothing here switches them off again.
				if (url.contains("www.paypal.com"))
					webview.getSettings().setBuiltInZoomControls(true);

				super.onLoadResource(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView the URL was handled here and must not be
				// loaded.
				boolean ret = false;
				// Only these two exact mail links become a send intent; any other mailto link has
				// no host, fails isSiteUrl and goes to the last branch.
				if (url.equals("mailto:info@mail.example") || url.equals("mailto:support@mail.example")) {
					// Support
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("text/plain");
					email.putExtra(Intent.EXTRA_EMAIL, new String[] { (url.equals("mailto:info@mail.example")) ? "info@mail.example" : "support@mail.example" });
					email.putExtra(Intent.EXTRA_SUBJECT, "Support Question");
					startActivity(Intent.createChooser(email, "Send mail..."));
					ret = true;
				} else if (url.contains(".mp3")) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW);
					Uri u = Uri.parse(url);
					i.setDataAndType(u, "audio/mp3");
					try {
						startActivity(Intent.createChooser(i, "Download Mp3 file..."));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					ret = true;
				} else if (isSiteUrl(url))
					ret = super.shouldOverrideUrlLoading(view, url);
				else {
					// Pages off the site go to the system browser, out of reach of the page bridges
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					ret = true;
				}

				return ret;
			}
		});
		// These names are the global objects page script calls; the page must use umc_player and
		// umc_handler exactly.
		webview.addJavascriptInterface(new WebPlayHandler(), "umc_player");
		webview.addJavascriptInterface(new GenericHandler(), "umc_handler");
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(defaultCache);
		webview.getSettings().setSaveFormData(false);
		webview.getSettings().setSavePassword(false);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, final int newProgress) {
				// At 100 the page is done, so per-page popup and focus state is reset and the
				// cache mode put back after a forced reload.
				if (newProgress >= 100) {
					editOnFocus.set(false);
					faceboxOpened = false;
					progress.setVisibility(View.GONE);
					webview.getSettings().setCacheMode(defaultCache);
				} else {
					// The animation is started only on the hidden-to-shown change, so repeated
					// progress updates do not restart it.
					if (progress.getVisibility() == View.GONE) {
						progressAnimation.start();
						progress.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				return super.onCreateWindow(view, dialog, userGesture, resultMsg);
			}
		});
		// Returns false so the WebView still handles the touch itself; requesting focus on down
		// and up lets page inputs receive the keyboard.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus())
						v.requestFocus();
					break;
				}
				return false;
			}
		});

		// Show links?
		if (getArguments() != null && getArguments().getBoolean("showLinks")) {
			LinearLayout linearMarket = (LinearLayout) mainView.findViewById(R.id.LinearMarket);
			linearMarket.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri uriUrl = Uri.parse(ModelSettings.instance().getMarketLink());
					i.setData(uriUrl);
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});

			LinearLayout linearFeedback = (LinearLayout) mainView.findViewById(R.id.LinearFeedback);
			linearFeedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					webview.loadUrl(ModelSettings.instance().getForumUrl() + "/viewforum.php?f=8");
				}
			});

			// Twitter
			ImageView imageTwitter = (ImageView) mainView.findViewById(R.id.ImageTwitter);
			imageTwitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/#!/example_account"));
						startActivity(i);
					} catch (Exception e) {
						Util.showError(getActivity(), e);
					}
				}
			});

			// Facebook
			ImageView imageFacebook = (ImageView) mainView.findViewById(R.id.ImageFacebook);
			imageFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/example_account"));
						startActivity(i);
					} catch (Exception e) {
						Util.showError(getActivity(), e);
					}
				}
			});

		} else {
			// Hide Link Linear and move up the webview
			LinearLayout linear = (LinearLayout) mainView.findViewById(R.id.LinearLinks);
			// Hiding the link bar and zeroing the margins lets the webview fill the space; this
			// requires the webview's parent to be a RelativeLayout.
			linear.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			webview.setLayoutParams(params);
		}

		return mainView;
	} // onCreateView

	/**
	 * Compares hosts only, ignoring case. A null URL or a missing host gives false.
	 */
	private boolean isSiteUrl(String url) {
		if (url == null)
			return false;
		String siteHost = Uri.parse(ModelSettings.instance().getSiteUrl()).getHost();
		String host = Uri.parse(url).getHost();
		return siteHost != null && host != null && siteHost.equalsIgnoreCase(host);
	}

	/**
	 * Only stores the URL; nothing is loaded until loadUrl is called.
	 */
	public void setUrl(String url) {
		originalUrl = url;
	}

	public String getUrl() {
		return webview != null ? webview.getUrl() : null;
	}

	/**
	 * Safe to call on every show, because a page already in the webview is kept and not reloaded.
	 */
	public void loadUrl() {
		// Only load the original url if nothing has been loaded yet
		if (originalUrl != null && webview != null && webview.getUrl() == null) {
			webview.loadUrl(originalUrl);
		}

		// The spinner animation starts here even when nothing is loaded; its visibility is set by
		// the chrome client.
		if (progressAnimation != null)
			progressAnimation.start();

	}

	public void openInExternalBrowser(String extra) {
		try {
			String url = webview.getUrl();
			if (url != null && url.length() != 0) {
				url = url.replace("umc=1", "");
				if (extra.length() > 0) {
					if (url.contains("?")) {
						url += "&" + extra;
					} else {
						url += "?" + extra;
					}
				}
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		} catch (NullPointerException e) {
			Util.showError(getActivity(), e);
		} catch (Exception e) {
			Util.showError(getActivity(), e);
		}
	}

	public void forceReload() {
		if (webview != null) {
			if (player != null) {
				// Audio from the current page is stopped because the page is about to load again.
				player.stop();
			}
			// Bypass the cache so the site is loaded again
			if (webview.getUrl() != null) {
				// onProgressChanged sets defaultCache back once this reload reaches 100.
				webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webview.reload();
			}
		}
	}

	private void callJavascript(String method, String params) {
		// Calls are dropped, not queued, while detached or while a page field has focus.
		if (getActivity() != null && !editOnFocus.get()) {
			// For method "core.isPaused" and empty params this builds
			// javascript:kernel.evts.disparar('core.isPaused', {}); params must be the body of an
			// object literal.
			final String js = "javascript:kernel.evts.disparar('" + method + "', {" + params + "});";
			if (ModelSettings.debug)
				Log.v("MainWebFrag", "Calling  " + js);
			// Bridge and player callbacks may come from other threads, and the WebView must be
			// driven from the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadUrl(js);
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Web Player
		if (player != null) {
			player.stop();
		}
	} // onStop

	public boolean onBackKeyPressed() {
		// Return true if webview will consume it
		// false if webview can't handle it. False means app will quit. True
		// means do nothing.
		boolean ret = true;
		if (webview != null) {

			if (ModelSettings.debug)
				Log.v("MainWebFrag", "Back button pressed. Can go back: " + Boolean.toString(webview.canGoBack()));

			// If a facebox popup is open, just close it and return
			if (faceboxOpened) {
				// Closing the popup consumes the back press; the flag is cleared later by
				// facebox_closed or by the next finished page.
				webview.loadUrl("javascript: $.facebox.close()");
				return ret;
			} else if (webview.canGoBack()) {
				webview.goBack();
				return true;
			}

		}

		// Reached when there is no webview or no history to go back to.
		return false;
	}

	/**
	 * Methods are called from page script through the umc_handler name.
	 */
	public class GenericHandler {

		/**
		 * Change photo.<br>
		 */
		public void change_photo() {
			openInExternalBrowser("change_photo=1");
		}

		public void facebox_opened() {
			faceboxOpened = true;
		}

		public void facebox_closed() {
			faceboxOpened = false;
		}

		public void song_remix(final String songId) {
			if (ModelSettings.debug)
				Log.v("umc_handler", "Remix " + songId);

			// If we are in the app, clone the track
			if (getActivity() instanceof MainAct) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((MainAct) getActivity()).cloneBank(Long.parseLong(songId), 0);
					}
				});
			} else {
				Util.showError(getActivity(), R.string.remix_not_available);
			}
		}
		
		public void song_explore(final String songId) {
			if (ModelSettings.debug)
				Log.v("umc_handler", "Explore " + songId);
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Order matters: the song is created, given its id and mode, stored as the
					// explore song, and only then loaded; the listener starts the next screen with
					// request code 5.
					ModelBankSong sng = app().modelContainer().createNewSong(false, getActivity());
					sng.id = Long.parseLong(songId);												
					// unitType comes from the launching intent's extras and stays 0 when they are
					// absent; with 0, MainAct gets setExploreOnlyMode(0) and any other host the
					// no-argument form.
					int unitType = 0;
					
					//Get unitType
					if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null){
						unitType = getActivity().getIntent().getExtras().getInt("unitType", 0);
						if(ModelSettings.debug){
							Log.v("MainWebFrag", "Requested import device. UnitType: " + unitType);
						}
						sng.setExploreOnlyMode(unitType);
					}
					if(unitType == 0){
						if(getActivity() instanceof MainAct){
							sng.setExploreOnlyMode(unitType);
						} else {
							sng.setExploreOnlyMode();
						}
					}
					app().modelContainer().setExploreSong(sng);
					
					App.OnLoadSongListener listener = new App.OnLoadSongListener() {
						@Override
						public void onLoadSong() {
							Intent i = app().getIntent(0);
							getActivity().startActivityForResult(i, 5);
						}
					};
					app().loadSong(getActivity(), listener);
				}
			});
		}
		
		public void download_song(String url, String songName, String userName, String composer){
			if (ModelSettings.debug)
				Log.v("umc_handler", "Downloading Song " + url);

			//Make composer
			String authors = userName;
			// userName "ana" and composer "bo" give "ana, bo"; an empty userName gives just "bo".
			// Both must be non-null.
			if(composer.length() > 0){
				if(authors.length() > 0)
					authors += ", "; 
				authors += composer; 
			}			
			
			try {
				downloadMp3(url, songName, authors);
			} catch (ExceptionLoopsInfo e) {
				Util.showError(getActivity(), e);
			}
		}
		
		public void edit_onfocus() {
			if (ModelSettings.debug)
				Log.v("umc_handler", "OnFocus ON");

				// Blocks callJavascript until edit_onblur or the next finished page load.
				editOnFocus.set(true);
		}

		public void edit_onblur() {
			if (ModelSettings.debug)
				Log.v("umc_handler", "OnFocus OFF");
			editOnFocus.set(false);
		}
	}

	/**
	 * Methods are called from page script through umc_player and all act on the single player made
	 * in onCreateView.
	 */
	public class WebPlayHandler {

		public void play(final String mp3, final String duration) {

			if (ModelSettings.debug)
				Log.v("umc_player", "Play called : " + mp3 + ". Duration: " + duration);
			
			//If duration is null or empty don't play and just go out.
			if(duration == null || duration.length() == 0)
				return;

			// Duration is in seconds as a decimal string: "12.5" becomes 12500 ms. A non-numeric
			// value throws here, before any playback starts.
			float sec = Float.parseFloat(duration);
			player.setDuration((int) (sec * 1000));
			// Listeners are replaced on every play call, so only the latest track reports to the
			// page.
			player.setOnPlayerProgressListener(new MusicPlayer.OnPlayerProgressListener() {

				@Override
				public void onPlayerProgressChange(float currentPercentage) {
					//Report position and duration
					callJavascript("core.progressPosition", "position: " + player.getCurrentPosition() + ", duration: " + player.getDuration());
					if (ModelSettings.debug)
						Log.v("umc_player", "Progress : " + currentPercentage);
				}

				@Override
				public int getProgressPoints() {
					// Not implemented for Web
					return 0;
				}
			});

			player.setOnPlayerStopListener(new MusicPlayer.OnPlayerStopListener() {

				@Override
				public void onPlayerStop() {
					if (ModelSettings.debug)
						Log.v("umc_player", "Stopped");
					callJavascript("core.isStopped", "");
					
				}
			});

			// open the sound file and play it
			try {
				// A track already playing is stopped before the new one starts.
				if (player.isPlaying())
					player.stop();
				
				player.play(mp3, new MusicPlayerMP.OnPlayerStreamingListener() {

					@Override
					public void startPlaying() {
						if (ModelSettings.debug)
							Log.v("umc_player", "Start playing");
						callJavascript("core.isPlaying", "");
					}
					
					@Override
					public void onBufferingUpdate(int percent) {
						if (ModelSettings.debug)
							Log.v("umc_player", "Buffering " + percent + "%");
						
						// Finished loading
						if (percent >= 100)
							callJavascript("core.soundLoaded", "duration: " + player.getDuration());
						else
							callJavascript("core.progressLoading", "position: " + (percent / 100f));
					}

					@Override	
					public void onError() {
						if (ModelSettings.debug)
							Log.v("umc_player", "onError!");
						
						callJavascript("core.isStopped", "");
					}
				});
			} catch (Exception e) {
				// something went wrong! The page is told playback stopped, as on a player error
				e.printStackTrace();
				callJavascript("core.isStopped", "");
			}
		}

		public void pause() {
			if (ModelSettings.debug)
				Log.v("umc_player", "Pause called");
			player.pause();
			callJavascript("core.isPaused", "");
		}

		public void resume() {
			if (ModelSettings.debug)
				Log.v("umc_player", "Resume called");
			player.resume();
			callJavascript("core.isPlaying", "");
		}

		public void stop() {
			if (ModelSettings.debug)
				Log.v("umc_player", "Stop called");
			player.stop();
		}

		public void seek(float to) {
			if (ModelSettings.debug)
				Log.v("umc_player", "Seek to " + to);
			player.seek(to);
		}

		public void seek_volume(float to) {
			if (ModelSettings.debug)
				Log.v("umc_player", "Change volume to " + to);
			// Page volume runs 0 to 100 and the player's 0 to 1: 50 becomes 0.5.
			player.setVolume(to / 100f);
		}
	}
	
	
	
	private void downloadMp3(final String url, final String fileName, final String authors) throws ExceptionLoopsInfo {
		// The file goes under the app path in "saved", named from the encoded song name plus
		// ".mp3".
		final File file = new File(Util.getPath(getActivity()) + "/saved/" + Util.encodeFilename(fileName) + ".mp3");
		// mkdirs makes the parent folders and also a directory at the file's own path when nothing
		// is there; the exists check below then deletes that empty directory or an earlier
		// download, leaving the parents.
		file.mkdirs();

		// Erase file if previously downloaded
		if (file.exists())
			file.delete();

		ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setTitle(getResources().getString(R.string.processing));

		// Download
		Task.TaskListener<Uri> taskListener = new Task.TaskListener<Uri>() {
			@Override
			public void onTaskFinished(Task<Uri> task) {

				if (task.failed())
					Util.showError(getActivity(), task.getError());
				else {
					Util.showLongToast(getActivity(), getResources().getString(R.string.saved_as) + "\n" + file.getAbsolutePath());
				}
			}
		};

		// Start task
		Task<Uri> task = Task.getOrCreate(getActivity(), taskListener, 19);

		// Show progress dialog
		task.setProgressDialog(progress, 0);

		// Start task
		task.run(getActivity(), new Callable<Uri>() {

			@Override
			public Uri call() throws Exception {

				// Download url
				FileRequest req = new FileRequest(getActivity(), url);
				req.run();
				req.getContentAsFile(file);

				return Util.addToMedia(getActivity(), file, fileName, authors, 0, 0);
			}
		});
	}	
}
