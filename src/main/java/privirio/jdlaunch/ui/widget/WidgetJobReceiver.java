/*
 * On each alarm broadcast, queues WidgetJobService work with the product request action. It uses
 * the alarm's request code as the job id, so every enqueue joins the same job.
 */
package privirio.jdlaunch.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetJobReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent service = new Intent(context, WidgetJobService.class);
        service.setAction(WidgetJobService.ACTION_WIDGET_REQUEST_PRODUCT);

        WidgetJobService.enqueueWork(
                context,
                WidgetJobService.class,
                WidgetAlarmUtil.WIDGET_JOB_SERVICE_REQUEST_CODE,
                service
        );
    }
}
