/*
 * Draws a page indicator over a horizontally scrolling RecyclerView: one track dot per item,
 * centred near the bottom edge, plus a single highlight dot. onDrawOver measures how far the first
 * visible child has scrolled off to the left and passes that through an accelerate-decelerate
 * curve. It then hands the result to drawDot, which paints the highlight in the active colour only
 * when the fraction is exactly zero, and in the inactive colour while a scroll is in progress. The
 * last settled position survives between frames in currentPosition.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PageIndicatorDecoration extends RecyclerView.ItemDecoration {

    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * Updated only when a frame is drawn with a zero scroll fraction, so the highlight holds its
     * place during a drag.
     */
    private int currentPosition = 0;
    private final int bottomMargin;
    private final float dotRadius = 3 * density;
    private final float dotSpacing = 8 * density;
    private int activeColor;
    private int inactiveColor;
    private int trackColor;

    private final Interpolator interpolator;
    private final Paint paint;

    public PageIndicatorDecoration(Context context) {
        bottomMargin = (int) (15 * density);
        interpolator = new AccelerateDecelerateInterpolator();

        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        activeColor = ContextCompat.getColor(context, R.color.sky_blue);
        trackColor = ContextCompat.getColor(context, R.color.dark_gray);
        inactiveColor = ContextCompat.getColor(context, R.color.light_gray);
    }

    private void drawTrack(Canvas c, float startX, float startY, int itemCount) {
        paint.setColor(trackColor);

        float x = startX + dotRadius;
        // Centre-to-centre distance. At density 1 this is 3 * 2 + 8 = 14 px, so dots sit at startX
        // + 3, startX + 17, startX + 31, and so on.
        float spacingX = dotRadius * 2 + dotSpacing;

        for (int i = 0; i < itemCount; i++) {
            c.drawCircle(x, startY, dotRadius, paint);
            x += spacingX;
        }
    }

    private void drawDot(Canvas c, float startX, float startY, int currentItemPosition, float movePercentageFraction) {
        float spacingX = dotRadius * 2 + dotSpacing;

        if (movePercentageFraction == 0) {
            paint.setColor(activeColor);
            currentPosition = currentItemPosition;
        } else {
            // While scrolling back, the first visible item is the previous page, so its lower
            // index is replaced by the remembered page; scrolling forward already reports the
            // remembered page.
            if (currentPosition > currentItemPosition) {
                currentItemPosition = currentPosition;
            }
            paint.setColor(inactiveColor);
        }
        float cx = startX + (spacingX * currentItemPosition);

        c.drawCircle(cx + dotRadius, startY, dotRadius, paint);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, androidx.recyclerview.widget.RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // No space is reserved below items, so the dots are drawn over the item content.
        outRect.bottom = 0;
    }

    @Override
    public void onDrawOver(Canvas c, androidx.recyclerview.widget.RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        int itemCount = parent.getAdapter().getItemCount();

        // An empty or single-item adapter draws nothing. The adapter must be set and the layout
        // manager must be a LinearLayoutManager, because of the calls and the cast below.
        if (itemCount > 1) {
            float totalLength = dotRadius * 2 * itemCount;
            float paddingBetweenItems = Math.max(0, itemCount - 1) * dotSpacing;
            float totalDotsWidth = totalLength + paddingBetweenItems;

            // Example at density 1 with 3 items on a 100 px wide list: 18 + 16 = 34 px of dots, so
            // drawing starts at x = 33 and the dots sit 7.5 px above the bottom edge.
            float indicatorStartX = (parent.getWidth() - totalDotsWidth) / 2F;
            float indicatorPosY = parent.getHeight() - bottomMargin / 2F;
            drawTrack(c, indicatorStartX, indicatorPosY, itemCount);

            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

            int activePosition = layoutManager.findFirstVisibleItemPosition();
            if (activePosition == RecyclerView.NO_POSITION) {
                return;
            }

            View activeChild = layoutManager.findViewByPosition(activePosition);
            int left = activeChild.getLeft();
            int width = activeChild.getWidth();

            // share of the page that has been scrolled off to the left
            float progress = (float) (left * -1) / width;
            // A child 200 px wide with left = -50 gives a progress of 0.25. The curve maps 0 to 0,
            // so a settled child keeps the highlight in the active colour.
            float dotPercentage = interpolator.getInterpolation(progress);

            drawDot(c, indicatorStartX, indicatorPosY, activePosition, dotPercentage);
        }
    }
}
