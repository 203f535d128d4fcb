package host;

import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native decoder of the gif-drawable library under Robolectric: the library's
 * .so is built for Android only and cannot load on this JVM, so GifImageView would fail on its
 * first picture. A resource or URI set on a GifImageView is shown as the plain ImageView shows
 * it, as the library itself does for a picture that is not a GIF. Use with
 * {@code @Config(shadows = GifStandIn.class, instrumentedPackages = "pl.droidsonroids.gif")}.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class GifStandIn {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }

    @Implementation
    protected static boolean setGifImageUri(ImageView view, Uri uri) {
        return false;
    }
}
