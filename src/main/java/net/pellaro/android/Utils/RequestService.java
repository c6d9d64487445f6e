/*
 * Runs a named remote service call on a background Task tied to an activity. The callback's
 * prepare writes an XML parameter document, which is sent with the service name through Request,
 * and the callback's execute then reads the Request's result. The Task listener passes a failure
 * to onError and a success to post. A progress dialog, titled by a resource id and given
 * progressDelay, is attached only when a title was supplied.
 */
package net.pellaro.android.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Xml;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.pellaro.android.App;

import org.xmlpull.v1.XmlSerializer;

public class RequestService {

	Activity act;
	/**
	 * -1 means no progress dialog; any other value is used as the dialog's title resource.
	 */
	int progressTitle = -1;
	int progressDelay = 0;

	public RequestService(Activity act) {
		this.act = act;
	}

	public RequestService(Activity act, int progressTitle) {
		this.act = act;
		this.progressTitle = progressTitle;
	}

	public void setProgressDelay(int delay) {
		this.progressDelay = delay;
	}

	protected App app() {
		return (App) this.act.getApplication();
	}

	public void execute(final String serviceName,
			final int requestId, final RequestServiceCallback serviceCallback) {

		// Only one request runs at a time: if Task reports work already executing for this
		// activity, the call is dropped and no callback method is called.
		if (Task.getTaskExecuting(this.act) > 0) {
			return;
		}

		Task.TaskListener<Object> callback = new Task.TaskListener<Object>() {
			@Override
			public void onTaskFinished(Task<Object> task) {

				if (task.failed()) {
					serviceCallback.onError(RequestService.this.act,
							task.getError());
				} else {
					serviceCallback.post(task);
				}
			}
		};

		final Task<Object> request = Task.getOrCreate(
				this.act, callback, requestId);

		if (this.progressTitle != -1) {
			ProgressDialog progress = new ProgressDialog(act);
			progress.setTitle(this.progressTitle);
			request.setProgressDialog(progress, progressDelay);
		}

		Callable<Object> callable = new Callable<Object>() {
			@Override
			public Object call() throws Exception {

				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serviceCallback.prepare(serializer);
				serializer.endDocument();

				Request req = new Request(RequestService.this.act,
						RequestService.this.app());

				HashMap<String, String> parameters = new HashMap<String, String>();

				parameters.put("service", serviceName);
				parameters.put("parameters", writer.toString());

				// Runs after the two default entries are set, so a callback can override them or
				// add more.
				serviceCallback.editParameters(parameters);

				req.addParameters(parameters);

				req.run();

				return serviceCallback.execute(req);
			}
		};

		request.run(this.act, callable);
	}
}
