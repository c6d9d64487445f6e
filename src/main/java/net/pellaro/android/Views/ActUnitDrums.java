/*
 * Drives the drum-editing screen for the app's current drum bank. A grid view shows each
 * instrument's time steps for one bar, and prev/next buttons or playback progress choose which bar
 * is shown. Radio buttons set the pattern length to 1, 2 or 4 bars. Bank-level FX sliders and
 * per-instrument volume, pan and FX sliders write into the bank model. Slider and duration
 * changes, and instrument selections reported back by the grid, end by calling updatePlayer so
 * playback follows the edits.
 */
package net.pellaro.android.Views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankDrums;
import net.pellaro.android.Models.ModelBankDrumsElem;
import net.pellaro.android.Models.ModelBankDrumsPresets;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.Util;

public class ActUnitDrums extends ActUnitAbs implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener,
																RadioGroup.OnCheckedChangeListener, BankPlayer.OnPlayerProgressListener {

	/**
	 * Maps each duration radio button id to its bar count; updateUI reads it in reverse to check
	 * the button for the bank's duration.
	 */
	protected SparseIntArray mapDurations;
	
	private SeekBar seekFxTime, seekFxDecay, seekInstVol, seekInstPan, seekInstFx;
	private RelativeLayout groupInstMixer;
	private LinearLayout  groupActionBar;
	protected ModelBankDrums bank;
	private ViewGridDrums viewGrid;
	private ModelBankDrumsElem currentInstrument;
	private Button bInstrument;
	private TextView textCompas;
	private ImageView bPrev, bNext;
	private RadioGroup radioGroupDuration;
	/**
	 * Starting lastCompas at -1 makes the first updateCompas call treat bar 0 as a change, so the
	 * grid gets its bar and animation.
	 */
	private int currentCompas = 0, lastCompas = -1; //Current Bar/Pattern number/page (0 based)
	private SeekBar seekFxVol;
	private ImageButton bQuickNotes;
	
	/**
	 * Sides the grid slides in from when the shown bar changes; passed to updateCompas.
	 */
	private static final int FROM_DOWN = 0, FROM_LEFT = 1, FROM_RIGHT = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    	// bank stays null when no drum bank was assigned, as when init found none and restarted
    	// the app, so instrument loading is skipped then.
    	if(bank != null)
    		loadInstrument(bank.getInstrument());
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Guarded because the grid is only created when init found a bank; the field is cleared so
		// the destroyed view is not used again.
		if(viewGrid!=null){
			viewGrid.onDestroy();
			viewGrid = null;
		}
	}

	@Override
	protected void init() {
		bank = (ModelBankDrums)app().getCurrentBank();
		// With no current bank the screen cannot be built, so the app is restarted instead of
		// inflating the layout.
		if(bank == null){
			Util.restartApp(this);
		}
		else {
			bank.startInit();
			setContentView(R.layout.drums);
			viewGrid = (ViewGridDrums)findViewById(R.id.ViewGrid);
			viewGrid.setController(this); 		   	//Needed for callbacks
			// This screen is the progress listener, so playback moves the shown bar through
			// onPlayerProgressChange.
			player.setOnPlayerProgressListener(this);
			super.init();
	    	
	    	radioGroupDuration = (RadioGroup)findViewById(R.id.RadioGroupDuration);
			radioGroupDuration.setOnCheckedChangeListener(this);
			mapDurations = new SparseIntArray(3);
			mapDurations.put(R.id.RadioDuration1, 1);
			mapDurations.put(R.id.RadioDuration2, 2);
			mapDurations.put(R.id.RadioDuration4, 4);
	    	
	    	groupInstMixer = (RelativeLayout)findViewById(R.id.InstMixer);
			// The instrument mixer stays hidden until onChangeInstrument gets a selected
			// instrument.
			groupInstMixer.setVisibility(View.GONE);
			groupActionBar = (LinearLayout)findViewById(R.id.LinearActionBar);
			
			//Sliders
			seekFxTime = (SeekBar)findViewById(R.id.SeekFxTime); seekFxTime.setOnSeekBarChangeListener(this);
			seekFxDecay = (SeekBar)findViewById(R.id.SeekFxDecay); seekFxDecay.setOnSeekBarChangeListener(this);
			seekFxVol = (SeekBar)findViewById(R.id.SeekFxVol); seekFxVol.setOnSeekBarChangeListener(this);
	    	seekInstVol = (SeekBar)findViewById(R.id.SeekInstVol); seekInstVol.setOnSeekBarChangeListener(this);
			seekInstFx = (SeekBar)findViewById(R.id.SeekInstFx); seekInstFx.setOnSeekBarChangeListener(this);
			seekInstPan = (SeekBar)findViewById(R.id.SeekInstPan); seekInstPan.setOnSeekBarChangeListener(this);
			
			bQuickNotes = (ImageButton)findViewById(R.id.ButtonQuickNotes);
			bQuickNotes.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Quick notes act on the selected instrument in the shown bar only; the grid
					// is redrawn to show the new notes.
					if(currentInstrument != null){
						currentInstrument.quickNote(currentCompas);
						viewGrid.invalidate();
					}
				}
			});
			bInstrument = (Button)findViewById(R.id.ButtonInstrument);
			bInstrument.setOnClickListener(new View.OnClickListener(){ //LoadInstrument
				@Override
				public void onClick(View v) {
					DialogInstrument dialog = new DialogInstrument(ActUnitDrums.this, bank, R.string.drums_drumset, R.drawable.ico_drums_sm);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dismissedDialog) {
							// Once the dialog closes, the label, loaded instrument and grid rows
							// are refreshed from the bank; requestLayout lets the grid re-measure
							// for the reloaded element list.
							bInstrument.setText(bank.getInstrument().getName());
							loadInstrument(bank.getInstrument());
							viewGrid.setInstruments(bank.getElements(), ModelBankDrums.DRUMS_TIMES, 4);
			    			viewGrid.requestLayout();
						}
					});
					dialog.show();
				}
			});
			
			//Compas/Bar/Page (Instruments Grid):
			textCompas = (TextView)findViewById(R.id.TextTime);
			bPrev = (ImageView)findViewById(R.id.ButtonPrev);
			bPrev.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Going back is bounded at bar 0, and the grid slides in from the right.
					if(currentCompas > 0){
						currentCompas--;
						updateCompas(FROM_RIGHT);
					}
				}
			});
			bNext = (ImageView)findViewById(R.id.ButtonNext);
			bNext.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Going forward is bounded by the bank's bar count; with a duration of 2, bar
					// index 1 is the last one reachable.
					if(currentCompas+1 < bank.getDuration()){
						currentCompas ++;
						updateCompas(FROM_LEFT);
					}
				}
			});
		}
	}

	@Override
	protected String getUnitName() {
		return "drums";
	}

	@Override
	protected ModelBank bank() { return bank; }

	@Override
	protected void updateUI() {
		super.updateUI();
		bInstrument.setText(bank.getInstrument().getName());
		seekFxTime.setProgress(bank.getFxTime());
		seekFxVol.setProgress(bank.getFxVol());
		seekFxDecay.setProgress(bank.getFxDecay());
    	((RadioButton)findViewById(mapDurations.keyAt(mapDurations.indexOfValue(bank.getDuration())))).setChecked(true);
    	viewGrid.setInstruments(bank.getElements(), ModelBankDrums.DRUMS_TIMES, 4);
	}
	
	/* updateCompas()
	 * Shows the current compass, animating the grid in from the given side
	 * when it changed, and enables/disables the prev/next buttons.
	 * 		from: FROM_DOWN, FROM_LEFT or FROM_RIGHT
	 */
	protected void updateCompas(int from){
		// The grid only animates and changes bar when the bar differs from the last call, so
		// repeated progress callbacks within one bar do not restart the animation. The button
		// states below are refreshed on each call, so a change of duration also updates the next
		// button.
		if(lastCompas != currentCompas){ //Changed. Animate in!
			textCompas.setText(Integer.toString(currentCompas+1) );
	    	Animation anim = null;
	    	switch(from){
		    	case FROM_DOWN:  anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top); break;
		    	case FROM_LEFT:  anim = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_left); break;
		    	case FROM_RIGHT: anim = AnimationUtils.loadAnimation(this, R.anim.i_slide_in_right); break;
	    	}
			viewGrid.startAnimation(anim);
			viewGrid.setCompas(currentCompas);
		}
		lastCompas = currentCompas;
		//Enable/disable buttons:
		if(currentCompas > 0){
			bPrev.setEnabled(true);
			bPrev.setImageResource(R.drawable.btn_prev_on);
		}
		else {
			bPrev.setEnabled(false);
			bPrev.setImageResource(R.drawable.btn_prev_off);
		}
		if(currentCompas+1 < bank.getDuration()){
			bNext.setEnabled(true);
			bNext.setImageResource(R.drawable.btn_next_on);
		}
		else {
			bNext.setEnabled(false);
			bNext.setImageResource(R.drawable.btn_next_off);
		}
	}
	
	@Override
	protected boolean canSave(){
		// Saving also requires the bank to have at least one note.
		return super.canSave() && bank.hasNotes();
	}

	public void playPreview(int sound){
		// Previews are suppressed while the main player is running, and when no preview player
		// exists.
		if(!player.isPlaying() && previewPlayer!=null)
			previewPlayer.play(sound*1000, 400);
	}

	@Override
	public int getProgressPoints() {
		// Sixteen progress points per bar; for example, a 2-bar bank in mode 0 gives 32, while
		// other modes count the bars of the current loop.
		return 16 * (playerParams.getMode() == 0 ? bank.getDuration() : app().getCurrentLoop().getDuration());
	}
	
	@Override
	public void onPlayerProgressChange(float progress){
		// Clamping below 1 keeps floor(progress*duration) under the bar count, so the last bar
		// index is never exceeded.
		if(progress>=1) progress = 0.999F;
		// Outside mode 0 the bank repeats across the loop: with a 4-bar loop and a 2-bar bank,
		// progress 0.6 becomes (2*0.6)%1 = 0.2.
		progress = ( (playerParams.getMode() == 0 ? 1 : app().getCurrentLoop().getDuration() / bank.getDuration()) *progress) %1;
		//Current compass:
		currentCompas = (int)Math.floor(progress*bank.getDuration());
		updateCompas(FROM_LEFT);
		//Compass progress (0 to 1 of current compass)
		float progressCompas = ((progress - ((float)currentCompas)/bank.getDuration()) *bank.getDuration());
		viewGrid.onPlayerProgressChange(progressCompas);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == radioGroupDuration){
			int duration = mapDurations.get(checkedId);
			bank.setDuration(duration);
			// Shortening the pattern clamps the shown bar; at index 3, choosing 2 bars moves it to
			// index 1.
			if(currentCompas >= bank.getDuration())
				currentCompas = bank.getDuration()-1;
			updateCompas(FROM_RIGHT);
		}
		// Runs for any radio group, not only the duration one.
		updatePlayer();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
    /**
     * Called back by the grid. selectedInst controls the mixer, playInst is the instrument to
     * preview, and time is its step, or -1 when no step applies.
     */
    public void onChangeInstrument(ModelBankDrumsElem playInst, int time, ModelBankDrumsElem selectedInst){
		currentInstrument = selectedInst;
		if(currentInstrument != null){
			groupActionBar.setVisibility(View.GONE);
			groupInstMixer.setVisibility(View.VISIBLE);
			seekInstVol.setProgress(currentInstrument.getVol());
			seekInstPan.setProgress(currentInstrument.getPan());
			seekInstFx.setProgress(currentInstrument.getFx());
	    	// The mixer replaces the action bar and slides in from the top; with no selection the
	    	// action bar returns.
	    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
			groupInstMixer.startAnimation(anim); 
		}
		else {
			groupInstMixer.setVisibility(View.GONE);
			groupActionBar.setVisibility(View.VISIBLE);
		}
		if(!player.isPlaying()){
			if(playInst!=null) { //Playing a preview
				// A preview sounds when the touched step is now on, or when no step was given and
				// an instrument is selected.
				if( (playInst != null && time!=-1 && playInst.isTimePressed(time)) || (time==-1 && currentInstrument!=null) )
					playPreview(playInst.getElement());
			}
		}
		updatePlayer(); //FX updates.
    }
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Each slider writes to its own target by view id. fromUser is not checked, so the
		// setProgress calls in updateUI and onChangeInstrument also write these values back.
		// Instrument sliders do nothing without a selection.
		switch(seekBar.getId()){
			case R.id.SeekInstVol: if(currentInstrument!=null) currentInstrument.setVol(transformProgress(seekBar, progress));break;
			case R.id.SeekInstFx:  if(currentInstrument!=null) currentInstrument.setFx(transformProgress(seekBar, progress));break;
			case R.id.SeekInstPan: if(currentInstrument!=null) currentInstrument.setPan(transformProgress(seekBar, progress));break;
			case R.id.SeekFxVol:   bank.setFxVol(transformProgress(seekBar, progress));break;
			case R.id.SeekFxTime:  bank.setFxTime(transformProgress(seekBar, progress));break;
			case R.id.SeekFxDecay:  bank.setFxDecay(transformProgress(seekBar, progress));break;
		}
		updatePlayer();
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	private int transformProgress(SeekBar seek){
		float progress = (float)seek.getProgress();
		switch(seek.getId()){
			case R.id.SeekFxVol:
			case R.id.SeekFxTime:
			case R.id.SeekFxDecay:
			case R.id.SeekInstVol:
			case R.id.SeekInstFx:
		}
		return (int)progress;
	}
	private int transformProgress(SeekBar seek, int progress){
		switch(seek.getId()){
			case R.id.SeekFxVol:
			case R.id.SeekFxTime:
			case R.id.SeekFxDecay:
			case R.id.SeekInstVol:
			case R.id.SeekInstFx:
		}
		return progress;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.drums_menu, menu);
		// Debug and save-preset items are only kept when debug settings are on.
		if(!ModelSettings.debug){
			menu.removeItem(R.id.itemDebug);
			menu.removeItem(R.id.itemSavePreset);
		}
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// With a single bar there is no other bar to paste from.
		if(bank.getDuration() == 1)
			menu.findItem(R.id.itemPasteNotes).setEnabled(false);
		else
			menu.findItem(R.id.itemPasteNotes).setEnabled(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()){
			case R.id.itemLoadPreset: {
				DialogList list = new DialogList(this, getResources().getString(R.string.drums_presets), ModelBankDrumsPresets.presetsNames);
				list.setListener( new DialogList.DialogListListener(){
					@Override
					public void onOptionSelected(int item) {
						// Loading a preset replaces the bank's events; the selection is then
						// cleared and the grid redrawn.
						bank.loadPreset(item);
						onChangeInstrument(null, -1, null); //Hide multi-instruments-mixer
						viewGrid.invalidate(); //Force update
					}
				});
				list.show();
				result = true;
				}break;
			case R.id.itemPasteNotes: {
				//Duration:
				String[] compaces = new String[bank.getDuration()-1];
				final int[] compassNum = new int[bank.getDuration()-1];
				int j=0;
				for(int i=0;i<bank.getDuration();i++)
					if(i != currentCompas){
						compaces[j] = getResources().getString(R.string.compass) + " " + (i+1);
						compassNum[j] = i+1;
						j++;
					}
				DialogList listPaste = new DialogList(this, getResources().getString(R.string.paste_compass) + " " + (currentCompas+1) + " " + getResources().getString(R.string.from) + ":", compaces);
				listPaste.setListener(new DialogList.DialogListListener(){
					@Override
					public void onOptionSelected(int item) {
						bank.copyNotes(compassNum[item] -1, currentCompas);
						viewGrid.invalidate(); //Force update
					}
				});
				listPaste.show();
				result = true;
				}break;
			case R.id.itemReset:
				// Reset clears the events of the shown bar only.
				bank.resetEvents(currentCompas);
				viewGrid.invalidate();
				result = true;
				break;
			case R.id.itemSavePreset:
				// The events string is only logged; result stays false, so the item also goes to
				// the superclass handler.
				String events = bank.getEventsAsString();
				if(ModelSettings.debug) Log.v("Events", events);
				break;
		}
		// Items not handled here are passed to the superclass.
		if(!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}
}
