/*
 * Subclass of Glide's RequestBuilder that overrides option and load methods so a chain such as
 * load, fallback, centerCrop, override keeps the GlideRequestBuilder type until into. Most methods
 * call the superclass, which records the setting on this builder, and return this; load(Integer),
 * listener and clone cast super's result instead. The feedback list adapter gets one from
 * ImageLoader.with(...).load(url).
 */
package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Request builder whose option calls return this type, as {@link GlideRequestOptions} does for options.
 *
 * @param <TranscodeType> The type of resource that will be loaded as a result of the request.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Package-private, so only code in this package can create one; the arguments go straight to
   * RequestBuilder.
   */
  GlideRequestBuilder(
      Glide glide,
      RequestManager requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Every option method here follows one pattern: the builder holds its own options, so the
   * option is set on this builder by super, and this is returned so the chain keeps the
   * GlideRequestBuilder type.
   */
  public GlideRequestBuilder<TranscodeType> centerCrop() {
    super.centerCrop();
    return this;
  }

  /**
   * error(int) and error(Drawable) set what is shown when the load fails, from a resource id or
   * from a given drawable.
   */
  public GlideRequestBuilder<TranscodeType> error(int resourceId){
    super.error(resourceId);
    return this;
  }

  @Override
  public GlideRequestBuilder<TranscodeType> error(Drawable drawable){
    super.error(drawable);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> fitCenter() {
    super.fitCenter();
    return this;
  }

  /**
   * Applies the crop only to resource types that have a transformation registered and skips the
   * others, where centerCrop requires one.
   */
  public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
    super.optionalCenterCrop();
    return this;
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(Uri uri){
    super.load(uri);
    return this;
  }

  @Override
  public GlideRequestBuilder<TranscodeType> format(DecodeFormat format){
    super.format(format);
    return this;
  }

  /**
   * The key is mixed into the cache key, so a new key makes Glide load again instead of reusing
   * the cached result.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> signature(Key key){
    super.signature(key);
    return this;
  }

  @Override
  public GlideRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation){
    super.transform(transformation);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy){
    super.diskCacheStrategy(strategy);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequestBuilder<TranscodeType> addListener( RequestListener<TranscodeType> requestListener) {
    super.addListener(requestListener);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequestBuilder<TranscodeType> apply( BaseRequestOptions<?> requestOptions) {
    super.apply(requestOptions);
    return this;
  }

  @Override
  public <T> GlideRequestBuilder<TranscodeType> transform(Class<T> aClass, Transformation<T> transformation){
    super.transform(aClass,transformation);
    return this;
  }
  /**
   * Unlike the load(Object) and load(String) overloads, this one casts super's result instead of
   * returning this.
   */
  @SuppressWarnings("unchecked")
  @Override
  public GlideRequestBuilder<TranscodeType> load(Integer model) {
    return (GlideRequestBuilder<TranscodeType>) super.load(model);
  }

  /**
   * Accepts any model Glide can resolve, such as a URL string, a Uri or a resource id.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> load(Object model) {
    super.load(model);
    return this;
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(String string) {
    super.load(string);
    return this;
  }

  /**
   * When enabled the request does not go to the source and fails if the resource is not cached.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean enabled){
    super.onlyRetrieveFromCache(enabled);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> placeholder(int resourceId){
    super.placeholder(resourceId);
    return this;
  }

  /**
   * Width and height are in pixels; the feedback list passes 150 for both.
   */
  public GlideRequestBuilder<TranscodeType> override(int width, int height){
    super.override(width,height);
    return this;
  }

  /**
   * Replaces any listener set before, unlike addListener, and casts the result.
   */
  @SuppressWarnings("unchecked")
  public GlideRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
    return (GlideRequestBuilder<TranscodeType>) super.listener(requestListener);
  }

  /**
   * When skip is true the result is neither read from nor written to the memory cache.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skip){
    super.skipMemoryCache(skip);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> dontAnimate(){
    super.dontAnimate();
    return this;
  }

  /**
   * Resource shown when the model passed to load is null; the feedback list sets R.drawable.user.
   */
  public GlideRequestBuilder<TranscodeType> fallback(int resourceId){
    super.fallback(resourceId);
    return this;
  }

  /**
   * The copy can be changed without touching this builder; the cast relies on super.clone keeping
   * the runtime class.
   */
  @SuppressWarnings({"CheckResult", "unchecked"})
  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return (GlideRequestBuilder<TranscodeType>) super.clone();
  }
}
