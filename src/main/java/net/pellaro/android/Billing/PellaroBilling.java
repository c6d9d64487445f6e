/*
 * Declares an Activity subclass in the billing package; it has no members.
 */
package net.pellaro.android.Billing;

import android.app.Activity;

public class PellaroBilling extends Activity {
}
