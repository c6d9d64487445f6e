/*
 * Fetches a file from any URL with a plain GET, reusing Request's shared client and cookies. Every
 * status other than 200 is treated as unreachable, with the status code added to the message.
 */
package net.pellaro.android.Utils;

import android.app.Activity;

import net.pellaro.android.R;

import org.apache.http.client.methods.HttpGet;

/**
 * Downloads one absolute URL; the body is kept for getContentAsFile. It carries no server
 * messages, so it needs no App.
 */
public class FileRequest extends Request {

	protected String url;

	public FileRequest(Activity act, String url) {
		super(act, null);
		this.url = url;
	}

	@Override
	public void run() throws ExceptionLoopsUnrechable {
		execute(new HttpGet(url));
		if (status != 200) {
			throw new ExceptionLoopsUnrechable(act.getString(R.string.error_server_unreacheable) + " (" + status + ")");
		}
	}
}
