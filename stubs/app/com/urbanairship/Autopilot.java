/*
 * Stand-in for the Airship SDK's Autopilot, which no registry here serves: it takes Airship off with
 * the Autopilot that the manifest meta-data "com.urbanairship.autopilot" names.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public abstract class Autopilot {

    public static void automaticTakeOff(Application application) {
        try {
            String name = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.urbanairship.autopilot");
            Autopilot autopilot = (Autopilot) Class.forName(name).getDeclaredConstructor().newInstance();
            UAirship.takeOff(application, autopilot.createAirshipConfigOptions(application));
            autopilot.onAirshipReady(UAirship.shared());
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Airship autopilot could not start", e);
        }
    }

    public void onAirshipReady(UAirship airship) {
    }

    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
