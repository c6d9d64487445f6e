/*
 * Runs a dialog for adjusting a record's audio shift and showing its waveform. The seek bar works
 * in millisecond steps, with progress 500 meaning no shift, and the minus and plus buttons move it
 * one step at a time. Every progress change, whether from a drag or a button, writes the new shift
 * to the record and to ModelSettings and then refreshes the millisecond label and the image
 * offset. The waveform PNG is read from the activity's file cache under the bank id, and is
 * downloaded into that cache first when it is missing.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.pellaro.android.Models.ModelBankRecord;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;

public class DialogRecordAdjust extends Dialog implements SeekBar.OnSeekBarChangeListener
{
	ViewImageProgress imageSample;

    /**
     * Owning activity, which supplies the bank, the file cache, the save and play actions and the
     * showSave flag.
     */
    private ActUnitRecord act;
    private ModelBankRecord record;
	protected Bitmap bitmap;

	private SeekBar seekShift;
	private TextView textShift;

	public ImageView bNoteMinus;
	public ImageView bNotePlus;    

    public DialogRecordAdjust(ActUnitRecord context, ModelBankRecord record)
    {
        super(context,R.style.PellaroThemeDialog);
        this.act = context;
        this.record = record;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	setContentView(R.layout.record_adjust);
        setTitle(R.string.record_fix_error);

        //Progress bar
        textShift = (TextView) findViewById(R.id.TextShiftMs);
        seekShift = (SeekBar)findViewById(R.id.SeekAudioShift);       
        // The progress is set before the listener is attached, so this initial value does not
        // write back into the record or the settings.
        seekShift.setProgress(toProgress(record.getShift()));
        seekShift.setOnSeekBarChangeListener(this);
        
        //Apply button: saves the bank, or toggles playback
        Button bApply = (Button) findViewById(R.id.ButtonApply);
        // The button saves when the activity's showSave flag is set and toggles playback
        // otherwise.
        bApply.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(act.showSave)
                	act.saveBank();
                else
                	act.togglePlay();
            }
        });
        
        this.bNoteMinus = (ImageView) findViewById(R.id.ButtonMinus);
        bNoteMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Programmatic setProgress still fires onProgressChanged, so a button press
            	// updates the record exactly as a drag does.
            	int current = seekShift.getProgress();
            	if(current > 0)
            		seekShift.setProgress(current-1);            	
            }
        });
        
        bNotePlus = (ImageView) findViewById(R.id.ButtonPlus);
        bNotePlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	int current = seekShift.getProgress();
            	if(current < seekShift.getMax())
            		seekShift.setProgress(current+1);
            }
        });
        
        imageSample = (ViewImageProgress) findViewById(R.id.ImageSample);
        imageSample.setShowLines(record.getDuration());
    	// The image is only shown once the bank's sample is loaded; a missing cached PNG keeps the
    	// view invisible until the download finishes.
    	if(act.bank.isSampleLoaded())
    	{
    		if(act.fileCache.exists(act.bank.id + "_zoom.png"))
    			loadImage();
    		else
    		{
                imageSample.setVisibility(View.INVISIBLE);
    			downloadImage();
    		}
    	}
    	else
            imageSample.setVisibility(View.INVISIBLE);
        updateView();
        
        Util.changeFont((ViewGroup)this.getWindow().getDecorView());
    }

    /**
     * Decodes the cached waveform as a medium-density source, and only makes the view visible when
     * decoding returned a bitmap.
     */
    private void loadImage()
    {
		File file = act.fileCache.get(act.bank.id + "_zoom.png"); 
		if(file != null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),opts);
			if(bitmap != null && imageSample != null)
			{
				imageSample.setImageBitmap(bitmap);
				imageSample.setVisibility(View.VISIBLE);
			}
		}
    }

    /**
     * The callback runs after the request: on failure it reports the error to the user, and on
     * success it reads the freshly written file and reapplies the current shift to the image.
     */
    private void downloadImage()
    {
    	Task.TaskListener<Request> callback = new Task.TaskListener<Request>(){
			public void onTaskFinished(Task<Request> task) {
				if(task.failed())
				{
					task.getError().printStackTrace();
					Util.showError(act, task.getError());
				}
				else
				{
					loadImage();
					updateView();					
				}            			
			}};
			
		Task<Request> taskRequest = Task.getOrCreate(act, callback, 15);				                 
		taskRequest.run(act, new Callable<Request>() {
		public Request call() throws Exception {
		    Request req = new Request(act,act.app());
		    Map<String,String> parameters = new HashMap<String, String>();
		    parameters.put("service", "sample_waveform");
		    parameters.put("record_id", ""+act.bank.getId());
		    parameters.put("zoom", "1");
		    req.setParameters(parameters);
		    req.run();
		    // Writes the response into the cache entry with the same key that loadImage and
		    // onCreate look up.
		    req.getContentAsFile(act.fileCache.reserve(act.bank.id + "_zoom.png"));
		    return req;
		};
		});                    		
    }
    
    /**
     * Maps seconds to progress with 500 as zero, for example a shift of -0.2 s gives -200 + 500 =
     * 300; the cast truncates toward zero.
     */
    private int toProgress(float value)
    {
    	return (int)(value*1000f + 500f);
    }
    
    /**
     * Inverse of toProgress, for example progress 300 gives (300 - 500) / 1000 = -0.2 s.
     */
    private float fromProgress(int value)
    {
    	return (value-500f)/1000f;
    }
    
    private void updateView()
    {
    	// The offset is a fraction of the record length, for example a shift of 0.25 s on a 5 s
    	// record gives a ratio of -0.05.
    	float ratio = -1f*record.getShift()/record.getLengthSeconds();
    	if(imageSample != null)
    		imageSample.setNegativeShift(ratio);
    	// For example, a shift of 0.25 s shows as "250 ms".
    	int ms = (int)(1000 * record.getShift());
    	textShift.setText(ms + " ms");
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) 
	{
    	// Only the shift seek bar is handled; other seek bars are ignored.
    	switch(seekBar.getId())
    	{
	    	case R.id.SeekAudioShift:
	    	{
	            record.setShift(fromProgress(progress));
	            ModelSettings.instance().setRecordShift(fromProgress(progress),act);
	            updateView();
	    	}break;
    	}		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		
	}
	
    /**
     * Drops the dialog's reference to the decoded waveform once the dialog stops.
     */
    @Override
    protected void onStop()
    {
		super.onStop();		
		if(bitmap != null)
		{
			bitmap = null;
		}
    }
}
