package permission.util;

/**
 * Continues a permission request that was paused to show the rationale.
 */
public interface PermissionCallback {
    void requestPermission();
}
