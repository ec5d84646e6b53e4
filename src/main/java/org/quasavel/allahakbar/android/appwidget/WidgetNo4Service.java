/*
 * Supplies the list data for WidgetNo4 by handing each adapter intent, with its instance id, to a
 * TimeCardRemoteViewsFactory.
 */
package org.quasavel.allahakbar.android.appwidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetNo4Service extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TimeCardRemoteViewsFactory(this, intent);
	}
}
