/*
 * Edits a bank's name in a full-screen dialog. The field starts with the current name, and every
 * edit is written straight to the ModelBank. There is no confirm or cancel step, so closing the
 * dialog keeps whatever was typed.
 */
package net.pellaro.android.Views;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import net.pellaro.android.Models.ModelBank;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class DialogChangeName extends Dialog {

	private EditText editName;
	private ModelBank bank;
	

	public DialogChangeName(Context context,ModelBank bank)  {
		super(context,R.style.PellaroThemeDialog);
		this.bank = bank;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);  
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.dialog_bank_name);
		editName = (EditText) findViewById(R.id.EditName);
		editName.setText(bank.getName());
		editName.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {		
			}
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			// Runs after each keystroke or paste, so clearing the field sets the name to an empty
			// string.
			public void afterTextChanged(Editable s) {
				bank.setName(s.toString());
			}
		});
		Util.changeFont((ViewGroup)getWindow().getDecorView());
	}
	
}
