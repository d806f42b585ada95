/*
 * Draws a loading spinner: a centre circle ringed by six circles whose colours step one place per
 * animation cycle. startAnimation runs a repeating 250 ms animator from 0 to 1. onAnimationUpdate
 * notices each restart, advances colorIndex and invalidates, and onDraw paints the ring starting
 * from that index. The animator repeats until stopAnimation or a new startAnimation cancels it.
 */
package kr.co.lanleto.companity.controls;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import kr.co.lanleto.companity.R;

public class LoadingView extends View implements ValueAnimator.AnimatorUpdateListener
{
    private Paint paint;
    private int[] colors;

    private int colorIndex = 0;
    private int drawIndex;
    private float lastTranslation = 1;

    private ValueAnimator animator;

    /**
     * Field initialisers run after super() returns, so getContext() is already set when this is
     * evaluated and the constructors can read colours from it.
     */
    Resources resources = getContext().getResources();

    public LoadingView(Context context)
    {
        super(context);
        colors = new int[]{resources.getColor(R.color.ylw_loadingView_red),
                resources.getColor(R.color.ylw_loadingView_green),
                resources.getColor(R.color.ylw_loadingView_gray)};
        initPaint();
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        colors = new int[]{resources.getColor(R.color.ylw_loadingView_red),
                resources.getColor(R.color.ylw_loadingView_green),
                resources.getColor(R.color.ylw_loadingView_gray)};
        initPaint();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        colors = new int[]{resources.getColor(R.color.ylw_loadingView_red),
                resources.getColor(R.color.ylw_loadingView_green),
                resources.getColor(R.color.ylw_loadingView_gray)};
        initPaint();
    }

    //세번째 생성자와 동일하나 defUI 리소스 아이디를 가짐
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        colors = new int[]{resources.getColor(R.color.ylw_loadingView_red),
                resources.getColor(R.color.ylw_loadingView_green),
                resources.getColor(R.color.ylw_loadingView_gray)};
        initPaint();
    }

    private int nextColorIndex(int index)
    {
        // Wraps to 0 after the last colour; with three colours the sequence is 0, 1, 2, 0.
        return index == colors.length - 1 ? 0 : index + 1;
    }

    private void initPaint()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    //로딩 그림 시작
    public void startAnimation()
    {
        // A running animator is cancelled first, so two animators never drive the view at once.
        if (animator != null) animator.cancel();
        PropertyValuesHolder translateHolder = PropertyValuesHolder.ofFloat("translate", 0, 1f);
        animator = ValueAnimator.ofPropertyValuesHolder(translateHolder);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(250);
        animator.addUpdateListener(this);
        animator.start();
    }

    //로딩 그림 중지
    public void stopAnimation()
    {
        if (animator != null) animator.cancel();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation)
    {
        float translation = (float) animation.getAnimatedValue("translate");
        // The value only falls when the animator restarts, so the colour advances once per 250 ms
        // cycle and the frames in between skip redrawing. lastTranslation starts at 1, so the very
        // first update already advances the colour.
        if (translation < lastTranslation)
        {
            colorIndex = nextColorIndex(colorIndex);
            invalidate();
        }
        lastTranslation = translation;
    }

    //로딩 그림 그리기
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        float centerX = width / 2;
        float centerY = height / 2;
        // Integer division: a width and height of 140 give centerX 70, centerY 70 and radius 20.
        float radius = width / 7;

        // 0.5 and 0.866 are cos 60° and sin 60°, which place the outer circles at 60° steps around
        // the centre; with the numbers above, dx1 = 25 and dy1 ≈ 43.3.
        float dx1 = (float) ((centerX - radius) * 0.5);
        float dy1 = (float) ((centerY - radius) * 0.866);

        // The centre always uses the third colour, whatever colorIndex is.
        paint.setColor(colors[2]);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // Outer circles go clockwise from the upper left, and each takes the next colour, so three
        // colours repeat twice around the ring; colorIndex 1 gives 1, 2, 0, 1, 2, 0.
        paint.setColor(colors[colorIndex]);
        canvas.drawCircle(centerX - dx1, centerY - dy1, radius, paint);

        drawIndex = nextColorIndex(colorIndex);
        paint.setColor(colors[drawIndex]);
        canvas.drawCircle(centerX + dx1, centerY - dy1, radius, paint);

        drawIndex = nextColorIndex(drawIndex);
        paint.setColor(colors[drawIndex]);
        // Horizontal neighbours sit centerX - radius from the centre, so with width 140 they reach
        // the view's edge (x 120 plus radius 20 is 140).
        canvas.drawCircle(centerX + (centerX - radius), centerY, radius, paint);

        drawIndex = nextColorIndex(drawIndex);
        paint.setColor(colors[drawIndex]);
        canvas.drawCircle(centerX + dx1, centerY + dy1, radius, paint);

        drawIndex = nextColorIndex(drawIndex);
        paint.setColor(colors[drawIndex]);
        canvas.drawCircle(centerX - dx1, centerY + dy1, radius, paint);

        drawIndex = nextColorIndex(drawIndex);
        paint.setColor(colors[drawIndex]);
        canvas.drawCircle(centerX - (centerX - radius), centerY, radius, paint);
    }
}
