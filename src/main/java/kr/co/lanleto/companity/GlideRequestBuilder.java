package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import c.a.a.v.f_2;

/**
 * Request builder whose option calls are applied through {@link GlideRequestOptions}.
 *
 * @param <TranscodeType> The type of resource that will be loaded as a result of the request.
 */
public class GlideRequestBuilder<TranscodeType> extends c.a.a.l<TranscodeType> implements Cloneable {

  /**
   * Package-private, so only code in this package can construct a builder.
   */
  GlideRequestBuilder(
      c.a.a.e_2 glide,
      c.a.a.m requestManager,
      Class<TranscodeType> transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Every option method here follows one pattern. If a() already yields a GlideRequestOptions,
   * that object is changed directly; otherwise h is applied onto a new GlideRequestOptions first.
   * Either way the result is stored back into h. After the first such call, later calls such as
   * fallback, centerCrop and override therefore keep working on one options object.
   */
  public GlideRequestBuilder<TranscodeType> centerCrop() {
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .centerCrop();
    return this;
  }

  public GlideRequestBuilder<TranscodeType> error(int resourceId){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .a(resourceId);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> errorDrawable(Drawable drawable){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .a(drawable);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> fitCenter() {
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .fitCenter();
    return this;
  }

  public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .optionalCenterCrop();
    return this;
  }

  public GlideRequestBuilder<TranscodeType> loadUri(Uri uri){
    super.a(uri);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> transform(c.a.a.r.b_2 transformation){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .transform(transformation);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> key(c.a.a.r.h key){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .a(key);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> bitmapTransform(c.a.a.r.m<Bitmap> transformation){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .a(transformation);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> downsample(c.a.a.r.o.i strategy){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .a(strategy);
    return this;
  }

  /**
   * Calls super and returns this, so the chain keeps the GlideRequestBuilder type.
   */
  @SuppressWarnings("unchecked")
  @Override
  public GlideRequestBuilder<TranscodeType> a( f_2<TranscodeType> requestListener) {
    super.a(requestListener);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public GlideRequestBuilder<TranscodeType> a( c.a.a.v.g_2 requestOptions) {
    super.a(requestOptions);
    return this;
  }

  public <T> GlideRequestBuilder<TranscodeType> setTransformation(Class<T> aClass, c.a.a.r.m<T> transformation){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .setTransformation(aClass,transformation);
    return this;
  }
  /**
   * Unlike the a(Object) and a(String) overloads, this one casts super's result instead of
   * returning this.
   */
  @SuppressWarnings("unchecked")
  @Override
  public GlideRequestBuilder<TranscodeType> a(Integer model) {
    return (GlideRequestBuilder<TranscodeType>) super.a(model);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> a(Object model) {
    super.a(model);
    return this;
  }

  @Override
  public GlideRequestBuilder<TranscodeType> a(String string) {
    super.a(string);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> setCache(boolean enabled){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .a(enabled);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> placeholder(int resourceId){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .placeholder(resourceId);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> override(int width, int height){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .a(width,height);
    return this;
  }

  /**
   * Forwards to super.b, not super.a, and casts the result.
   */
  @SuppressWarnings("unchecked")
  public GlideRequestBuilder<TranscodeType> listener(f_2<TranscodeType> requestListener) {
    return (GlideRequestBuilder<TranscodeType>) super.b(requestListener);
  }

  public GlideRequestBuilder<TranscodeType> skipMemory(boolean skip){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .b(skip);
    return this;
  }

  public GlideRequestBuilder<TranscodeType> dontAnimate(){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .dontAnimate();
    return this;
  }

  public GlideRequestBuilder<TranscodeType> fallback(int resourceId){
    h = (a() instanceof GlideRequestOptions
            ? (GlideRequestOptions) a()
            : new GlideRequestOptions().a(h))
            .c(resourceId);
    return this;
  }

  /**
   * Only narrows the return type; the cloned builder shares nothing the cast changes.
   */
  @SuppressWarnings({"CheckResult", "unchecked"})
  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return (GlideRequestBuilder<TranscodeType>) super.clone();
  }
}
