package com.iqiyi.amoeba.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.h;
import com.a.a.d.m;
import com.a.a.g.g;
import com.a.a.k;
import com.a.a.l;

/**
 * Request manager whose builders are PickerRequestBuilder. Each inherited factory is overridden to
 * route through a typed method, and the casts rely on the superclass producing that type.
 */
public class PickerRequestManager extends l {

    @Override
    public k a(Class resourceClass) {
        return asPickerType(resourceClass);
    }

    @Override
    public k a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public k a(String string) {
        return loadString(string);
    }

    @Override
    public l b(g requestOptions) {
        return withDefaultRequestOptions(requestOptions);
    }

    @Override
    public k f() {
        return asBitmap();
    }

    @Override
    public k g() {
        return asDecodedResource();
    }

    @Override
    public k h() {
        return asDrawable();
    }

    public PickerRequestManager(com.a.a.e_2 glide, h requestTracker, m lifecycle, Context context) {
        super(glide, requestTracker, lifecycle, context);
    }

    public <ResourceType> PickerRequestBuilder<ResourceType> asPickerType(Class<ResourceType> resourceClass) {
        // The new builder receives this manager as its request manager, alongside the inherited a
        // and b fields.
        return new PickerRequestBuilder<>(a, this, resourceClass, b);
    }

    public PickerRequestManager withDefaultRequestOptions(g requestOptions) {
        return (PickerRequestManager) super.b(requestOptions);
    }

    public PickerRequestBuilder<Bitmap> asBitmap() {
        return (PickerRequestBuilder<Bitmap>) super.f();
    }

    public PickerRequestBuilder<com.a.a.c.d.e.c_2> asDecodedResource() {
        return (PickerRequestBuilder<com.a.a.c.d.e.c_2>) super.g();
    }

    public PickerRequestBuilder<Drawable> asDrawable() {
        return (PickerRequestBuilder<Drawable>) super.h();
    }

    public PickerRequestBuilder<Drawable> loadString(String string) {
        return (PickerRequestBuilder<Drawable>) super.a(string);
    }

    public PickerRequestBuilder<Drawable> loadResourceId(Integer resourceId) {
        return (PickerRequestBuilder<Drawable>) super.a(resourceId);
    }

    @Override
    protected void a(g requestOptions) {
        // Default options are always stored as PickerRequestOptions
        if (requestOptions instanceof PickerRequestOptions) {
            super.a(requestOptions);
        } else {
            // Any other options are passed into a fresh PickerRequestOptions before reaching the
            // superclass.
            super.a(new PickerRequestOptions().withRequestOptions(requestOptions));
        }
    }
}
