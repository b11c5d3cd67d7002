/* Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, absent from SDK 35. */
package android.app.wallpaper

class WallpaperDescription
