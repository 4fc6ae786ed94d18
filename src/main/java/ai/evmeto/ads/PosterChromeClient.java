package ai.evmeto.ads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.WebChromeClient;

public final class PosterChromeClient extends WebChromeClient {

    /**
     * Returns a transparent 1x1 bitmap as the default video poster.
     */
    public final Bitmap getDefaultVideoPoster() {
        final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        return bitmap;
    }
}
