package kr.co.lanleto.companity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Narrows the inherited loaders' return types to GlideRequestBuilder, so callers get the app's
 * builder type without casting.
 */
public class MediaType extends c.a.a.m {
    public MediaType(c.a.a.e_2 glide, c.a.a.s.h requestTracker, c.a.a.s.m lifecycle, Context context) {
        super(glide, requestTracker, lifecycle, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        // Every builder made here is a GlideRequestBuilder. The casts in the methods below hold
        // only while the inherited methods build through this one.
        return new GlideRequestBuilder<>(c_4, this, resourceClass, d);
    }

    @Override
    public GlideRequestBuilder<Drawable> a(Integer model) {
        return (GlideRequestBuilder<Drawable>) super.a(model);
    }

    public GlideRequestBuilder<Drawable> loadObject(Object model) {
        return (GlideRequestBuilder<Drawable>) super.a(model);
    }

    @Override
    public GlideRequestBuilder<Drawable> a(String string) {
        return (GlideRequestBuilder<Drawable>) super.a(string);
    }

    @Override
    protected void a(c.a.a.v.g_2 options) {
        // The stored options are always GlideRequestOptions. Options of another type are copied
        // into a new instance, and ones already of that type pass through unchanged.
        super.a(options instanceof GlideRequestOptions
                ? (GlideRequestOptions) options
                : new GlideRequestOptions().a(options));
    }

    @Override
    public GlideRequestBuilder<Bitmap> e() {
        return (GlideRequestBuilder<Bitmap>) super.e();
    }

    @Override
    public GlideRequestBuilder<Drawable> f() {
        return (GlideRequestBuilder<Drawable>) super.f();
    }

    public GlideRequestBuilder<c.a.a.r.q.g.c_2> asGifDrawable() {
        return (GlideRequestBuilder<c.a.a.r.q.g.c_2>) super.g();
    }
}
