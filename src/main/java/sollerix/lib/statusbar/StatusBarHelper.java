package sollerix.lib.statusbar;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class StatusBarHelper {

    /**
     * Sets the state of notification panel.
     * 
     * @param context
     *            - the context used to get the status bar service.
     * @param expand
     *            - true to expand, false to collapse.
     */
    public static void setStatusBarExpanded(Context context, boolean expand) {

	String methodName = "";

	// Above API level 16 the panel methods are named expandNotificationsPanel and collapsePanels;
	// older releases name them expand and collapse.
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
	    methodName = ((expand) ? "expandNotificationsPanel" : "collapsePanels");
	} else {
	    methodName = ((expand) ? "expand" : "collapse");
	}

	// Any reflection or service failure is swallowed, so the call then does nothing.
	try {
	    Object statusBarService = context.getSystemService("statusbar");
	    Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");

	    Method expandMethod = statusbarManager.getMethod(methodName);

	    if (expandMethod == null) {
		return;
	    }

	    expandMethod.invoke(statusBarService);
	} catch (Exception e) {
	    
	}
    }
}
