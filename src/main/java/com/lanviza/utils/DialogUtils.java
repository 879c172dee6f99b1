/*
 * Builds themed alert and progress dialogs, and dismisses dialogs without letting errors escape.
 * Both factories wrap the context in a dialog theme chosen by API level.
 */
package com.lanviza.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

public class DialogUtils {

	public static void safeDismiss(DialogInterface dialog) {

		// nothing to dismiss without a dialog; dismissal errors are ignored
		if (dialog != null) {

			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	public static AlertDialog.Builder getDialogBuilder(Context context) {

		AlertDialog.Builder builder;

		// API 14 and later get the device default dialog theme, 11 to 13 get the Holo theme, and
		// older versions get the original dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
					android.R.style.Theme_DeviceDefault_Dialog));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
					android.R.style.Theme_Holo_Dialog));
		} else {

			builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
					android.R.style.Theme_Dialog));
		}

		return builder;
	}

	public static ProgressDialog getProgressDialog(Context context) {

		ProgressDialog dialog;

		// This uses the same API ladder as getDialogBuilder, so change the two together to keep
		// alert and progress dialogs alike.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			dialog = new ProgressDialog(new ContextThemeWrapper(context,
					android.R.style.Theme_DeviceDefault_Dialog));
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			dialog = new ProgressDialog(new ContextThemeWrapper(context,
					android.R.style.Theme_Holo_Dialog));
		} else {

			dialog = new ProgressDialog(new ContextThemeWrapper(context,
					android.R.style.Theme_Dialog));
		}

		return dialog;
	}

}
