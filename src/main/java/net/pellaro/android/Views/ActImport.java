/*
 * Subclass of ActBrowser that adds no behaviour; onCreate only calls the parent.
 */
package net.pellaro.android.Views;

import android.os.Bundle;

public class ActImport extends ActBrowser {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
