/*
 * Draws a horizontal row of white dots, one per page, for a paged view. The selected dot is full
 * size and opaque, and the others are smaller and half transparent. While a page scroll is in
 * progress, the dot being left and the dot being approached are blended by the scroll fraction.
 * setDotAmount sizes the view through its existing layout params, so it needs those params to be
 * present. onPageScrolled and setSelectedPosition store state and request a redraw that onDraw
 * performs.
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DotIndicatorView extends View{

    /**
     * Sizes come from dimension resources when the view is constructed, and the two radii are
     * truncated to whole pixels.
     */
    private int indicatorRadius = (int) getResources().getDimension(R.dimen.indicator_radius);
    private int selectedRadius = (int) getResources().getDimension(R.dimen.indicator_radius_selected);
    private float dotDistance = getResources().getDimension(R.dimen.indicator_distance);
    /**
     * With dotCount still 0, drawDots draws nothing.
     */
    private int selectedPosition, dotCount=0, scrollPosition;
    private float positionOffset;
    private Paint paint;


    public DotIndicatorView(Context context) {
        super(context);
        paint=new Paint();
        paint.setAntiAlias(true);
    }

    private void drawDots(Canvas canvas, Paint paint){
        int cy = getHeight()/2;

        for(int i=0; i<dotCount; i++)
        {
            // Only the pair of dots around the scroll position is blended. For example, at
            // positionOffset 0.25 the left dot gets offset 0.75, so alpha is 127+95=222 and its
            // radius covers three quarters of the gap to selectedRadius.
            if(positionOffset != 0 &&
               (i == scrollPosition || i == scrollPosition+1)){

                float offset;

                if(i == scrollPosition){
                    offset = 1f-positionOffset;
                }else{
                    offset = positionOffset;
                }

                paint.setColor(Color.argb((int) (127+127*offset), 255, 255, 255));
                // Each centre is shifted by selectedRadius so the first dot at its largest still
                // starts at x=0.
                canvas.drawCircle((i*dotDistance)+selectedRadius, cy,
                        indicatorRadius + (selectedRadius - indicatorRadius) * offset, paint);
            }else {

                if (i == selectedPosition) {
                    paint.setColor(Color.argb(255, 255, 255, 255));
                    canvas.drawCircle((i * dotDistance)+selectedRadius, cy, selectedRadius, paint);
                } else {
                    paint.setColor(Color.argb(127, 255, 255, 255));
                    canvas.drawCircle((i * dotDistance)+selectedRadius, selectedRadius, indicatorRadius, paint);
                }
            }
        }
    }

    public void onPageScrolled(int scrollPosition, float positionOffset){
        this.scrollPosition=scrollPosition;
        this.positionOffset=positionOffset;
        invalidate();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawDots(canvas, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDotAmount(int dotCount){
        this.dotCount=dotCount;
        // Spans every dot centre plus one selected radius on each side. For example, 3 dots,
        // distance 20 and radius 5 give 20*2+10=50.
        getLayoutParams().width= (int) (dotDistance*(dotCount-1)+selectedRadius*2);
        getLayoutParams().height=selectedRadius*2;
        invalidate();
    }

    public void setSelectedPosition(int position){
        selectedPosition = position;
        invalidate();
    }

}
