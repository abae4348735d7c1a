package android.app.wallpaper;

/**
 * Stands in for the SDK 36 class that Robolectric's ShadowWallpaperManager names in its method
 * signatures; SDK 35 lacks it, so WallpaperManager could not load under Robolectric without it.
 */
public final class WallpaperDescription {
}
