package net.pellaro.android.Views;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankSong;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.FileCache;
import net.pellaro.android.Utils.Util;

/**
 * Base of the editor screens (song, loop and devices). It creates the player and the cache,
 * lets the subclass build its layout in init(), then wires the views every editor shares: the
 * name field, the properties panel, the bpm of the song, the progress images and the tutorial.
 */
public abstract class ActUnitBase extends Activity implements BankPlayer.OnPlayerStopListener {

	public static final int BPM_MIN = 60;
	public static final int BPM_MAX = 200;

	protected BankPlayer player;
	protected FileCache fileCache;
	protected EditText editName;
	protected ViewPanel panel;
	protected HelpOverlay help;
	protected OnBankSaved saveListener;
	/** Set by init() when the layout carries the song's bpm. */
	protected boolean songBasics = false;

	protected SeekBar seekBpm;
	protected TextView textBpm;
	protected View imageProgress;
	protected View imageProgressExtra;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setNoTitle(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try {
			fileCache = app().getFileCache();
		} catch (ExceptionLoops e) {
			Util.showError(this, e);
		}
		player = new BankPlayer();
		player.setOnPlayerStopListener(this);

		init();
		// init takes the restart path when there is nothing to edit.
		if (isFinishing() || bank() == null) {
			// onDestroy still stops the player, and there is no bank to move on in
			player.setOnPlayerStopListener(null);
			return;
		}

		editName = (EditText) findViewById(R.id.EditName);
		editName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				bank().setName(s.toString());
			}
		});
		panel = (ViewPanel) findViewById(R.id.Panel);
		imageProgress = findViewById(R.id.ImageProgress);
		imageProgressExtra = findViewById(R.id.ImageProgressExtra);

		if (songBasics) {
			textBpm = (TextView) findViewById(R.id.TextBpm);
			seekBpm = (SeekBar) findViewById(R.id.SeekBpm);
			seekBpm.setMax(BPM_MAX - BPM_MIN);
			seekBpm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						textBpm.setText((progress + BPM_MIN) + " bpm");
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
					changeBpm(seekBar);
				}
			});
		}

		if (model() != null && model().isTutorial()) {
			help = new HelpOverlay(this, bank());
		}
		Util.changeFont((ViewGroup) getWindow().getDecorView());
	}

	protected App app() {
		return (App) getApplication();
	}

	protected ModelBankSong model() {
		return app().getCurrentSong();
	}

	protected abstract ModelBank bank();

	/**
	 * Sets the content view and the screen's own views.
	 */
	protected abstract void init();

	/**
	 * Shows the model in the shared views.
	 */
	protected void updateUI() {
		if (songBasics) {
			seekBpm.setProgress(model().getBpm() - BPM_MIN);
			textBpm.setText(model().getBpm() + " bpm");
		}
	}

	/**
	 * Called after every edit of the model; empty unless a screen needs it.
	 */
	protected void updatePlayer() {
	}

	/**
	 * A render of this screen's bank was removed from the cache.
	 */
	public abstract void onCacheCleared();

	protected void changeBpm(SeekBar seekBar) {
		int bpm = seekBar.getProgress() + BPM_MIN;
		model().setBpm(bpm);
		textBpm.setText(bpm + " bpm");
	}

	protected void startProgress() {
		if (imageProgress != null) {
			imageProgress.setVisibility(View.VISIBLE);
		}
	}

	protected void stopProgress() {
		if (imageProgress != null) {
			imageProgress.setVisibility(View.GONE);
		}
	}

	protected void startExtraProgress() {
		if (imageProgressExtra != null) {
			imageProgressExtra.setVisibility(View.VISIBLE);
		}
	}

	protected void stopExtraProgress() {
		if (imageProgressExtra != null) {
			imageProgressExtra.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (help != null) {
			help.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// An open properties panel is closed by the back key first.
		if (keyCode == KeyEvent.KEYCODE_BACK && panel != null && panel.isOpen()) {
			panel.setOpen(false, true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
