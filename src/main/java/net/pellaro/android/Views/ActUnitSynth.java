/*
 * Screen that edits a synth bank one compas at a time. init looks up the layout's widgets and
 * wires them to this class or to inline listeners. updateUI then copies the bank's values into
 * those widgets. Every user edit writes into the bank and then calls updatePlayer. updateCompas
 * keeps the flipper, bend views, zoom view and navigation arrows in line with the shared
 * currentCompas and viewMode fields. Player progress moves currentCompas along during playback.
 */
package net.pellaro.android.Views;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankSynth;
import net.pellaro.android.Models.ModelBankSynthNote;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.Util;

/**
 * A single instance listens to several seek bars, spinners, radio groups and bend views, so each
 * callback tells its sources apart by view id.
 */
public class ActUnitSynth extends ActUnitAbs implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, ViewBend.ViewBendListener, RadioGroup.OnCheckedChangeListener, BankPlayer.OnPlayerProgressListener {

	/**
	 * Read from the app's current bank in init, which restarts the app and stops early when it is
	 * null; every listener below reads and writes this object.
	 */
	protected ModelBankSynth bank;

	// UI Views & related
	
	protected SparseIntArray mapDurations;
	/**
	 * Maps octave radio ids to octaves 0 to 2, as mapDurations maps duration radio ids to 1, 2 or
	 * 4 compases; updateUI looks them up in reverse with indexOfValue, so the bank's value must be
	 * one of these.
	 */
	protected SparseIntArray mapOctave;

	private ImageButton bScale;
	private ImageButton bZoom;
	/**
	 * The four view mode buttons in a fixed order; bView's click disables whichever one matches
	 * viewMode so the current mode cannot be picked again.
	 */
	private ImageButton[] viewButtons;

	private ViewGridSynth viewGrid;
	private ViewGridSynthScroll scrollGrid;
	private ViewBend bendLfo;
	private ViewBend bendVcfCutoff;
	private ViewBend bendVcfRes;
	private ViewZoomSynth viewZoom;

	/**
	 * Child 0 shows the event grid, 1 the LFO bend, 2 the VCF cutoff bend and 3 the VCF resonance
	 * bend, as chosen in updateCompas.
	 */
	private ViewAnimator viewFlipper;
	private LinearLayout linearDuration;
	private LinearLayout linearLfoParameters;
	private LinearLayout linearViewMode;
	private LinearLayout linearVcfParameters;

	private TextView textCompas;
	
	private Button bInstrument;
	private ImageButton bQuickNotes;
	public ImageView bPrev;
	public ImageView bNext;
	public ImageView bNotePlus;
	public ImageView bNoteMinus;
	private ImageButton bView;
	private ImageButton bViewLfo;
	private ImageButton bViewVcfCutoff;
	private ImageButton bViewVcfRes;
	private ImageButton bViewEvents;
	private ImageButton bToolbar;
	
	private RadioGroup radioGroupOctave;
	private RadioGroup radioGroupDuration;
	private SeekBar seekPortamentoTime;
	private SeekBar seekDuration;
	private SeekBar seekCycles;
	private CheckBox checkPortamento;
	private Spinner spinnerVcfTypes;
	private Spinner spinnerWaveforms;

	// States	
	private int currentCompas = 0;
	/**
	 * Note last chosen in the grid; the quick notes button is shown only while this is non-null.
	 */
	private ModelBankSynthNote currentNote = null;
	private int lastCompas = 0;
	/**
	 * Starts at -1, which never equals a view id, so the first updateCompas call always rebuilds
	 * the views even though compas 0 matches lastCompas.
	 */
	private int lastViewMode = -1;
	
	/**
	 * Holds the id of the chosen view mode button, not an index, so the switches in updateCompas
	 * and onPlayerProgressChange compare it against R.id values.
	 */
	private int viewMode;

	/**
	 * These three values pick the slide-in animation that updateCompas plays.
	 */
	private static final int FROM_DOWN = 0;
	private static final int FROM_LEFT = 1;
	private static final int FROM_RIGHT = 2;
	/**
	 * -1 means not yet read; getBaseNote fills it from the current loop on first use.
	 */
	int baseNote = -1;
	boolean toolbarEdit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Skipped when bank is null, so no instrument is loaded in that case.
		if (this.bank != null)
			this.loadInstrument(this.bank.getInstrument());
	}
	
	@Override
	protected void init() {
		this.bank = (ModelBankSynth) this.app().getCurrentBank();
		// Without a current bank the app is restarted and nothing below runs, so no view fields
		// are assigned and no listeners are wired.
		if (this.bank == null){
			Util.restartApp(this);
			return;
		}
		this.bank.startInit();
		this.setContentView(R.layout.synth);

		super.init();

		this.radioGroupDuration = (RadioGroup) this.findViewById(R.id.RadioGroupDuration);
		this.radioGroupDuration.setOnCheckedChangeListener(this);
		// Duration choices are 1, 2 or 4 compases.
		this.mapDurations = new SparseIntArray(3);
		this.mapDurations.put(R.id.RadioDuration1, 1);
		this.mapDurations.put(R.id.RadioDuration2, 2);
		this.mapDurations.put(R.id.RadioDuration4, 4);
		
		this.radioGroupOctave = (RadioGroup) this.findViewById(R.id.RadioGroupOctave);
		this.radioGroupOctave.setOnCheckedChangeListener(this);
		this.mapOctave = new SparseIntArray(3);
		this.mapOctave.put(R.id.RadioOctave0, 0);
		this.mapOctave.put(R.id.RadioOctave1, 1);
		this.mapOctave.put(R.id.RadioOctave2, 2);

		this.bInstrument = (Button) findViewById(R.id.ButtonInstrument);
		this.bInstrument.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the dialog is dismissed, the button label and the loaded instrument are
				// refreshed from the bank, whether or not the selection changed.
				final DialogInstrument dialog = new DialogInstrument(ActUnitSynth.this, bank, R.string.synth_instruments, R.drawable.ico_synth_sm);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						ActUnitSynth.this.bInstrument.setText(bank.getInstrument().getName());
						ActUnitSynth.this.loadInstrument(bank.getInstrument());						
					}
				});
				dialog.show();
			}
		});

		this.checkPortamento = (CheckBox) this.findViewById(R.id.CheckPortamento);
		this.checkPortamento.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking also disables the time slider, so the portamento time can only be
				// edited while portamento is on.
				bank.setPortamento(isChecked);
				seekPortamentoTime.setEnabled(isChecked);
				updatePlayer();
			}
		});
		this.seekPortamentoTime = (SeekBar) this.findViewById(R.id.SeekPortamentoTime);
		this.seekPortamentoTime.setOnSeekBarChangeListener(this);
		
		this.viewFlipper = (ViewAnimator) this.findViewById(R.id.ViewFlipper);
		this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_top));

		this.viewGrid = (ViewGridSynth) this.findViewById(R.id.ViewGrid);
		this.viewGrid.setController(this);
        
		this.bendLfo = (ViewBend) this.findViewById(R.id.BendLfo);
		this.bendLfo.setListener(this);
		this.linearLfoParameters = (LinearLayout) this.findViewById(R.id.LinearLfoParameters);
		this.spinnerWaveforms = (Spinner) this.findViewById(R.id.SpinnerWaveforms);
		this.spinnerWaveforms.setOnItemSelectedListener(this);
		this.spinnerWaveforms.setAdapter(new ModulationAdapter(this, false, false));
		this.seekCycles = (SeekBar) this.findViewById(R.id.SeekCycles);
		this.seekCycles.setOnSeekBarChangeListener(this);
        
		this.linearVcfParameters = (LinearLayout) this.findViewById(R.id.LinearVcfParameters);
		this.spinnerVcfTypes = (Spinner) this.findViewById(R.id.SpinnerVcfType);
		this.spinnerVcfTypes.setOnItemSelectedListener(this);
		
		// Labels drawn along the Y axis of the cutoff bend; the flat 0.5 lines set below are
		// placeholders until updateCompas loads the bank's points for the current compas.
		String[] pointNames = {"15 kHz", "3.5 kHz", "900 Hz", "200 Hz", "50 Hz"};
		this.bendVcfCutoff = (ViewBend) this.findViewById(R.id.BendVcfCutoff);
		this.bendVcfCutoff.setPointsYNames(pointNames);
		this.bendVcfCutoff.setListener(this);
		ArrayList<PointF> pointsVcfCutoff = new ArrayList<PointF>();
		pointsVcfCutoff.add(new PointF(0, 0.5f));
		pointsVcfCutoff.add(new PointF(1.0f, 0.5f));
		this.bendVcfCutoff.setPoints(pointsVcfCutoff);
		
		this.bendVcfRes = (ViewBend) this.findViewById(R.id.BendVcfRes);
		this.bendVcfRes.setListener(this);
		ArrayList<PointF> pointsVcfRes = new ArrayList<PointF>();
		pointsVcfRes.add(new PointF(0, 0.5f));
		pointsVcfRes.add(new PointF(1.0f, 0.5f));
		this.bendVcfRes.setPoints(pointsVcfRes);
				
		this.textCompas = (TextView) this.findViewById(R.id.TextTime);
		this.bPrev = (ImageView) this.findViewById(R.id.ButtonPrev);
		this.bPrev.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// Stops at compas 0; moving back slides the new content in with FROM_RIGHT.
				if (ActUnitSynth.this.currentCompas > 0){
					ActUnitSynth.this.currentCompas--;
					ActUnitSynth.this.updateCompas(FROM_RIGHT);
				}
			}
		});
		
		this.bNext = (ImageView) this.findViewById(R.id.ButtonNext);
		this.bNext.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// Stops at the last compas, bank.getDuration() - 1.
				if (ActUnitSynth.this.currentCompas + 1 < bank.getDuration()){
					ActUnitSynth.this.currentCompas++;
					ActUnitSynth.this.updateCompas(FROM_LEFT);
				}
			}
		});

		this.linearDuration = (LinearLayout) this.findViewById(R.id.LinearDuration);
		this.linearViewMode = (LinearLayout) this.findViewById(R.id.LinearViewMode);
		View.OnClickListener viewOnClick = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ImageButton b = (ImageButton) v;
				// Changing viewMode makes it differ from lastViewMode, so updateCompas rebuilds
				// the views even when the compas is unchanged.
				viewMode = v.getId();
				updateCompas(FROM_DOWN);
				bView.setImageDrawable(b.getDrawable());
				linearViewMode.setVisibility(View.GONE);
			}
		};
		
		this.bViewEvents = (ImageButton) this.findViewById(R.id.ButtonViewEvents);
		this.bViewEvents.setOnClickListener(viewOnClick);
		this.bViewLfo = (ImageButton) this.findViewById(R.id.ButtonViewLfo);
		this.bViewLfo.setOnClickListener(viewOnClick);
		this.bViewVcfCutoff = (ImageButton) this.findViewById(R.id.ButtonViewVcfCutoff);
		this.bViewVcfCutoff.setOnClickListener(viewOnClick);
		this.bViewVcfRes = (ImageButton) this.findViewById(R.id.ButtonViewVcfRes);
		this.bViewVcfRes.setOnClickListener(viewOnClick);
		
		this.viewButtons = new ImageButton[4];
		this.viewButtons[0] = this.bViewEvents;
		this.viewButtons[1] = this.bViewLfo;
		this.viewButtons[2] = this.bViewVcfCutoff;
		this.viewButtons[3] = this.bViewVcfRes;
		
		this.bView = (ImageButton) this.findViewById(R.id.ButtonView);
		this.bView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Toggles the view mode panel, enabling every mode button except the one already
				// active before the panel slides in.
				if (linearViewMode.getVisibility() != View.VISIBLE){
					for (int i = 0; i < viewButtons.length; i++) {
						if (viewMode == viewButtons[i].getId()){
							viewButtons[i].setEnabled(false);
						} else {
							viewButtons[i].setEnabled(true);
						}
					}
					Animation anim = AnimationUtils.loadAnimation(ActUnitSynth.this, R.anim.slide_in_top);
					linearViewMode.startAnimation(anim);
					linearViewMode.setVisibility(View.VISIBLE);
				} else {
					linearViewMode.setVisibility(View.GONE);
				}
			}
		});
		
		this.viewZoom = (ViewZoomSynth) this.findViewById(R.id.ZoomView);
		this.viewZoom.setController(this);
		this.scrollGrid = (ViewGridSynthScroll) this.findViewById(R.id.ScrollGrid);
		

		this.seekDuration = (SeekBar) this.findViewById(R.id.SeekDuration);
		this.seekDuration.setOnSeekBarChangeListener(this);
		this.bNoteMinus = (ImageView) this.findViewById(R.id.ButtonMinus);
		this.bNoteMinus.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				int duration = bank.getNoteDuration();
				// Note length stays within 1 to 16; the seek bar holds length minus one, and
				// setProgress fires onProgressChanged, which writes the bank again and calls
				// updatePlayer.
				if (duration > 1){
					bank.setNoteDuration(duration - 1);
					seekDuration.setProgress(transformProgress(seekDuration, bank.getNoteDuration()));
				}
			}
		});
		this.bNotePlus = (ImageView) this.findViewById(R.id.ButtonPlus);
		this.bNotePlus.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				int duration = bank.getNoteDuration();
				if (duration < 16){
					bank.setNoteDuration(duration + 1);
					seekDuration.setProgress(transformProgress(seekDuration, bank.getNoteDuration()));
				}
			}
		});
		
		this.player.setOnPlayerProgressListener(this);
		
		this.bZoom = (ImageButton) this.findViewById(R.id.ButtonZoom);
		this.bZoom.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (ActUnitSynth.this.viewZoom.getVisibility() == View.GONE){
					ActUnitSynth.this.bZoom.setImageResource(R.drawable.btn_ico_zoom_in);
					// Converts the scroll offset into a quarter of the grid, from 0 to 3; for
					// example scrollY 300 on a grid 800 tall gives 4 * 300 / 800 = 1.
					int quadY = 4 * scrollGrid.getScrollY() / viewGrid.getGridHeight();
					ActUnitSynth.this.viewZoom.setQuad(bank.getDuration(), currentCompas, quadY);
					ActUnitSynth.this.viewZoom.setVisibility(View.VISIBLE);
				} else {
					ActUnitSynth.this.bZoom.setImageResource(R.drawable.btn_ico_zoom_out);
					ActUnitSynth.this.viewZoom.setVisibility(View.GONE);
				}
			}
		});
		
		this.bQuickNotes = (ImageButton) this.findViewById(R.id.ButtonQuickNotes);
		this.bQuickNotes.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Applies quick notes to the current compas of the selected note and redraws the
				// grid.
				if (ActUnitSynth.this.currentNote != null){
					ActUnitSynth.this.currentNote.quickNote(currentCompas);
					viewGrid.invalidate();					
				}
			}
		});		
		
		this.bScale = (ImageButton) this.findViewById(R.id.ButtonScale);
		this.bScale.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DialogList list = new DialogList(ActUnitSynth.this, getString(R.string.scales), App.getScaleNames(), bank.getScale());
				list.setListener(new DialogList.DialogListListener() {					
					@Override
					public void onOptionSelected(int item) {
						// The new scale changes the grid's note rows, so the notes are reset and a
						// relayout is requested before the player is refreshed.
						bank.setScale(item);
						viewGrid.setNotes(bank.getScaledNotes(), bank.getOctave());
						viewGrid.requestLayout();
						updatePlayer();
					}
				});
				list.show();
			}
		});
		this.bToolbar = (ImageButton) this.findViewById(R.id.ButtonToolbar);
		this.bToolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edit mode locks grid scrolling; the button is hidden just below, so this path
				// needs it to be made visible elsewhere.
				toolbarEdit = !toolbarEdit;
				if (toolbarEdit){
					scrollGrid.allowScroll(false);
				} else	{
					scrollGrid.allowScroll(true);
				}
				bToolbar.setImageResource(toolbarEdit ? R.drawable.btn_ico_play_loop : R.drawable.btn_ico_play_channel);
			}
		});
		this.bToolbar.setVisibility(View.GONE);
		
		SharedPreferences settings = this.getSharedPreferences("app", 0);
		// Shows the edit length notice only once, since the flag in the "app" preferences is then
		// set, and never while a tutorial song is open.
		if (app().getCurrentSong() != null && !app().getCurrentSong().isTutorial() && !settings.getBoolean("newSynthEditNotice", false)){
			Util.showLongToast(this, R.string.synth_new_edit_length);
			SharedPreferences.Editor editor = getSharedPreferences("app", 0).edit();
			editor.putBoolean("newSynthEditNotice", true);
			editor.commit();
		}
	}
	
	@Override
	protected String getUnitName() {
		return "synth";
	}

	@Override
	protected ModelBank bank() {
		return this.bank;
	}
	
	@Override
	protected void updateUI() {
		super.updateUI();
		
		RadioButton radioDuration = (RadioButton) findViewById(mapDurations.keyAt(mapDurations.indexOfValue(bank.getDuration())));
		radioDuration.setChecked(true);
		RadioButton radioOctave = (RadioButton) findViewById(mapOctave.keyAt(mapOctave.indexOfValue(bank.getOctave())));
		radioOctave.setChecked(true);
		
		this.seekDuration.setProgress(transformProgress(this.seekDuration, this.bank.getNoteDuration()));
		
		// Sets the box to the opposite of the bank's value so that performClick toggles it back
		// and fires the listener; for example bank true gives false, then the click gives true,
		// which enables the time slider.
		this.checkPortamento.setChecked(!this.bank.getPortamento());
		this.seekPortamentoTime.setProgress(transformProgress(this.seekPortamentoTime, this.bank.getPortamentoTime()));
		this.checkPortamento.performClick();
		
		this.spinnerVcfTypes.setSelection(this.bank.getVcfType());
		this.spinnerWaveforms.setSelection(this.bank.getLFoWaveform());
		this.seekCycles.setProgress(transformProgress(this.seekCycles, this.bank.getLfoCycles()));
				
		this.viewGrid.setNotes(this.bank.getScaledNotes(), this.bank.getOctave());
		// Clicking the events button selects the grid view mode and runs updateCompas through the
		// shared click listener.
		this.bViewEvents.performClick();
		// Scrolls the grid to a third of its height.
		this.scrollGrid.smoothScrollTo(0, this.viewGrid.getGridHeight() / 3);
		
		this.viewZoom.setSynth(this.bank);
		
		this.bInstrument.setText(this.bank.getInstrument().getName());
		
		this.bToolbar.setImageResource(this.toolbarEdit ? R.drawable.btn_ico_play_loop : R.drawable.btn_ico_play_channel);
	}
	
	/**
	 * Rebuilds views only when the compas or view mode has changed since the last call; the zoom
	 * quad and the navigation arrows are refreshed on every call.
	 */
	protected void updateCompas(int from) {
		
		if (this.lastCompas != this.currentCompas || this.viewMode != this.lastViewMode){
			
			this.textCompas.setText(Integer.toString(this.currentCompas + 1));
			Animation anim = null;
			switch (from) {
			case FROM_DOWN:
				anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
				break;
			case FROM_LEFT:
				anim = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_left);
				break;
			case FROM_RIGHT:
				anim = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_right);
				break;
			}
			int child = 0;
			switch (this.viewMode) {
			case R.id.ButtonViewLfo:
				// The bend slides only when it showed another compas, so switching modes within
				// one compas does not animate.
				if (this.currentCompas != this.bendLfo.getCompas()){
					this.bendLfo.startAnimation(anim);
					this.bendLfo.setCompas(this.currentCompas);
				}
				this.linearLfoParameters.setVisibility(View.VISIBLE);
				child = 1;
				break;
			case R.id.ButtonViewVcfCutoff:
				if (this.currentCompas != this.bendVcfCutoff.getCompas()){
					this.bendVcfCutoff.startAnimation(anim);
					this.bendVcfCutoff.setCompas(this.currentCompas);
				}
				this.linearVcfParameters.setVisibility(View.VISIBLE);
				child = 2;
				break;
			case R.id.ButtonViewVcfRes:
				if (this.currentCompas != this.bendVcfRes.getCompas()){
					this.bendVcfRes.startAnimation(anim);
					this.bendVcfRes.setCompas(this.currentCompas);
				}
				this.linearVcfParameters.setVisibility(View.VISIBLE);
				child = 3;
				break;
			case R.id.ButtonViewEvents:
				if (this.currentCompas != this.viewGrid.getCompas()){
					this.scrollGrid.startAnimation(anim);
					this.viewGrid.setCompas(this.currentCompas);
				}
				this.bInstrument.setVisibility(View.VISIBLE);
				if (this.currentNote != null){
					this.bQuickNotes.setVisibility(View.VISIBLE);
				} else {
					this.bQuickNotes.setVisibility(View.INVISIBLE);
				}
				this.bScale.setVisibility(View.VISIBLE);
				child = 0;
				break;
			}
			// Hides the controls that belong to modes other than the one just chosen; child 2 and
			// child 3 share the VCF panel.
			if (child != 0){
				this.bInstrument.setVisibility(View.GONE);
				this.bQuickNotes.setVisibility(View.GONE);
				this.bScale.setVisibility(View.GONE);
			}
			if (child != 1){
				this.linearLfoParameters.setVisibility(View.GONE);
			}
			if (child != 2 && child != 3){
				this.linearVcfParameters.setVisibility(View.GONE);
			}
			if (child != this.viewFlipper.getDisplayedChild()){
				this.viewFlipper.setDisplayedChild(child);
			}

			// All three bends reload their points for the current compas, not only the visible
			// one, so a later mode switch shows current data.
			this.bendLfo.setPoints(this.bank.getPointsLfo(this.currentCompas));
			this.bendVcfCutoff.setPoints(this.bank.getPointsVcfCutoff(this.currentCompas));
			this.bendVcfRes.setPoints(this.bank.getPointsVcfRes(this.currentCompas));
		}
		// Recorded after the check so that repeat calls with the same compas and mode skip the
		// rebuild.
		this.lastCompas = this.currentCompas;
		this.lastViewMode = this.viewMode;

		int quadY = 4 * this.scrollGrid.getScrollY() / this.viewGrid.getGridHeight();
		this.viewZoom.setQuad(this.bank.getDuration(), this.currentCompas, quadY);
		this.viewZoom.invalidate();
			
		if (this.currentCompas > 0){
			this.bPrev.setEnabled(true);
			this.bPrev.setImageResource(R.drawable.btn_prev_on);
		} else {
			this.bPrev.setEnabled(false);
			this.bPrev.setImageResource(R.drawable.btn_prev_off);
		}
		
		// The next arrow is enabled only while a further compas exists within the bank duration.
		if (this.currentCompas + 1 < this.bank.getDuration()){
			this.bNext.setEnabled(true);
			this.bNext.setImageResource(R.drawable.btn_next_on);
		} else {
			this.bNext.setEnabled(false);
			this.bNext.setImageResource(R.drawable.btn_next_off);
		}

	}
	
	@Override
	protected boolean canSave() {
		// A bank with nothing in it cannot be saved, whatever the base class allows.
		return super.canSave() && ! this.bank.isEmpty();
	}
	
	public void playPreview(int sound){
		// Previews are skipped while the main player runs or when there is no preview player.
		if (!this.player.isPlaying() && this.previewPlayer != null){
			this.previewPlayer.play(sound * 1000, 400);
		}
	}
	
	public int getBaseNote(){
		// Cached after the first read, so a later change to the loop's base note is not seen here.
		if (this.baseNote == -1){
			baseNote = this.app().getCurrentLoop().getBaseNote();
		}		
		return baseNote;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null check covers the case where init returned early and viewGrid was never assigned.
		if (this.viewGrid != null){
			this.viewGrid.onDestroy();
			this.viewGrid = null;
		}
	}
	
	/**
	 * Unlike the toolbar quick notes button, this path refreshes the player afterwards.
	 */
	public void onQuickNotes(ModelBankSynthNote note){
		note.quickNote(this.currentCompas);
		this.updatePlayer();
	}
	
	public void onSelectNote(ModelBankSynthNote note) {
		this.currentNote = note;
		// A newly selected note is previewed only when playback is stopped.
		if (this.currentNote != null){
			if (!this.player.isPlaying()){
				this.playPreview(note.getNoteNumberAbsolute(this.getBaseNote()));
			}
			this.bQuickNotes.setVisibility(View.VISIBLE);
		} else {
			this.bQuickNotes.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Called with the quad picked in the zoom view; performClick on the zoom button hides the zoom
	 * while it is visible. For example quadY 2 on a grid 800 tall scrolls to 200 * 2 = 400.
	 */
	public void OnQuadChange(int quadX, int quadY) {
		this.currentCompas = quadX;
		this.bZoom.performClick();
		updateCompas(FROM_DOWN);
		int quadHeight = this.viewGrid.getGridHeight() / 4;
		int y = quadHeight * quadY;
		this.scrollGrid.smoothScrollTo(0, y);
	}

	@Override
	public int getProgressPoints() {
		// Mode 0 counts the bank's own compases, and any other mode counts the current loop's;
		// each compas gives 16 points, so 4 compases give 64.
		int duration;
		if (this.playerParams.getMode() == 0){
			duration = this.bank.getDuration();
		} else {
			duration = this.app().getCurrentLoop().getDuration();
		}
		return (duration * 16) ;
	}

	@Override
	public void onPlayerProgressChange(float progress) {
		// Clamped below 1 so the floor below never reaches bank.getDuration() and the compas stays
		// in range.
		if (progress >= 1.0f){
			progress = 0.999f;
		}
		int ratio = 1;
		if (this.playerParams.getMode() != 0){
			// Integer ratio of loop length to bank length, so the bank's progress wraps as the
			// loop plays; with a loop of 4, a bank of 2 and progress 0.6, ratio 2 gives 0.2,
			// compas 0 and relative (0.2 - 0) * 2 = 0.4.
			ratio = this.app().getCurrentLoop().getDuration() / this.bank.getDuration();
		}
		progress = ( ratio * progress ) % 1.0f;
		this.viewZoom.onPlayerProgressChange(progress);
		this.currentCompas = (int) Math.floor(this.bank.getDuration() * progress);
		this.updateCompas(FROM_LEFT);
		// Position inside the current compas, from 0 up to 1.
		float relative = (progress - (float)this.currentCompas / (float)this.bank.getDuration()) * (float)this.bank.getDuration();
		
		switch (this.viewMode) {
		case R.id.ButtonViewEvents:
			this.viewGrid.onPlayerProgressChange(relative);
			break;
		case R.id.ButtonViewLfo:
			this.bendLfo.onPlayerProgressChange(relative);
			break;
		case R.id.ButtonViewVcfCutoff:
			this.bendVcfCutoff.onPlayerProgressChange(relative);
			break;
		case R.id.ButtonViewVcfRes:
			this.bendVcfRes.onPlayerProgressChange(relative);
			break;
		}

		// At the start of a compas every view receives the position, so the hidden views reset as
		// well and not only the visible one.
		if (relative <= 0.0001){
			this.viewGrid.onPlayerProgressChange(relative);
			this.bendLfo.onPlayerProgressChange(relative);
			this.bendVcfCutoff.onPlayerProgressChange(relative);
			this.bendVcfRes.onPlayerProgressChange(relative);				
		}
	}
	
	@Override
	public void onPointsChanged(ViewBend bend, ArrayList<PointF> points) {
		switch (bend.getId()) {
		case R.id.BendLfo:
			this.bank.setPointsLfo(this.currentCompas, points);
			break;
		case R.id.BendVcfCutoff:
			this.bank.setPointsVcfCutoff(this.currentCompas, points);
			break;
		case R.id.BendVcfRes:
			this.bank.setPointsVcfRes(this.currentCompas, points);
			break;		
		}
		this.updatePlayer();
	}

	
	
	public void onChangeNote(ModelBankSynthNote note, int time) {
		// Previews only a real cell (time not -1) whose note is pressed at that time, and only
		// while playback is stopped; the player is refreshed in every case.
		if (!this.player.isPlaying() && time != -1 && note != null && note.isPressed(time)){
			this.playPreview(note.getNoteNumberAbsolute(this.getBaseNote()));
		}
		this.updatePlayer();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.SpinnerWaveforms:
			// Guarding on an unchanged position stops programmatic setSelection calls from
			// updateUI from refreshing the player needlessly.
			if (this.bank.getLFoWaveform() != position){
				this.bank.setLFoWaveform(position);
				this.updatePlayer();
			}
			break;
		case R.id.SpinnerVcfType:
			if (this.bank.getVcfType() != position){
				this.bank.setVcfType(position);
				// After a filter type change the cutoff and resonance curves are reloaded from the
				// bank for the current compas.
				this.bendVcfCutoff.setPoints(this.bank.getPointsVcfCutoff(this.currentCompas));
				this.bendVcfRes.setPoints(this.bank.getPointsVcfRes(this.currentCompas));
				this.updatePlayer();				
			}
			break;
		}
	}
		

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		int transformProgress = this.transformProgress(seekBar);
		switch (seekBar.getId()) {
		case R.id.SeekDuration:
			this.bank.setNoteDuration(transformProgress);
			TextView textDuration = (TextView) this.findViewById(R.id.TextDuration); 
			textDuration.setText(new StringBuilder().append(transformProgress).toString());
			break;
		case R.id.SeekCycles:
			((TextView) this.findViewById(R.id.TextCycles)).setText(getString(R.string.cycles) + ": " + transformProgress);
			this.bank.setLfoCycles(transformProgress);
			break;
		case R.id.SeekPortamentoTime:
			this.bank.setPortamentoTime(transformProgress);
			break;
		}
		this.updatePlayer();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (group.getId()) {
		case R.id.RadioGroupOctave:
			// Octave change refreshes the bank's scale before the grid rebuilds its rows from it.
			int octave = this.mapOctave.get(checkedId);
			this.bank.setOctave(octave);
			this.bank.refreshScale();
			this.viewGrid.setNotes(this.bank.getScaledNotes(), this.bank.getOctave());
			this.viewGrid.requestLayout();
			break;
		case R.id.RadioGroupDuration:
			int duration = this.mapDurations.get(checkedId);
			this.bank.setDuration(duration);
			// Clamps the current compas to the new length; shrinking from 4 to 2 while on compas 3
			// moves to compas 1.
			if (this.currentCompas >= this.bank.getDuration()){
				this.currentCompas = this.bank.getDuration() - 1; 
			}
			this.updateCompas(FROM_RIGHT);
			break;
		}
		this.updatePlayer();
	}
	
	
	/**
	 * Converts slider progress into bank units: cycles are a power of two (progress 3 gives 8),
	 * note length is progress plus one, and every other bar is used as is.
	 */
	private int transformProgress(SeekBar seek){
		int out;
		float progress = seek.getProgress();
		switch (seek.getId()) {
		case R.id.SeekCycles:
			out = (int) Math.pow(2, progress);
			break;
		case R.id.SeekDuration:
			out = (int) (1.0f + progress);
			break;
		default:
			out = (int) progress;
		}
		return out;
	}

	/**
	 * Inverse of the method above, used when setting a slider from a bank value: cycles go back
	 * through Util.unPow and note length loses one.
	 */
	private int transformProgress(SeekBar seek, int progress){
		switch (seek.getId()) {
		case R.id.SeekCycles:
			progress = Util.unPow(progress);
			break;
		case R.id.SeekDuration:
			progress = progress - 1;
			break;
		}
		return progress;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.synth_menu, menu);
		// The debug item is kept only when ModelSettings.debug is set.
		if (!ModelSettings.debug){
			menu.removeItem(R.id.itemDebug);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// With only one compas there is nothing to paste from, so the item is disabled.
		if (this.bank.getDuration() == 1){
			menu.findItem(R.id.itemPasteNotes).setEnabled(false);
		} else {
			menu.findItem(R.id.itemPasteNotes).setEnabled(true);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean out = true;
		switch (item.getItemId()){
			case R.id.itemPasteNotes:
				// Lists every compas except the current one; compassNum holds 1-based numbers.
				// With 4 compases and current 1, the entries are 1, 3 and 4, and picking the
				// second copies index 2 into 1.
				String[] compaces = new String[this.bank.getDuration() - 1];
				final int[] compassNum = new int[this.bank.getDuration() - 1];
				int j = 0;
				for (int i = 0; i < this.bank.getDuration(); i++) {
					if (i != this.currentCompas){
						compaces[j] = getString(R.string.compass) + (i+1);
						compassNum[j] = i+1;
						j++;
					}
				}
				
				DialogList list = new DialogList(this, getString(R.string.paste_compass) + " " + (this.currentCompas + 1) + " " + getString(R.string.from) + " :", compaces);
				list.setListener(new DialogList.DialogListListener() {					
					@Override
					public void onOptionSelected(int item) {
						bank.copyNotes(compassNum[item] - 1, currentCompas);
						scrollGrid.invalidate();
					}
				});
				list.show();
				out = true;
				break;
			case R.id.itemReset:
				// Clears the current compas's notes and redraws the grid without refreshing the
				// player.
				bank.resetNotes(this.currentCompas);
				scrollGrid.invalidate();
				out = true;
				break;
			default:
				out = super.onOptionsItemSelected(item);
		}

		return out;
	}

}
