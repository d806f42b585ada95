package kr.co.lanleto.companity;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/**
 * Entry point for image requests; use ImageLoader.with(..) to get an {@link ImageRequests}.
 */
public final class ImageLoader {
  /**
   * Each overload casts the result to ImageRequests, which throws ClassCastException if the
   * returned object is of any other type.
   */
  public static ImageRequests with(Activity activity) {
    return (ImageRequests) c.a.a.e_2.a(activity);
  }

  public static ImageRequests with(Context context) {
    return (ImageRequests) c.a.a.e_2.e(context);
  }

  public static ImageRequests with(View view) {
    return (ImageRequests) c.a.a.e_2.a(view);
  }

  public static ImageRequests with(FragmentActivity activity) {
    return (ImageRequests) c.a.a.e_2.a(activity);
  }
}
