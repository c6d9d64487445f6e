/*
 * Runs the screen for a recorded-sample bank: the user manages recorder effects, discards or
 * shifts the recording, and sees the sample's waveform image with a playback cursor. init binds
 * the current bank and wires the list and button listeners before calling the base init, and
 * onResume then calls checkSample, which prompts for a recording, loads the cached waveform or
 * fetches it from the server. Setting a new filename marks the bank dirty and calls saveBank. The
 * prepareTask, prepareRequest and postSave overrides attach the upload and, on success, delete the
 * local copies and mark the sample as loaded.
 */
package net.pellaro.android.Views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.Models.ModelBankLoop;
import net.pellaro.android.Models.ModelBankRecord;
import net.pellaro.android.Models.ModelEffect;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.BankPlayer;
import net.pellaro.android.Utils.FileBodyWithProgress;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class ActUnitRecord extends ActUnitAbs implements BankPlayer.OnPlayerProgressListener {

	protected ModelBankRecord bank;
	protected TextView textGain;
	protected SeekBar seekGain;
	protected CheckBox checkInvert;
	protected Button bAddEffect;
	protected Button bDiscard;
	protected Button bShift;
	protected ViewImageProgress imageSample;
	protected DialogRecordMic dialogRecord;
	protected Bitmap bitmap;
	ListEffectAdapter listEffectAdapter;
	private ListTouchInterceptor listEffects;
	private String filename;
	private ProgressDialog uploadProgress;
	
	/**
	 * Cap on recorder effects; updateUI enables the add button only while the bank holds fewer
	 * than this many.
	 */
	private static int MAX_EFFECTS_CHANNELS=2;

	@Override
	protected void init() {
		// With no current bank the app restarts and the rest of init is skipped, so none of the
		// views or listeners below are set.
		bank = (ModelBankRecord)this.app().getCurrentBank();
		if(bank==null){
			Util.restartApp(this);
		}else{
			bank.startInit();
			setContentView(R.layout.record);
			listEffects = (ListTouchInterceptor) findViewById(R.id.ListEffects);
			listEffects.setCacheColorHint(0);
			listEffects.setVerticalFadingEdgeEnabled(false);
			listEffectAdapter = new ListEffectAdapter(this, bank.getEffects());
			listEffects.setAdapter(listEffectAdapter);

			// Swipe-remove and drag-drop both edit the bank's effect list in place, then notify
			// the adapter so the rows follow; remove also calls updateUI so the add button can
			// enable again.
			listEffects.setRemoveListener(new ListTouchInterceptor.RemoveListener() {
				public void remove(int which) {
					bank.deleteEffect(which);
					listEffectAdapter.notifyDataSetChanged();
					updateUI();
				}
			});
			listEffects.setDropListener(new ListTouchInterceptor.DropListener() {
				public void drop(int from, int to) {
					bank.moveEffect(from, to);
					listEffectAdapter.notifyDataSetChanged();
				}
			});
			listEffects.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					editEffect(position);

				}
			});
			registerForContextMenu(listEffects);

			bAddEffect = (Button)findViewById(R.id.ButtonAddEffect);
			bAddEffect.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					DialogList list = new DialogList(ActUnitRecord.this, getString(R.string.effect_select), App.effectsRecoderNames);
					list.setListener(new DialogList.DialogListListener(){
						public void onOptionSelected(int which) {					
							// The effect is added only when a current loop exists and its
							// controlAddEffect accepts it; the chosen index maps into
							// ModelEffect.EFFECT_RECORDER, so that array must line up with
							// App.effectsRecoderNames.
							ModelBankLoop loop = app().getCurrentLoop();
							if(loop!=null){
								if(loop.controlAddEffect(ActUnitRecord.this, ModelEffect.EFFECT_RECORDER[which])){
									bank.addEffect(ModelEffect.EFFECT_RECORDER[which]);
									listEffectAdapter.notifyDataSetChanged();
									updateUI();
								}
							}
						}
					});
					list.show();
				}

			});

			bDiscard = (Button)findViewById(R.id.ButtonDiscard);
			bDiscard.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					final DialogAlert alert = new DialogAlert(ActUnitRecord.this, getString(R.string.discard_record), ActUnitRecord.this.getResources().getString(R.string.record_discard_confirm), "confirm");
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// After confirming, playback stops, the sample is marked not loaded
							// and the filename is cleared, so checkSample opens the record dialog
							// again; setFilename(null) marks the bank dirty but does not save.
							if(alert.confirmed){
								if(player!=null&&player.isPlaying()){
									player.stop();
								}
								bank.setSampleLoaded(false);
								setFilename(null);
								checkSample();
							}
						}
					});
					alert.show();
				}
			});
			
			bShift = (Button)findViewById(R.id.ButtonFixError);
			bShift.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					DialogRecordAdjust dialog = new DialogRecordAdjust(ActUnitRecord.this, bank);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						public void onDismiss(DialogInterface dialog) {
							// Rechecked on dismiss so the waveform is redrawn with whatever shift
							// the adjust dialog left on the bank.
							checkSample();
						}
					});
					
					dialog.show();
				}
			});
			
			player.setOnPlayerProgressListener(this);
			imageSample = (ViewImageProgress)findViewById(R.id.ImageSample);
			super.init();
			// Set after super.init, so it replaces any mode the base init chose.
			playerParams.setMode(2);
		}
	}

	@Override
	protected ModelBank bank() {		
		return bank;
	}

	@Override
	protected String getUnitName() {
		return "record";
	}

	@Override
	protected void onDestroy() {
		if(bitmap!=null){
			bitmap.recycle();
			bitmap=null;
		}
		super.onDestroy();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		if(bank.getEffects().size()<MAX_EFFECTS_CHANNELS){
			bAddEffect.setEnabled(true);
		}else{
			bAddEffect.setEnabled(false);
		}
	}

	/**
	 * Point count is the duration times 32; when the mode is non-zero the current loop's duration
	 * is used if a loop exists. Example: duration 4 gives 128 points.
	 */
	public int getProgressPoints() {
		int res;
		if(playerParams.getMode()!=0){
			ModelBankLoop loop = app().getCurrentLoop();
			if(loop!=null){
				res = loop.getDuration();		
			}else{
				res = bank.getDuration();
			}
		}else{
			res = bank.getDuration();
		}
		return res*32;
	}

	public void onPlayerProgressChange(float progress) {
		// Clamped below 1 so a finished playback does not wrap back to 0 in the modulo below.
		if(progress>=1)progress=.999f;
		int ratio=1;
		if(playerParams.getMode()!=0){
			try{
				// Integer division: a loop of 8 over a sample of 3 gives ratio 2. A missing loop
				// closes the screen, and this call still finishes with ratio 1.
				ratio = app().getCurrentLoop().getDuration()/bank.getDuration();
			}catch(NullPointerException e){
				finish();
			}
		}
		// the sample repeats within the loop, so wrap the progress per repetition
		progress*=ratio;
		// Example: ratio 4 and progress 0.6 give 2.4, which wraps to 0.4 of the sample.
		progress=progress%1;
		if(imageSample!=null)imageSample.onPlayerProgressChange(progress);
	}

	public void setFilename(String filename) {
		this.filename = filename;
		this.bank().setDirty();
		// Only a real file triggers a save; clearing the filename only marks the bank dirty.
		if(this.filename!=null)saveBank();
	}

	protected void checkSample() {
		// Nothing on the server and no pending local file: ask for a recording, and cancelling
		// that dialog closes the screen.
		if(!bank.isSampleLoaded()&&filename==null){
			dialogRecord=new DialogRecordMic(this);
			dialogRecord.show();
			dialogRecord.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					filename = null;
					finish();
				}
			});
		}
		if(bank.isSampleLoaded()){

			// The waveform is cached under the bank id plus ".png"; when it is missing the image
			// stays hidden until downloadImage finishes and calls loadImage.
			if(fileCache.exists(bank.id+".png")){
				loadImage();
			}else{
				imageSample.setVisibility(View.INVISIBLE);
				downloadImage();
			}

		}else{
			imageSample.setVisibility(View.INVISIBLE);
		}
	}

	private void loadImage() {
		File file = fileCache.get(bank.id+".png");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Tags the decoded bitmap with the baseline 160 dpi density.
		opts.inDensity = 160;
		if(file!=null&&imageSample!=null){
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),opts);
			imageSample.setImageBitmap(bitmap);
		}
		imageSample.setVisibility(View.VISIBLE);
		if(imageSample!=null){
			// Shift is negated and divided by the sample length. Example: shift -0.5 over 5
			// seconds gives 0.1.
			float ratio = (bank.getShift()*-1f)/bank.getLengthSeconds();
			imageSample.setNegativeShift(ratio);
		}
	}

	private void downloadImage() {	
		Task.TaskListener<Request> callback = new Task.TaskListener<Request>(){
			public void onTaskFinished(Task<Request> task) {
				if(task.failed()){
					task.getError().printStackTrace();
					Util.showError(ActUnitRecord.this, task.getError());
				}else{
					loadImage();
				}

			}
		};
		Task<Request> taskRequest = Task.getOrCreate(this, callback, 15);
		// The worker asks the "sample_waveform" service for this record id and writes the response
		// into the reserved cache slot, which loadImage then reads on success.
		taskRequest.run(this, new Callable<Request>(){
			public Request call() throws Exception {
				Request req = new Request(ActUnitRecord.this,app());
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("service", "sample_waveform");
				map.put("record_id", bank.getId()+"");			
				req.setParameters(map);		
				req.run();
				req.getContentAsFile(fileCache.reserve(bank.id+".png"));
				return req;
			}
		});
	}

	private int transformProgress(SeekBar seek) {
		float progress = seek.getProgress();
		seek.getId();
		return (int)progress;
	}
	
	private int transformProgress(SeekBar seek, int progress) {
		seek.getId();
		return progress;
	}


	@Override
	protected boolean canSave() {
		// Refuses to save with neither a sample on the server nor a pending local file.
		if(!bank.isSampleLoaded()&&filename==null){
			Util.showToast(this, R.string.audiotrack_empty);
			return false;
		}else{
			return super.canSave();
		}
	}

	@Override
	protected void prepareTask() {
		// The upload progress dialog exists only when there is a file to send.
		if(filename!=null){
			uploadProgress= new ProgressDialog(this);
			uploadProgress.setTitle(R.string.uploading);
			taskRequest.setProgressDialog(uploadProgress, 0);	
		}
	}

	@Override
	protected void prepareRequest(Request req) throws Exception {
		if(filename!=null){
			String path = filename;
			String mime;
			// WAV files are zipped and sent as a zip; others go as audio/ plus their extension.
			// Example: take.wav goes as take.wav.zip with application/zip, and take.mp3 goes as
			// audio/mp3. The part name is bank_<id>_sample.
			if(Util.getExtensionFromFilename(filename).equalsIgnoreCase("wav")){
				path = filename+".zip";
				mime = "application/zip";
				Util.zip(filename, path);
			}else{
				mime = "audio/"+Util.getExtensionFromFilename(filename);
			}
			req.addBinary("bank_"+bank.id+"_sample", new File(path), mime, new FileBodyWithProgress.IFileUploadProgressEventListener(){
				public void fileUploadProgressUpdate(FileBodyWithProgress.FileUploadProgressEvent evt) {
					taskRequest.setProgress(evt.getPercentComplete());
				}
			});
		}

	}

	@Override
	protected void postSave(boolean success) {
		// Acts only with a pending upload. On success both the raw file and the zip are deleted
		// (the zip may not exist), the filename is cleared and the sample is marked loaded. On
		// failure the filename stays, so checkSample does not reopen the recorder.
		if(filename!=null){
			if(uploadProgress!=null){
				uploadProgress.cancel();
				uploadProgress=null;
			}
			if(success){
				if(dialogRecord!=null){
					dialogRecord.dismiss();
				}
				new File(filename).delete();
				new File(filename+".zip").delete();
				filename=null;
				bank.setSampleLoaded(true);
			}
			checkSample();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume so the record prompt or waveform reflects the bank's current
		// state.
		checkSample();
	}
	
	protected void editEffect(int position){
		DialogEffect dialog = new DialogEffect(this, bank.getEffect(position));
		dialog.show();
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);   
        menu.setHeaderTitle(R.string.effect);
        getMenuInflater().inflate(R.menu.effect_contextual, menu);
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		boolean result=false;  
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.ItemEdit:
            editEffect(info.position);
            result=true;
            break;
        case R.id.ItemDelete:
            // Mirrors the swipe-remove path, including updateUI for the add button.
            bank.deleteEffect(info.position);
            listEffectAdapter.notifyDataSetChanged();
            listEffects.invalidate();
    		updateUI();
            result=true;
            break;
        default:
            result=super.onContextItemSelected(item);
        }

        return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.record_menu, menu);
		// The debug entry stays only when debug mode is on in the settings.
		if(!ModelSettings.debug)menu.removeItem(R.id.itemDebug);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
}
