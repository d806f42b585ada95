package kr.co.lanleto.companity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Request options whose chained calls return this type, used by {@link GlideRequestBuilder}.
 */
public final class GlideRequestOptions extends c.a.a.v.g_2 implements Cloneable {

  /**
   * Each override narrows the return type so chained calls stay on GlideRequestOptions. The casts
   * hold only while the superclass returns a GlideRequestOptions, normally this same object. I()
   * alone returns this directly after calling super.
   */
  @Override
  public final GlideRequestOptions I() {
    super.I();
    return this;
  }

  @Override
  public final GlideRequestOptions J() {
    return (GlideRequestOptions) super.J();
  }

  @Override
  public final GlideRequestOptions K() {
    return (GlideRequestOptions) super.K();
  }

  @Override
  public final GlideRequestOptions L() {
    return (GlideRequestOptions) super.L();
  }

  @Override
  public final GlideRequestOptions a() {
    return (GlideRequestOptions) super.a();
  }

  @Override
  public final GlideRequestOptions a(float value) {
    return (GlideRequestOptions) super.a(value);
  }

  @Override
  public final GlideRequestOptions a(int resourceId) {
    return (GlideRequestOptions) super.a(resourceId);
  }

  @Override
  public final GlideRequestOptions a(int width, int height) {
    return (GlideRequestOptions) super.a(width, height);
  }

  @Override
  public final GlideRequestOptions a(Drawable drawable) {
    return (GlideRequestOptions) super.a(drawable);
  }

  @Override
  public final GlideRequestOptions a(c.a.a.j value) {
    return (GlideRequestOptions) super.a(value);
  }

  /**
   * Not an override. It gives a readable name to super.a with a c.a.a.r.b_2 argument.
   */
  public final GlideRequestOptions transform(c.a.a.r.b_2 transformation) {
    return (GlideRequestOptions) super.a(transformation);
  }

  @Override
  public final GlideRequestOptions a(c.a.a.r.h key) {
    return (GlideRequestOptions) super.a(key);
  }

  @Override
  public final <T> GlideRequestOptions a(c.a.a.r.i<T> option, T value) {
    return (GlideRequestOptions) super.a(option, value);
  }

  @Override
  public final GlideRequestOptions a(c.a.a.r.m<Bitmap> transformation) {
    return (GlideRequestOptions) super.a(transformation);
  }

  @Override
  public final GlideRequestOptions a(c.a.a.r.o.i strategy) {
    return (GlideRequestOptions) super.a(strategy);
  }

  @Override
  public final GlideRequestOptions a(c.a.a.r.q.c.k strategy) {
    return (GlideRequestOptions) super.a(strategy);
  }

  @Override
  public final GlideRequestOptions a(c.a.a.v.g_2 options) {
    return (GlideRequestOptions) super.a(options);
  }

  @Override
  public final GlideRequestOptions a(Class<?> resourceClass) {
    return (GlideRequestOptions) super.a(resourceClass);
  }

  /**
   * Not an override. It forwards to the two-argument super.a under a readable name.
   */
  public final <T> GlideRequestOptions setTransformation(Class<T> resourceClass, c.a.a.r.m<T> transformation) {
    return (GlideRequestOptions) super.a(resourceClass, transformation);
  }

  @Override
  public final GlideRequestOptions a(boolean enabled) {
    return (GlideRequestOptions) super.a(enabled);
  }

  /**
   * fitCenter, placeholder, centerCrop, dontAnimate and optionalCenterCrop below are new names
   * forwarding to b(), b(int), c(), d() and e(). Callers holding the superclass type reach only
   * those short names.
   */
  public final GlideRequestOptions fitCenter() {
    return (GlideRequestOptions) super.b();
  }

  public final GlideRequestOptions placeholder(int resourceId) {
    return (GlideRequestOptions) super.b(resourceId);
  }

  @Override
  public final GlideRequestOptions b(boolean skip) {
    return (GlideRequestOptions) super.b(skip);
  }

  public final GlideRequestOptions centerCrop() {
    return (GlideRequestOptions) super.c();
  }

  @Override
  public final GlideRequestOptions c(int resourceId) {
    return (GlideRequestOptions) super.c(resourceId);
  }

  @Override
  public final GlideRequestOptions c(boolean enabled) {
    return (GlideRequestOptions) super.c(enabled);
  }

  /**
   * The return type is narrowed for callers; the class implements Cloneable.
   */
  @Override
  public final GlideRequestOptions clone() {
    return (GlideRequestOptions) super.clone();
  }

  public final GlideRequestOptions dontAnimate() {
    return (GlideRequestOptions) super.d();
  }

  public final GlideRequestOptions optionalCenterCrop() {
    return (GlideRequestOptions) super.e();
  }
}
