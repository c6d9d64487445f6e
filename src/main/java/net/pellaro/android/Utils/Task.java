/*
 * Runs work on a background thread and reports back on the main thread. A static registry per
 * Context and id lets a screen reattach to a task that is still running. getOrCreate returns the
 * running task for that id or registers a new one, and run starts the thread. finish, posted to
 * the main looper, removes the task and calls the listener. cancelAll drops a context's whole
 * registry and marks its tasks cancelled, so their later finish does nothing. An optional
 * ProgressDialog is shown at once or after a delay and is dismissed on finish or cancel.
 */
package net.pellaro.android.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Runs a callable off the UI thread and hands the result to its listener on the UI thread.
 * Tasks are registered per context and id: while a task runs, getOrCreate returns that same task.
 * A finished or cancelled task leaves the registry before its listener is called.
 */
public class Task<T> {

	public static interface TaskListener<T> {
		void onTaskFinished(Task<T> task);
	}

	// Only touched on the UI thread.
	protected static HashMap<Context, SparseArray<Task<?>>> tasks = new HashMap<Context, SparseArray<Task<?>>>();

	protected Handler handler = new Handler(Looper.getMainLooper());
	protected Context ctx;
	protected int id;
	protected TaskListener<T> listener;
	protected ProgressDialog progressDialog;
	protected int progressDelay = 0;
	protected Runnable showProgress;

	protected boolean running = false;
	protected boolean cancelled = false;
	protected T result;
	protected Exception error;

	protected Task(Context ctx, TaskListener<T> listener, int id) {
		this.ctx = ctx;
		this.listener = listener;
		this.id = id;
	}

	@SuppressWarnings("unchecked")
	public static <T> Task<T> getOrCreate(Context ctx, TaskListener<T> listener, int id) {
		SparseArray<Task<?>> list = tasks.get(ctx);
		if (list == null) {
			list = new SparseArray<Task<?>>();
			tasks.put(ctx, list);
		}
		Task<T> task = (Task<T>) list.get(id);
		// A finished task under the same id is replaced rather than reused, so its old result and
		// error do not carry into a new run. A running task keeps its original listener, and the
		// listener passed here is not set on it.
		if (task == null || !task.running) {
			task = new Task<T>(ctx, listener, id);
			list.put(id, task);
		}
		return task;
	}

	/**
	 * The context itself is the listener.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Task<T> getOrCreate(Context ctx, int id) {
		return getOrCreate(ctx, (TaskListener<T>) ctx, id);
	}

	/**
	 * Cancelled tasks never call their listener.
	 */
	public static void cancelAll(Context ctx) {
		SparseArray<Task<?>> list = tasks.remove(ctx);
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Task<?> task = list.valueAt(i);
			// Clearing running makes getTaskExecuting stop counting the task. The worker thread
			// keeps going, and finish discards its outcome.
			task.cancelled = true;
			task.running = false;
			task.dismissProgress();
		}
	}

	public static int getTaskExecuting(Context ctx) {
		int count = 0;
		SparseArray<Task<?>> list = tasks.get(ctx);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.valueAt(i).running) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Starts the callable on its own thread; a second call while running is ignored.
	 */
	public void run(Context ctx, final Callable<T> callable) {
		if (running) {
			return;
		}
		running = true;
		if (progressDialog != null) {
			showProgress = new Runnable() {
				public void run() {
					// Checked when the dialog is due, so a task that finishes within the delay
					// never shows it.
					if (running) {
						progressDialog.show();
					}
				}
			};
			if (progressDelay > 0) {
				handler.postDelayed(showProgress, progressDelay);
			} else {
				showProgress.run();
			}
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					// An exception, checked or not, is kept in error instead of escaping the
					// thread, and result then stays null.
					result = callable.call();
				} catch (Exception e) {
					error = e;
				}
				handler.post(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}, "Task " + id).start();
	}

	protected void finish() {
		if (cancelled) {
			return;
		}
		running = false;
		dismissProgress();
		SparseArray<Task<?>> list = tasks.get(ctx);
		if (list != null && list.get(id) == this) {
			list.remove(id);
			// An empty registry is dropped so the map no longer holds on to the Context.
			if (list.size() == 0) {
				tasks.remove(ctx);
			}
		}
		if (listener != null) {
			listener.onTaskFinished(this);
		}
	}

	protected void dismissProgress() {
		if (showProgress != null) {
			handler.removeCallbacks(showProgress);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the window was already gone
			}
		}
	}

	public void setProgressDialog(ProgressDialog dialog) {
		setProgressDialog(dialog, 0);
	}

	public void setProgressDialog(ProgressDialog dialog, int delayMs) {
		progressDialog = dialog;
		progressDelay = delayMs;
	}

	/**
	 * May be called from the task's own thread.
	 */
	public void setProgress(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(percent);
				}
			}
		});
	}

	public boolean running() {
		return running;
	}

	public boolean failed() {
		return error != null;
	}

	public Exception getError() {
		return error;
	}

	public T getResult() {
		return result;
	}

	public int getTaskId() {
		return id;
	}
}
