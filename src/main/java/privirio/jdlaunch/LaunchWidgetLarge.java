/*
 * On enable, runs the base provider's handling, then sets DataStore's large-widget flag, which the
 * small size clears.
 */
package privirio.jdlaunch;

import android.content.Context;

import privirio.jdlaunch.ui.widget.ProductsWidgetProvider;
import privirio.jdlaunch.utils.DataStore;

/**
 * The large size of the product widget.
 */
public class LaunchWidgetLarge extends ProductsWidgetProvider {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DataStore.saveIsLargeWidget(context, true);
    }
}
