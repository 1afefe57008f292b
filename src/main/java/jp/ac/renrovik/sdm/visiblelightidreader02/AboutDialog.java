/*
 * Shows a dialog whose title and layout come from resources, and fills its version field with the
 * versionName that the package manager reports for this app's own package.
 */
package jp.ac.renrovik.sdm.visiblelightidreader02;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

/**
 * About dialog: the app's version name from the manifest and the copyright text.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Context context) {
		super(context);
		setTitle(R.string.about_title);
		setContentView(R.layout.dialog_about);
		TextView textViewVersion = (TextView) findViewById(R.id.textViewAboutVersion);
		try {
			PackageInfo packageInfo
				= context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			textViewVersion.setText(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
