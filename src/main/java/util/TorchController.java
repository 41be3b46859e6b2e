package util;

import android.hardware.camera2.CameraManager;

/**
 * Torch state that the torch gesture action toggles.
 */
public class TorchController {
    public static boolean torchEnabled = false;
    public static CameraManager cameraManager;
}
