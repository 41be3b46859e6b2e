/*
 * Pins the service's overlay window to the top start corner by rewriting gravity on the shared
 * service.layoutParams and reapplying them to rootView through the window manager.
 */
package app.statusbar;

import android.view.Gravity;

import com.nornedor.services.MAccessibilityService;

public class GravityTopStartTask implements Runnable {
    public final MAccessibilityService service;

    public GravityTopStartTask(MAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            service.layoutParams.gravity = Gravity.START | Gravity.TOP ;
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
