/*
 * Linear layout that paints the same edge scrim as ScrimInsetsFrameLayout. initAttributes loads
 * the drawable, fitSystemWindows stores the system-window insets and turns drawing on, and draw
 * paints four strips over the children's edges. The drawable's callback is set only while the view
 * is attached to a window.
 */
package seven.quranamharic.music.sh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
        private Drawable scrimDrawable;
        /**
         * Null until fitSystemWindows runs, and draw paints no scrim before then.
         */
        private Rect insets;
        /**
         * Reused for all four strips, so draw creates no Rect per frame.
         */
        private Rect scrimBounds = new Rect();
        private InsetsCallback insetsCallback;


        public interface InsetsCallback
        {
        }


        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
        {
                super(context, attrs);
                initAttributes(context, attrs, 0);
        }


        public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
        {
                super(context, attrs, defStyle);
                initAttributes(context, attrs, defStyle);
        }


        private void initAttributes(Context context, AttributeSet attrs, int defStyle)
        {
                // This reads the ScrimInsetsFrameLayout styleable, so both layouts take the same
                // attributes.
                TypedArray attributes = context.obtainStyledAttributes(attrs,
                                                                       R.styleable.
                                                                           ScrimInsetsFrameLayout,
                                                                       defStyle, 0);

                if (null == attributes)
                        return;

                scrimDrawable =
                        attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
                attributes.recycle();
                // Drawing stays off until insets arrive. fitSystemWindows turns it on only when a
                // drawable was found.
                setWillNotDraw(true);
        }


        @Override
        public void draw(Canvas canvas)
        {
                super.draw(canvas);

                int width  = getWidth();
                int height = getHeight();

                if ((null == insets) || (null == scrimDrawable))
                        return;

                // Translating by the scroll offset keeps the strips on the visible edges while
                // content scrolls. The restore call undoes it before returning.
                int restoreCount = canvas.save();
                canvas.translate(getScrollX(), getScrollY());

                // Top.
                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                // Bottom.
                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                // Left.
                scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                // Right.
                scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                canvas.restoreToCount(restoreCount);
        }


        @Override
        protected boolean fitSystemWindows(Rect insets)
        {
                // Copied, so later changes to the passed Rect do not alter what is drawn.
                // Returning true consumes the insets, so children do not receive them.
                this.insets = new Rect(insets);

                setWillNotDraw(scrimDrawable == null);
                ViewCompat.postInvalidateOnAnimation(this);

                return (true);
        }


        @Override
        protected void onAttachedToWindow()
        {
                super.onAttachedToWindow();

                // The callback lets a changing drawable ask this view to redraw. It is cleared on
                // detach so the drawable keeps no reference to a detached view.
                if (null != scrimDrawable)
                        scrimDrawable.setCallback(this);
        }


        @Override
        protected void onDetachedFromWindow()
        {
                super.onDetachedFromWindow();

                if (null != scrimDrawable)
                        scrimDrawable.setCallback(null);
        }


        public void setOnInsetsCallback(InsetsCallback insetsCallback)
        {
                this.insetsCallback = insetsCallback;
        }
}
