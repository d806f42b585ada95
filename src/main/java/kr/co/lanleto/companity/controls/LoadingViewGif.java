/*
 * An image view that paints a filled circle in the theme colour behind its image, so the loading
 * GIF sits on a disc. applySelectedColor switches the disc to the company_selected colour and
 * redraws it; clearImage removes the GIF but leaves the disc.
 */
package kr.co.lanleto.companity.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DecodeFormat;

import kr.co.lanleto.companity.ImageLoader;
import kr.co.lanleto.companity.R;
import kr.co.lanleto.companity.common.AppUtils;

public class LoadingViewGif extends AppCompatImageView
{
    private Paint paint;

    public LoadingViewGif(Context context)
    {
        super(context);
        initPaint();
    }

    public LoadingViewGif(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPaint();
    }

    public LoadingViewGif(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(AppUtils.resolveAttribute2(getContext(), R.attr.theme_color));
    }

    public void loadAnimation()
    {
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, so the GIF is requested at its own
        // size.
        ImageLoader.with(getContext()).asGif().format(DecodeFormat.PREFER_ARGB_8888).load(R.drawable.loading_anim).diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(this);
    }

    public void applySelectedColor()
    {
        paint.setColor(ContextCompat.getColor(getContext(), R.color.company_selected));
        invalidate();
    }

    public void clearImage()
    {
        setImageDrawable(null);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circle is sized from the width alone, with a diameter equal to the width and
        // touching the top edge. It is drawn before super.onDraw, so the image lands on top of it.
        final int width = getWidth();
        final float centerX = (float) (width) / 2f;
        final float centerY = (float) (width) / 2f;
        final float radius = (float) (width) / 2f;
        canvas.drawCircle(centerX, centerY, radius, paint);
        super.onDraw(canvas);
    }
}
