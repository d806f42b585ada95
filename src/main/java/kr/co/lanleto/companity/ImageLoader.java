package kr.co.lanleto.companity;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Entry point for image requests; use ImageLoader.with(..) to get a {@link GlideRequests}.
 */
public final class ImageLoader {
  /**
   * Each overload casts the result to GlideRequests, which throws ClassCastException if the
   * returned object is of any other type.
   */
  public static GlideRequests with(Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(Context context) {
    return (GlideRequests) Glide.with(context);
  }

  public static GlideRequests with(View view) {
    return (GlideRequests) Glide.with(view);
  }

  public static GlideRequests with(FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }
}
