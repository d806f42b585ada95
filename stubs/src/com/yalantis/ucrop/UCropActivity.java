/*
 * Imitates uCrop's screen with a fixed crop of the centred square, with no moving, scaling or
 * rotating.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for uCrop's com.yalantis.ucrop.UCropActivity (the uCrop library is not served by
 * Maven Central). It shows the centred square of the source image; its button writes that square
 * as a JPEG to the output file (a file Uri, as uCrop's) and returns RESULT_OK with the output under UCrop.EXTRA_OUTPUT_URI.
 * Back returns RESULT_CANCELED and leaves the output untouched. No gestures: the crop is fixed.
 */
public class UCropActivity extends Activity {

    public static final int NONE = 0;
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri input = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        final Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Bundle options = getIntent().getBundleExtra(UCrop.EXTRA_OPTIONS);
        if (options == null)
            options = new Bundle();

        Bitmap source = null;
        try {
            InputStream in = getContentResolver().openInputStream(input);
            source = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // An image that cannot be decoded ends with RESULT_CANCELED, where uCrop answers
        // UCrop.RESULT_ERROR.
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        // For example, a 400x300 source gives a side of 300 and a left edge at 50, top edge at 0.
        cropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(options.getInt(UCrop.Options.TOOLBAR_COLOR, Color.BLACK));
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(cropped);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(android.R.string.ok);
        done.setBackgroundColor(options.getInt(UCrop.Options.ACTIVE_WIDGET_COLOR, Color.GRAY));
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    OutputStream out = new FileOutputStream(output.getPath());
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
                finish();
            }
        });
        root.addView(done, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
        if (options.containsKey(UCrop.Options.STATUS_BAR_COLOR))
            getWindow().setStatusBarColor(options.getInt(UCrop.Options.STATUS_BAR_COLOR));
    }
}
