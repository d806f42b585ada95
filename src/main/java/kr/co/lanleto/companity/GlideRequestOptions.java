/*
 * Final RequestOptions subclass whose every method is final and returns GlideRequestOptions, so
 * options can be built in one chain and then passed to apply on a GlideRequestBuilder or on
 * another options object. No method adds behaviour of its own: each delegates to RequestOptions
 * and only the return type changes.
 */
package kr.co.lanleto.companity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls return this type, used by {@link GlideRequestBuilder}.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

  /**
   * Each override narrows the return type so chained calls stay on GlideRequestOptions. The casts
   * hold only while the superclass returns a GlideRequestOptions, normally this same object. lock()
   * alone returns this directly after calling super.
   */
  @Override
  public final GlideRequestOptions lock() {
    super.lock();
    return this;
  }

  /**
   * With auto clone, a change made after lock works on a copy, so callers must keep the returned
   * object rather than this.
   */
  @Override
  public final GlideRequestOptions autoClone() {
    return (GlideRequestOptions) super.autoClone();
  }

  /**
   * Removes every transformation set so far, including crops from centerCrop or fitCenter.
   */
  @Override
  public final GlideRequestOptions dontTransform() {
    return (GlideRequestOptions) super.dontTransform();
  }

  /**
   * Stops Glide from using hardware bitmap configs for this request.
   */
  @Override
  public final GlideRequestOptions disallowHardwareConfig() {
    return (GlideRequestOptions) super.disallowHardwareConfig();
  }

  /**
   * Fit-center only for resource types with a registered transformation; the rest are skipped.
   */
  @Override
  public final GlideRequestOptions optionalFitCenter() {
    return (GlideRequestOptions) super.optionalFitCenter();
  }

  /**
   * Scales the target size by value, which Glide takes from 0 to 1; 0.5 on a 200 by 200 target
   * decodes about 100 by 100.
   */
  @Override
  public final GlideRequestOptions sizeMultiplier(float value) {
    return (GlideRequestOptions) super.sizeMultiplier(value);
  }

  @Override
  public final GlideRequestOptions error(int resourceId) {
    return (GlideRequestOptions) super.error(resourceId);
  }

  /**
   * Fixed decode size in pixels, used instead of the target view's size.
   */
  @Override
  public final GlideRequestOptions override(int width, int height) {
    return (GlideRequestOptions) super.override(width, height);
  }

  @Override
  public final GlideRequestOptions error(Drawable drawable) {
    return (GlideRequestOptions) super.error(drawable);
  }

  /**
   * Relative order in which pending loads are started.
   */
  @Override
  public final GlideRequestOptions priority(Priority value) {
    return (GlideRequestOptions) super.priority(value);
  }

  /**
   * Preferred bitmap format, such as ARGB_8888 or RGB_565.
   */
  @Override
  public final GlideRequestOptions format(DecodeFormat format) {
    return (GlideRequestOptions) super.format(format);
  }

  /**
   * Extra key mixed into the cache key; changing it forces a fresh load.
   */
  @Override
  public final GlideRequestOptions signature(Key key) {
    return (GlideRequestOptions) super.signature(key);
  }

  /**
   * Sets any typed Option; the value must match the option's type T.
   */
  @Override
  public final <T> GlideRequestOptions set(Option<T> option, T value) {
    return (GlideRequestOptions) super.set(option, value);
  }

  @Override
  public final GlideRequestOptions transform(Transformation<Bitmap> transformation) {
    return (GlideRequestOptions) super.transform(transformation);
  }

  @Override
  public final GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideRequestOptions) super.diskCacheStrategy(strategy);
  }

  /**
   * How the source image is scaled down when it is decoded.
   */
  @Override
  public final GlideRequestOptions downsample(DownsampleStrategy strategy) {
    return (GlideRequestOptions) super.downsample(strategy);
  }

  /**
   * Copies the options set on the argument into this object.
   */
  @Override
  public final GlideRequestOptions apply(BaseRequestOptions<?> options) {
    return (GlideRequestOptions) super.apply(options);
  }

  /**
   * Class of resource the data is decoded into.
   */
  @Override
  public final GlideRequestOptions decode(Class<?> resourceClass) {
    return (GlideRequestOptions) super.decode(resourceClass);
  }

  @Override
  public final <T> GlideRequestOptions transform(Class<T> resourceClass, Transformation<T> transformation) {
    return (GlideRequestOptions) super.transform(resourceClass, transformation);
  }

  /**
   * When true, only cached results are used and the load fails otherwise.
   */
  @Override
  public final GlideRequestOptions onlyRetrieveFromCache(boolean enabled) {
    return (GlideRequestOptions) super.onlyRetrieveFromCache(enabled);
  }

  /**
   * fitCenter, placeholder, centerCrop, dontAnimate and optionalCenterCrop below narrow the
   * return types of the superclass methods of the same names.
   */
  public final GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.fitCenter();
  }

  /**
   * Drawable resource shown while the load is in progress.
   */
  public final GlideRequestOptions placeholder(int resourceId) {
    return (GlideRequestOptions) super.placeholder(resourceId);
  }

  /**
   * When true the memory cache is neither read nor written for this request.
   */
  @Override
  public final GlideRequestOptions skipMemoryCache(boolean skip) {
    return (GlideRequestOptions) super.skipMemoryCache(skip);
  }

  public final GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.centerCrop();
  }

  /**
   * Resource shown when the model given to load is null.
   */
  @Override
  public final GlideRequestOptions fallback(int resourceId) {
    return (GlideRequestOptions) super.fallback(resourceId);
  }

  @Override
  public final GlideRequestOptions useAnimationPool(boolean enabled) {
    return (GlideRequestOptions) super.useAnimationPool(enabled);
  }

  /**
   * Independent copy; later changes on it leave this object as it was.
   */
  @Override
  public final GlideRequestOptions clone() {
    return (GlideRequestOptions) super.clone();
  }

  public final GlideRequestOptions dontAnimate() {
    return (GlideRequestOptions) super.dontAnimate();
  }

  public final GlideRequestOptions optionalCenterCrop() {
    return (GlideRequestOptions) super.optionalCenterCrop();
  }
}
