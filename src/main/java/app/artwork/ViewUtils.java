/*
 * Small view helpers. One inflates a label row and sets its text. The other checks through
 * UiModeManager whether the device is in car UI mode.
 */
package app.artwork;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvitro.loudplayer.R;

public abstract class ViewUtils {
	/**
	 * Read once at class load from the system display metrics.
	 */
	private static float density = Resources.getSystem().getDisplayMetrics().density;

	public static View createLabelView(Context context, ViewGroup parent, String label) {
		final View treeItem = (LayoutInflater.from(context).inflate(R.layout.node_label, parent, false));
		((TextView)treeItem.findViewById(R.id.label)).setText(label);
		return treeItem;
	}

	public static boolean isCarMode(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
	}

}
