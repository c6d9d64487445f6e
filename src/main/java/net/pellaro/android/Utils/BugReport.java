/*
 * Gathers an exception and context about the running app into one plain-text report. The exception
 * may be null; the report then leaves out the exception lines and the stack trace and keeps only
 * the context lines. Each call to getReportBody reads the activity name, which is empty by
 * default, together with the package version, the Build fields and the ModelSettings username.
 */
package net.pellaro.android.Utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;

/**
 * Plain-text bug report: the exception with its stack trace, the screen it came from, the app
 * version, the device and the user. Built off the UI thread by DialogAlert.
 */
public class BugReport {

	private Exception exception;
	private App app;
	private String activityName = "";

	public BugReport(Exception e, App app) {
		this.exception = e;
		this.app = app;
	}

	public void setActivityName(String className) {
		this.activityName = className;
	}

	public String getReportBody() {
		StringBuilder sb = new StringBuilder();
		if (exception != null) {
			sb.append("Exception: ").append(exception.getClass().getName()).append("\n");
			sb.append("Message: ").append(exception.getMessage()).append("\n");
		}
		sb.append("Activity: ").append(activityName).append("\n");
		sb.append("App: ").append(app.getPackageName()).append(" ").append(getVersion()).append("\n");
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
				.append(" (").append(Build.DEVICE).append(")\n");
		sb.append("User: ").append(ModelSettings.instance().getUsername()).append("\n");
		if (exception != null) {
			StringWriter trace = new StringWriter();
			// printStackTrace also prints the "Caused by" chain, so every cause ends up in the
			// report.
			exception.printStackTrace(new PrintWriter(trace));
			sb.append("\nStack trace:\n").append(trace.toString());
		}
		return sb.toString();
	}

	/**
	 * "versionName (versionCode)", or "unknown" when the package cannot be read.
	 */
	private String getVersion() {
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}
}
