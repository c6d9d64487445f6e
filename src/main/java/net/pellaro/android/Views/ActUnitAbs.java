/*
 * Base screen for a device unit that sends the bank to a server, caches the returned audio for
 * each bank and playback mode, and plays it back, with export to mp3 or ogg and instrument
 * previews. A save starts at the save button: canSave checks the bank, then saveBank runs a Task
 * whose request is built by getUnitParameters plus the subclass hook prepareRequest. The response
 * is stored in fileCache, and onTaskFinished either starts playback or notifies saveListener. The
 * showSave flag and the request timing reported by app() drive refreshCountdown, which shows
 * either the save button or a countdown. onResume refreshes the bank and registers with fileCache,
 * onPause cancels tasks and unregisters, and onDestroy releases the players.
 */
package net.pellaro.android.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelInstrument;
import net.pellaro.android.Models.ModelQuotas;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayerParams;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.FileRequest;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.SoundPlayer;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

import org.xmlpull.v1.XmlSerializer;

/**
 * Abstract activity to handle device screens
 */
public abstract class ActUnitAbs extends ActUnitBase implements Task.TaskListener<Request>
{
	/**
	 * Show/hide the save layout
	 */
	public boolean showSave = true;
	/**
	 * Loaded once in init; swapped on bPlay so its icon shows whether a tap will start or stop
	 * playback.
	 */
	protected Drawable imagePlay;
	protected Drawable imageStop;
	/**
	 * Overlay shown while a save runs; its empty click listener consumes taps so the controls
	 * under it cannot be used.
	 */
	protected LinearLayout layerSave;
	protected ImageButton bSave;
	protected ImageButton bPlay;
	protected ImageButton bPlayType;
	protected ProgressBar progressCountdown;
	protected TextView textCountdown;
	/**
	 * The running save task, kept so canSave and showSaveButton can tell whether a save is still
	 * in progress; downloadInstrument and doExport use local variables of the same name, so they
	 * never set this field.
	 */
	protected Task<Request> taskRequest;
	/**
	 * Holds the playback mode; modes 0, 1 and 2 get the device, channel and loop icons in
	 * updateUI, and the mode is part of every fileCache key.
	 */
	protected BankPlayerParams playerParams;
	protected ImageView playLoop;
	/**
	 * Preview player for instrument sounds; loadInstrument releases the old one before replacing
	 * it, and onDestroy releases the last one.
	 */
	SoundPlayer previewPlayer;
	/**
	 * The active countdown, kept so refreshCountdown can cancel the previous timer before starting
	 * another and onDestroy can stop it.
	 */
	protected CountDownTimer countDown;

	/**
	 * Injects/sets up the UI
	 */
	@Override
	protected void init()
	{
		imagePlay = getResources().getDrawable(R.drawable.btn_ico_play);
		imageStop = getResources().getDrawable(R.drawable.btn_ico_stop);
		playerParams = new BankPlayerParams(app());
		// The saved audio repeats until the user stops it.
		player.setLoop(true);
		progressCountdown = (ProgressBar) findViewById(R.id.ProgressCountdown);
		// A tap on the countdown runs the quota check for "restrictions"; its boolean result is
		// not used here.
		progressCountdown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ModelQuotas.instance().controlFeature(ActUnitAbs.this, "restrictions");
			}
		});
		textCountdown = (TextView) findViewById(R.id.TextCountdown);
		bPlay = (ImageButton) findViewById(R.id.ButtonPlay);
		bPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles playback; when stopped, doStartPlayer plays the cached file for the
				// current mode and does nothing if none is cached.
				if (player.isPlaying())
				{
					// stop the player
					player.stop();
				}
				else
				{
					doStartPlayer();
				}
			}
		});
		bSave = (ImageButton) findViewById(R.id.ButtonSave);
		bSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// canSave shows its own toast for an empty name, so nothing else is done when it
				// returns false.
				if (canSave())
				{
					saveBank();
				}
			}
		});
		layerSave = (LinearLayout) findViewById(R.id.LayerSave);
		layerSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
		bPlayType = (ImageButton) findViewById(R.id.ToggleMix);
		bPlayType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The playback type dialog opens only when the "recorder" quota check passes, with
				// the current mode preselected.
				if (ModelQuotas.instance().controlFeature(ActUnitAbs.this, "recorder"))
				{
					DialogList dialog = new DialogList(ActUnitAbs.this, getString(R.string.playback_type),
							getResources().getStringArray(R.array.playback_target), playerParams.getMode());
					int[] icons = { R.drawable.btn_ico_play_device, R.drawable.btn_ico_play_channel,
							R.drawable.btn_ico_play_loop };
					dialog.setIcons(icons);
					dialog.setListener(new DialogList.DialogListListener()
					{
						@Override
						public void onOptionSelected(final int number)
						{
							// Persists the chosen mode and applies it to playerParams; updateUI is
							// wrapped in startInit/stopInit as in onResume, and because the mode
							// is part of the cache key, the play button may become disabled.
							ModelSettings.instance().setPlaybackMode(number, ActUnitAbs.this);
							playerParams.setMode(number);
							bank().startInit();
							updateUI();
							bank().stopInit();
						}
					});
					dialog.show();
				}
			}
		});
	}

	/**
	 * Empty: overridden by subclasses
	 */
	@Override
	public void updatePlayer()
	{

	}

	/**
	 * Verify if save is allowed.
	 */
	protected boolean canSave()
	{
		// Three outcomes: an empty name shows a toast and returns false; a running save returns
		// false silently; otherwise app() decides whether a request may be made now.
		boolean result;
		if (bank().getName().length() == 0)
		{
			Util.showToast(this, R.string.bank_name_empty);
			result = false;
		}
		else
		{
			if (taskRequest != null && taskRequest.running())
			{
				result = false;
			}
			else
			{
				result = app().canMakeRequest();
			}
		}
		return result;
	}

	/**
	 * Hook for subclasses to add data to the save request.
	 */
	protected void prepareRequest(Request req) throws Exception
	{
	}

	/**
	 * Hook for subclasses, called before the save task runs.
	 */
	protected void prepareTask()
	{

	}

	/**
	 * Saves the bank.
	 */
	protected void saveBank()
	{
		// Stored in the field so canSave, showSaveButton and refreshCountdown can see that a save
		// is running.
		taskRequest = Task.getOrCreate(this, 5);
		// Subclass setup runs before the callable is handed to run.
		prepareTask();
		taskRequest.run(this, new Callable<Request>()
		{
			@Override
			public Request call() throws Exception
			{
				// Builds the save_bank request, lets the subclass add data, and runs it.
				Request req = new Request(ActUnitAbs.this, app());
				req.setParameters(getUnitParameters());
				prepareRequest(req);
				req.run();
				// The "bank-sync" header maps id pairs; the model is updated only when the server
				// sent at least one.
				Map<Long, Long> map = req.getContentHeaderAsMap("bank-sync");
				if (!map.isEmpty())
				{
					model().sincIds(map);
				}
				// The response body goes into the cache slot for this bank id and mode, where
				// isCached and doStartPlayer later find it.
				File file = fileCache.reserve(bank().id, playerParams.getMode());
				req.getContentAsFile(file);
				return req;
			}
		});
		// Hides the save button and countdown for the duration of the save, because
		// refreshCountdown sees showSave false.
		layerSave.setVisibility(View.VISIBLE);
		showSave = false;
		refreshCountdown();
		startProgress();
	}

	/**
	 * Processes the bank after saving.
	 */
	@Override
	public void onTaskFinished(Task<Request> task)
	{
		// Both outcomes hide the save overlay at the end; on failure, showSave is restored so the
		// user can retry.
		app().handleMessages(this);
		stopProgress();
		if (task.failed())
		{
			task.getError().printStackTrace();
			player.stop();
			showSave = true;
			refreshCountdown();
			postSave(false);
			Util.showError(this, task.getError());
		}
		else
		{
			// Marks the song as saved.
			bank().getSong().setClean();
			// With no pending saveListener, playback restarts from the newly cached file; a
			// listener is notified once and cleared, so the next save plays instead.
			if (saveListener == null)
			{
				if (player.isPlaying())
				{
					player.stop();
				}
				postSave(true);
				doStartPlayer();
			}
			else
			{
				saveListener.onBankSaved();
				saveListener = null;
			}
		}
		layerSave.setVisibility(View.GONE);
	}

	/**
	 * Called when the bank has been saved. Use parameter savedWithoutErrors to verify if the bank was without errors or not
	 */
	protected void postSave(boolean savedWithoutErrors)
	{
	}

	/**
	 * Subclasses must implement with the device name.
	 */
	protected abstract String getUnitName();

	/**
	 * Returns the unit parameters to save the bank.
	 */
	public HashMap<String, String> getUnitParameters() throws IllegalArgumentException, IllegalStateException, IOException,
			ExceptionLoops
	{
		// The request has service "save_bank" and a "parameters" value holding an XML document
		// whose root "banks" element contains the player parameters followed by the song.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("service", "save_bank");
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		// The second argument writes standalone="yes" into the XML declaration.
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "banks");
		playerParams.toXml(serializer, bank());
		bank().getSong().toXml(serializer, false);
		serializer.endTag("", "banks");
		serializer.endDocument();
		map.put("parameters", writer.toString());
		return map;
	}

	/**
	 * Hides the save button.
	 */
	protected void hideSaveButton()
	{
		// INVISIBLE keeps the button's space, so the layout does not shift.
		bSave.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the save button.
	 */
	private void showSaveButton()
	{
		// A running save keeps the button hidden even when the countdown has expired.
		if (taskRequest == null || !taskRequest.running())
		{
			bSave.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the coundtown UI.
	 */
	private void hideCountdown()
	{
		textCountdown.setVisibility(View.INVISIBLE);
		progressCountdown.setVisibility(View.INVISIBLE);
		// Resets the progress and text so a later showCountdown does not show stale values before
		// the first tick.
		progressCountdown.setProgress(0);
		textCountdown.setText("");
	}

	/**
	 * Shows the coundtown UI.
	 */
	private void showCountdown()
	{
		textCountdown.setVisibility(View.VISIBLE);
		progressCountdown.setVisibility(View.VISIBLE);
	}

	/**
	 * Refreshes the countdown.
	 */
	protected void refreshCountdown()
	{
		// verify if the save button should be shown
		if (!showSave)
		{
			// With showSave false, neither the save button nor the countdown is shown.
			hideSaveButton();
			hideCountdown();
		}
		else
		{
			// verify if the countdown should be shown
			long nextRequest = app().getNextRequestTime();
			// If the next allowed request lies in the future, a countdown replaces the save button
			// until then.
			if (nextRequest > SystemClock.elapsedRealtime())
			{
				long diff = nextRequest - SystemClock.elapsedRealtime();
				// Only one timer may update these views, so any previous timer is cancelled first.
				if (countDown != null)
				{
					countDown.cancel();
				}
				hideSaveButton();
				showCountdown();
				countDown = new CountDownTimer(diff, 1000)
				{
					@Override
					public void onTick(final long millisUntilFinished)
					{
						// Progress comes from app() rather than from millisUntilFinished.
						progressCountdown.setProgress(app().getNextRequestProgress());
						// Whole seconds, truncated: 12,500 ms left shows "12".
						textCountdown.setText(millisUntilFinished / 1000 + "");
					}

					@Override
					public void onFinish()
					{
						// Re-evaluates at the end: if the request time has passed, the save button
						// returns; if it moved later, a new countdown starts.
						refreshCountdown();
					}
				}.start();
			}
			else
			{
				showSaveButton();
				hideCountdown();
			}
		}
	}

	/**
	 * Stops/plays the player.
	 */
	public void togglePlay()
	{
		// Goes through the play button's click handler, so the same toggle logic applies.
		bPlay.performClick();
	}

	/**
	 * Opens the saved bank and try to playback it.
	 */
	@SuppressWarnings("static-access")
	private boolean doStartPlayer()
	{
		boolean result;
		try
		{
			// Returns null when nothing is cached for this bank and mode; that still yields true,
			// and only ExceptionLoops yields false.
			File file = fileCache.get(bank().id, playerParams.getMode());
			if (file != null)
			{
				doStartPlayer(file);
			}
			result = true;
		}
		catch (ExceptionLoops e)
		{
			// On a cache error, the progress indicator and play button are reset before the error
			// is shown.
			stopProgress();
			e.printStackTrace();
			onPlayerStop();
			Util.showError(this, e);
			result = false;
		}
		return result;
	}

	/**
	 * Tries to playback the saved bank. If fails, shows the error message.
	 */
	private void doStartPlayer(File file)
	{
		player.setSource(file);
		try
		{
			System.gc();
			player.play();
			// showPlayButton sets the play icon, so the stop icon must be set after it.
			showPlayButton();
			bPlay.setImageDrawable(imageStop);
		}
		catch (IllegalStateException e)
		{
			// A failed play resets the button; an IllegalStateException is only logged, while the
			// other two errors are also shown to the user.
			e.printStackTrace();
			onPlayerStop();
			updateUI();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			onPlayerStop();
			Util.showError(this, e);
			updateUI();
		}
		catch (ExceptionLoops e)
		{
			e.printStackTrace();
			onPlayerStop();
			Util.showError(this, e);
			updateUI();
		}
	}

	/**
	 * Embedded player finished playing.
	 */
	@Override
	public void onPlayerStop()
	{
		// After playback stops, the button stays enabled only if audio is cached for the current
		// mode.
		bPlay.setImageDrawable(imagePlay);
		boolean cached = isCached();
		if (cached)
		{
			showPlayButton();
		}
		else
		{
			hidePlayButton();
		}
	}

	/**
	 * Hides the playback button.
	 */
	private void hidePlayButton()
	{
		bPlay.setEnabled(false);
		// Alpha 30 of 255 dims the disabled button; showPlayButton restores 255.
		bPlay.setAlpha(30);
	}

	/**
	 * Shows the playback button.
	 */
	private void showPlayButton()
	{
		bPlay.setImageDrawable(imagePlay);
		bPlay.setEnabled(true);
		bPlay.setAlpha(255);
	}

	/**
	 * Loads the instruments preview.
	 */
	protected void loadInstrument(final ModelInstrument inst)
	{
		try
		{
			// On a cache hit the preview player is replaced; on a miss, downloadInstrument fetches
			// the file and calls this method again on success.
			File preview = app().getInstrumentCache().get(inst);
			if (preview != null)
			{
				if (previewPlayer != null)
				{
					previewPlayer.release();
				}
				previewPlayer = new SoundPlayer(preview, 0);
			}
			else
			{
				downloadInstrument(inst);
			}
		}
		catch (Exception e)
		{
			Util.showError(this, e);
		}
	}

	/**
	 * Downloads the instrument preview.
	 */
	protected void downloadInstrument(final ModelInstrument inst)
	{
		File reserved;
		try
		{
			// The cache file is reserved before downloading; if reserving fails, the error is
			// shown and no task starts.
			reserved = app().getInstrumentCache().reserve(inst);
		}
		catch (Exception e)
		{
			Util.showError(this, e);
			return;
		}
		final File file = reserved;
		Task.TaskListener<FileRequest> callback = new Task.TaskListener<FileRequest>()
		{
			@Override
			public void onTaskFinished(Task<FileRequest> task)
			{
				stopExtraProgress();
				if (task.failed())
				{
					// On failure the reserved file is deleted, so no partial download stays on
					// disk.
					if (file.exists())
					{
						file.delete();
					}
					Util.showError(ActUnitAbs.this, task.getError());
				}
				else
				{
					// The second call now finds the file in the cache; the countdown is refreshed
					// too.
					loadInstrument(inst);
					refreshCountdown();
				}
			}
		};
		startExtraProgress();
		// Local variable; the save task field is not touched, so canSave does not see this
		// download.
		Task<FileRequest> taskRequest = Task.getOrCreate(this, callback, 15);
		taskRequest.run(this, new Callable<FileRequest>()
		{
			@Override
			public FileRequest call() throws Exception
			{
				FileRequest req = new FileRequest(ActUnitAbs.this, inst.getUrl());
				req.run();
				req.getContentAsFile(file);
				return req;
			}
		});
	}

	/**
	 * Called when the user clicks on the export button.
	 */
	protected void export()
	{
		// Export requires a saved bank because the export request sends only the device type and
		// bank id.
		if (bank().isDirty())
		{
			Util.showToast(this, getResources().getString(R.string.device_save_first));
		}
		else
		{
			DialogList list = new DialogList(this, getResources().getString(R.string.export_type), getResources()
					.getStringArray(R.array.deviceExportTypes));
			list.setListener(new DialogList.DialogListListener()
			{
				@Override
				public void onOptionSelected(int which)
				{
					try
					{
						doExport(which);
					}
					catch (Exception e)
					{
						Util.showError(ActUnitAbs.this, e);
					}
				}
			});
			list.show();
		}
	}

	/**
	 * Unit export.
	 */
	protected void doExport(final int type) throws ExceptionLoopsInfo, IOException
	{
		String s;
		// Type 0 becomes an mp3 file; every other type becomes ogg.
		if (type == 0)
		{
			s = "mp3";
		}
		else
		{
			s = "ogg";
		}

		String filename = Util.quoteFilename(bank().getName());
		// The path has the form <app path>/saved/<quoted name> (<id>).<ext>; for example, bank id
		// 42 exported as type 0 ends in " (42).mp3".
		final File file = new File(Util.getPath(this) + "/" + "saved/" + filename + " (" + bank().getId() + ")." + s);
		// mkdirs also creates a directory at the file's own path; the exists/delete step removes
		// it, or a previous export, so createNewFile makes a fresh file.
		file.mkdirs();
		if (file.exists())
		{
			file.delete();
		}
		file.createNewFile();

		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(getResources().getString(R.string.processing));

		Task.TaskListener<Uri> callback = new Task.TaskListener<Uri>()
		{
			@Override
			public void onTaskFinished(Task<Uri> task)
			{
				if (task.failed())
				{
					Util.showError(ActUnitAbs.this, task.getError());
				}
				else
				{
					// The task result is the Uri returned by Util.addToMedia, passed on with the
					// file and type.
					postExport(file, task.getResult(), type);
				}
			}
		};
		Task<Uri> taskRequest = Task.getOrCreate(this, callback, 15);
		taskRequest.setProgressDialog(dialog, 0);
		taskRequest.run(this, new Callable<Uri>()
		{
			@Override
			public Uri call() throws Exception
			{
				Request req = new Request(ActUnitAbs.this, app());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", "play_bank");
				// Type 0 asks for mp3 rendering and type 1 for the Android ogg loop; other types
				// send neither flag.
				if (type == 0)
				{
					map.put("render_mp3", "1");
				}
				else if (type == 1)
				{
					map.put("ogg_loop_android", "1");
				}
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);

				// Sends only <bank device=... id=.../>, so the server uses the bank it already
				// holds.
				serializer.startTag("", "bank");
				serializer.attribute(null, "device", bank().getTypeName());
				serializer.attribute(null, "id", Long.toString(bank().getId()));
				serializer.endTag("", "bank");
				serializer.endDocument();
				map.put("parameters", writer.toString());
				req.setParameters(map);
				// The subclass hook applies to export requests as well.
				prepareRequest(req);
				req.run();
				req.getContentAsFile(file);
				// The bank length is truncated to whole seconds.
				return Util.addToMedia(ActUnitAbs.this, file, bank().getName(), ModelSettings.instance().getUsername(),
						(int) bank().getLengthSeconds(), type);
			}
		});
	}

	/**
	 * Called after the file export has finished.
	 */
	protected void postExport(File file, Uri uri, int type)
	{
		// Type 2 only reports the path; type 0 also offers listen or share; type 3 offers to set
		// the file as the default notification sound; any other type opens the ringtone dialog.
		if (type == 2)
		{
			Util.showLongToast(
					this,
					getResources().getString(R.string.saved_as) + "\n"
							+ file.getAbsolutePath());
		}
		else if (type == 0)
		{
			Util.showLongToast(
					this,
					getResources().getString(R.string.saved_as) + "\n"
							+ file.getAbsolutePath());
			chooseFileAction(file);
		}
		else if (type == 3)
		{
			new AlertDialog.Builder(this).setTitle(R.string.alert_title_success)
					.setMessage(R.string.set_default_notification)
					.setPositiveButton(R.string.alert_yes_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							RingtoneManager.setActualDefaultRingtoneUri(ActUnitAbs.this, RingtoneManager.TYPE_NOTIFICATION,
									uri);
						}
					}).setNegativeButton(R.string.alert_no_button, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					}).setCancelable(false).show();
		}
		else
		{
			// Created without a Looper, so it uses the calling thread's looper; the dialog's
			// chosen button id arrives in arg1.
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message response)
				{
					int actionId = response.arg1;
					switch (actionId)
					{
						case R.id.button_make_default:
						{
							RingtoneManager.setActualDefaultRingtoneUri(ActUnitAbs.this, RingtoneManager.TYPE_RINGTONE, uri);
							Toast.makeText(ActUnitAbs.this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
							break;
						}

						case R.id.button_do_nothing:
						{
							break;
						}
					}
				}
			};
			// The message targets the handler; AfterSaveActionDialog fills in arg1 and sends it.
			Message message = Message.obtain(handler);
			AfterSaveActionDialog dlog = new AfterSaveActionDialog(this, message);
			dlog.show();
		}
	}

	/**
	 * Dialog with two buttons; each click puts its own view id into the message, sends it to the
	 * handler and dismisses the dialog.
	 */
	public class AfterSaveActionDialog extends Dialog
	{
		private Message mResponse;

		public AfterSaveActionDialog(Context context, Message response)
		{
			super(context);
			setContentView(R.layout.export_ringtone_action);
			setTitle(R.string.alert_title_success);
			((Button) findViewById(R.id.button_make_default)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					closeAndSendResult(R.id.button_make_default);
				}
			});
			((Button) findViewById(R.id.button_do_nothing)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					closeAndSendResult(R.id.button_do_nothing);
				}
			});
			mResponse = response;
		}

		private void closeAndSendResult(int clickedButtonId)
		{
			// The clicked button id is how the handler tells the choices apart.
			mResponse.arg1 = clickedButtonId;
			mResponse.sendToTarget();
			dismiss();
		}
	}

	private void chooseFileAction(final File file)
	{
		final String[] actions = getResources().getStringArray(R.array.deviceExportAction);
		DialogList dialog = new DialogList(this, getString(R.string.export_action), actions);
		dialog.setListener(new DialogList.DialogListListener()
		{
			@Override
			public void onOptionSelected(final int number)
			{
				// Index 1 opens a viewer and index 2 a share chooser; any other index does
				// nothing.
				switch (number)
				{
					case 1:
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri dataListen = Uri.fromFile(file);
						intent.setDataAndType(dataListen, "audio/mp3");
						try
						{
							startActivity(Intent.createChooser(intent, actions[number]));
						}
						catch (ActivityNotFoundException e)
						{
							// Without a matching app, the error is only logged.
							e.printStackTrace();
						}
						break;
					}
					case 2:
					{
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("audio/mp3");
						i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						try
						{
							startActivity(Intent.createChooser(i, actions[number]));
						}
						catch (android.content.ActivityNotFoundException e)
						{
							e.printStackTrace();
						}
						break;
					}
				}
			}
		});
		dialog.show();
	}

	/**
	 * Returns if the bank is cached for the current playback mode.
	 */
	protected boolean isCached()
	{
		// An ExceptionLoops from the cache counts as not cached.
		boolean result = false;
		try
		{
			result = fileCache.exists(bank().id, playerParams.getMode());
		}
		catch (ExceptionLoops e)
		{
		}
		return result;
	}

	/**
	 * When the cache is cleared.
	 */
	@Override
	public void onCacheCleared()
	{
		// While audio is playing the button stays usable so it can stop playback; save is allowed
		// again since the cached file is gone.
		if (!player.isPlaying())
		{
			hidePlayButton();
		}
		showSave = true;
		refreshCountdown();
	}

	/**
	 * Updates the UI.
	 */
	@Override
	protected void updateUI()
	{
		// The play button is enabled when audio is cached and disabled when it is not and nothing
		// is playing; if not cached but playing, it is left as it is.
		super.updateUI();
		editName.setText(bank().getName());
		boolean cached = isCached();
		if (cached)
		{
			showPlayButton();
		}
		else if (player == null || !player.isPlaying())
		{
			hidePlayButton();
		}
		// Save is hidden only when cached audio exists and the bank has no unsaved changes; a
		// cached bank with pending edits shows save again.
		if (cached && !bank().isDirtyDepth())
		{
			showSave = false;
		}
		else
		{
			showSave = true;
		}
		refreshCountdown();
		// Any mode other than 0 to 2 leaves the icon unchanged.
		switch (playerParams.getMode())
		{
			case 0:
			{
				bPlayType.setImageResource(R.drawable.btn_ico_play_device);
				break;
			}

			case 1:
			{
				bPlayType.setImageResource(R.drawable.btn_ico_play_channel);
				break;
			}

			case 2:
			{
				bPlayType.setImageResource(R.drawable.btn_ico_play_loop);
				break;
			}
		}
	}

	/**
	 * Disposes the player.
	 */
	@SuppressWarnings("static-access")
	@Override
	protected void onDestroy()
	{
		// Exceptions are swallowed so super.onDestroy always runs.
		try
		{
			if (player != null)
			{
				player.stop();
			}
			if (previewPlayer != null)
			{
				previewPlayer.release();
			}
			// A running countdown would keep updating this screen's views after it is gone.
			if (countDown != null)
			{
				countDown.cancel();
			}
			Task.cancelAll(this);
		}
		catch (Exception ignored)
		{
		}
		super.onDestroy();
	}

	/**
	 * Stops the player when activity loses focus.
	 */
	@SuppressWarnings("static-access")
	@Override
	protected void onPause()
	{
		if (player != null)
		{
			player.stop();
		}
		// Pending tasks are cancelled when the screen is left.
		Task.cancelAll(this);
		// A cancelled save never reports back, so its overlay and busy image go now.
		layerSave.setVisibility(View.GONE);
		stopProgress();
		super.onPause();
		// The cache listener is removed here and added again in onResume.
		fileCache.unregisterListener();
	}

	/**
	 * Updates the UI and current image.
	 */
	@SuppressWarnings("static-access")
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads the bank, then updates the UI inside startInit/stopInit before listening for
		// cache changes.
		bank().refresh();
		bank().startInit();
		updateUI();
		bank().stopInit();
		fileCache.registerListener(this);
		Util.registerThreadName(this);
	}

	/**
	 * Returns the current bank object.
	 */
	@Override
	abstract protected ModelBank bank();

	/**
	 * Handles the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
			case R.id.itemDebug:
			{
				// Debug item dumps the bank's debug data.
				bank().dumpDebug();
				result = true;
				break;
			}

			case R.id.itemExport:
			{
				// Export opens only when the "export" quota check passes; the item counts as
				// handled either way.
				if (ModelQuotas.instance().controlFeature(this, "export"))
				{
					export();
				}
				result = true;
				break;
			}

			case R.id.itemHelp:
			{
				// The help page is opened with the unit name as its id parameter.
				startActivity(Util.openUrl(this, ModelSettings.instance().getHelpUrl() + "?id=" + getUnitName()));
				result = true;
				break;
			}

			case R.id.itemForum:
			{
				startActivity(Util.openUrl(this, ModelSettings.instance().getForumUrl()));
				result = true;
				break;
			}

			case R.id.itemSettings:
			{
				startActivity(new Intent(this, ActPreferences.class));
				result = true;
				break;
			}

			default:
			{
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}
}
