/*
 * Hooks for one RequestService call: prepare, editParameters and execute run in that order on the
 * background task, then post runs on success or onError on failure. editParameters defaults to
 * doing nothing, and onError prints the trace and shows the error through Util.
 */
package net.pellaro.android.Utils;

import android.app.Activity;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class RequestServiceCallback {

	public abstract void prepare(XmlSerializer serializer)
			throws IllegalArgumentException, IllegalStateException, IOException;

	public void editParameters(HashMap<String, String> parameters) {

	}

	public abstract Object execute(Request request)
			throws XmlPullParserException, IOException, ExceptionLoopsUnrechable;

	public abstract void post(Task<Object> task);

	public void onError(Activity act, Exception e) {
		e.printStackTrace();

		Util.showError(act, e);
	}

}
