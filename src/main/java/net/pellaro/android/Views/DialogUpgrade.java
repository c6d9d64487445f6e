/*
 * Runs a dialog asking the user to upgrade for a named feature. It looks up the feature's
 * description from a string array by the index ModelQuotas gives it. It can replace the heading
 * with extra text and shows a recorder image for the "recorder" feature. Its three buttons open
 * the buy URL, open the store page or simply continue, and each of them dismisses the dialog.
 */
package net.pellaro.android.Views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import net.pellaro.android.Models.ModelQuotas;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsError;
import net.pellaro.android.Utils.Util;

public class DialogUpgrade extends Dialog
{
	String feature;
	/**
	 * Both feature and extra must be non-null, because onCreate calls equals and length on them.
	 */
	String extra = "";
	SeekBar seekDepth;
	Activity act;
	
    public DialogUpgrade(Activity context, String feature, String extra)
    {
        super(context,R.style.PellaroThemeDialog);
        act = context;
        this.feature = feature;
        this.extra = extra;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);        
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_upgrade);

        TextView textFeature = (TextView) findViewById(R.id.TextFeature);
        String[] features = act.getResources().getStringArray(R.array.features);
        try 
        {
			// If ModelQuotas throws ExceptionLoopsError, the error is only printed and the text
			// view keeps its layout text.
			textFeature.setText(features[ModelQuotas.instance().getFeatureIndex(feature)]);
		} catch (ExceptionLoopsError e) {
			e.printStackTrace();
		}

        TextView textFeatureExtra = (TextView) findViewById(R.id.TextFeatureExtra);
        textFeatureExtra.setVisibility(View.GONE);
        // Non-empty extra text replaces the upgrade title and is also put into the extra text
        // view.
        if(extra.length() > 0)
        {
        	((TextView) findViewById(R.id.TextUpgradeTitle)).setText(extra);
        	textFeatureExtra.setText(extra);
        }
        else
        	textFeatureExtra.setVisibility(View.GONE);
        
        feature.equals("restrictions");
        if(feature.equals("recorder"))
        {
        	findViewById(R.id.ImageRecorder).setVisibility(View.VISIBLE);
        }
	        
	    Button bUpgradePaypal = (Button) findViewById(R.id.ButtonUpgradePaypal);
        bUpgradePaypal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The URL intent is launched for a result with request code 3, so the calling
            	// activity can recognise this return in its result handler.
            	act.startActivityForResult(Util.openUrl(getContext(),ModelSettings.instance().getBuyUrl()),3);
            	dismiss();
            }
        });		        
        
        Button bUpgradeMarket = (Button) findViewById(R.id.ButtonUpgradeMarket);
        bUpgradeMarket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    	    	Intent i = new Intent(Intent.ACTION_VIEW);
    			// Store page for the full package; if no app can handle the market URI, the
    			// exception is printed and the dialog is still dismissed.
    			Uri target = Uri.parse("market://details?id=net.pellaro.android_full");
    		    i.setData(target);   
    		    try
    		    {    		    	
    		    	getContext().startActivity(i);
    		    }catch(ActivityNotFoundException e)
    		    {
    		    	e.printStackTrace();
    		    }
    		    //Hide this dialog
            	dismiss();
            }
        });
        
        Button bContinue = (Button) findViewById(R.id.ButtonContinue);
        bContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dismiss();
            }
        });
    }
}
