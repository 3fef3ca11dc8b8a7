/*
 * Adds a "Logout" side-menu entry that asks for confirmation in a dialog. Confirming starts
 * LoginActivity and finishes the current activity, while cancelling only closes the dialog.
 */
package evvero.mobile.modules.trace.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import evvero.mobile.core.ui.sidemenu.SDSideMenuBasicItem;
import evvero.mobile.core.ui.sidemenu.SDSideMenuLayout;
import evvero.mobile.sdwebtrace.R;

public class LogoutMenuItem extends SDSideMenuBasicItem {

	public LogoutMenuItem() {
		super("Logout", R.drawable.menu_logout_black, R.drawable.menu_logout_black);
	}
	
	@Override
	public void execute(final Context context, SDSideMenuLayout menuLayout) {
		AlertDialog alert = new AlertDialog.Builder(context)
		.setMessage(R.string.logout_confirmation_message)
		.setTitle(R.string.logout_confirmation_title)
		.setPositiveButton(R.string.logout_confirmation_positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
				((Activity) context).finish();
			}
		}).setNegativeButton(R.string.logout_confirmation_negative_button, null).create();
		
		alert.show();
	}
	
}
