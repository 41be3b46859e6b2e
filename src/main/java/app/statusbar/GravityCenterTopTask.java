/*
 * Pins the service's overlay window to the top centre by rewriting gravity on the shared
 * service.layoutParams and reapplying those params to rootView through the window manager.
 */
package app.statusbar;

import android.view.Gravity;

import com.nornedor.services.MAccessibilityService;

public class GravityCenterTopTask implements Runnable {
    public final MAccessibilityService service;

    public GravityCenterTopTask(MAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            service.layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP ;
            service.windowManager.updateViewLayout(service.rootView, service.layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
