package kr.co.lanleto.companity;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Entry point for image requests; use ImageLoader.with(..) to get a {@link MediaType}.
 */
public final class ImageLoader {
  /**
   * Each overload casts the result to MediaType, which throws ClassCastException if the
   * returned object is of any other type.
   */
  public static MediaType with(Activity activity) {
    return (MediaType) Glide.with(activity);
  }

  public static MediaType with(Context context) {
    return (MediaType) Glide.with(context);
  }

  public static MediaType with(View view) {
    return (MediaType) Glide.with(view);
  }

  public static MediaType with(FragmentActivity activity) {
    return (MediaType) Glide.with(activity);
  }
}
