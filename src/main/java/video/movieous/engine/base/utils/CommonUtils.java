package video.movieous.engine.base.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Random;

public final class CommonUtils {
    private static final Random RANDOM = new Random();

    /**
     * The host of the url, or null for none.
     */
    public static String getDomain(String url) {
        // Also null when the url has no host part.
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * A uniform value in [min, max].
     */
    public static int randomInt(int min, int max) {
        // max must be at least min; a range wider than Integer.MAX_VALUE overflows. Example:
        // randomInt(3, 5) gives 3, 4 or 5.
        return min + RANDOM.nextInt(max - min + 1);
    }
}
