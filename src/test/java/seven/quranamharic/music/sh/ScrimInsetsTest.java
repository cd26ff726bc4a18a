/*
 * Draws both scrim inset layouts onto a white bitmap and checks that the inset colour is painted
 * over the top and bottom inset bands while the middle stays white; native graphics mode is needed
 * so the bitmap holds real pixels.
 */
package seven.quranamharic.music.sh;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    /**
     * Equals the #ff102030 passed as insetForeground below, so painted pixels compare equal to it.
     */
    private static final int SCRIM = 0xff102030;

    @Test
    public void bothLayoutsPaintTheScrimOverTheInsetBands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff102030").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, attributes);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, attributes);
        // Insets of 10 at the top and 5 at the bottom give bands of rows 0 to 9 and 95 to 99 in
        // the 100 pixel view; rows 5 and 97 fall in them and row 50 does not.
        frame.fitSystemWindows(new Rect(0, 10, 0, 5));
        linear.fitSystemWindows(new Rect(0, 10, 0, 5));

        for (ViewGroup layout : new ViewGroup[] {frame, linear}) {
            Bitmap bitmap = draw(layout);
            assertEquals(SCRIM, bitmap.getPixel(50, 5));
            assertEquals(Color.WHITE, bitmap.getPixel(50, 50));
            assertEquals(SCRIM, bitmap.getPixel(50, 97));
        }
    }

    private static Bitmap draw(View view) {
        // An exact 100 by 100 size fixes where the bands fall.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background makes any pixel the view does not paint read as WHITE.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
