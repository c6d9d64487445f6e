package net.pellaro.android.Views;

/**
 * One-shot callback run after a successful save; the caller clears it afterwards.
 */
public interface OnBankSaved {
	void onBankSaved();
}
