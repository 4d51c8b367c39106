package cld.navi;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Restores Android's rule for removeDialog: a managed dialog is dismissed as it is removed. */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
	@Override
	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			dialog.dismiss();
		super.removeDialog(id);
	}
}
