/*
 * Glide request manager that hands out PickerRequestBuilder instead of the stock builder.
 * Overriding as() is the hook: the superclass's asBitmap, asDrawable, asGif and load methods build
 * their builders through as(), which is why the casts in this class hold. Default options passed
 * in are kept as PickerRequestOptions.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class PickerRequestManager extends RequestManager {

    @Override
    public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Must not call super.as, or the builders would be plain RequestBuilder and the casts
        // below would throw ClassCastException.
        return asPickerType(resourceClass);
    }

    @Override
    public RequestBuilder<Drawable> load(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public RequestBuilder<Drawable> load(String string) {
        return loadString(string);
    }

    @Override
    public RequestManager applyDefaultRequestOptions(RequestOptions requestOptions) {
        return withDefaultRequestOptions(requestOptions);
    }

    @Override
    public RequestBuilder<GifDrawable> asGif() {
        // Routed through asDecodedResource, which calls super.asGif; calling asGif here would
        // recurse.
        return asDecodedResource();
    }

    public PickerRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public <ResourceType> PickerRequestBuilder<ResourceType> asPickerType(Class<ResourceType> resourceClass) {
        // The new builder receives this manager as its request manager, alongside the inherited glide
        // and context fields.
        return new PickerRequestBuilder<>(glide, this, resourceClass, context);
    }

    public PickerRequestManager withDefaultRequestOptions(RequestOptions requestOptions) {
        // super.applyDefaultRequestOptions returns this manager, so the cast holds.
        return (PickerRequestManager) super.applyDefaultRequestOptions(requestOptions);
    }

    @Override
    public PickerRequestBuilder<Bitmap> asBitmap() {
        return (PickerRequestBuilder<Bitmap>) super.asBitmap();
    }

    public PickerRequestBuilder<GifDrawable> asDecodedResource() {
        return (PickerRequestBuilder<GifDrawable>) super.asGif();
    }

    @Override
    public PickerRequestBuilder<Drawable> asDrawable() {
        return (PickerRequestBuilder<Drawable>) super.asDrawable();
    }

    public PickerRequestBuilder<Drawable> loadString(String string) {
        // super.load builds its builder through the overridden as(), so the result is a
        // PickerRequestBuilder.
        return (PickerRequestBuilder<Drawable>) super.load(string);
    }

    public PickerRequestBuilder<Drawable> loadResourceId(Integer resourceId) {
        return (PickerRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Default options are always stored as PickerRequestOptions
        if (requestOptions instanceof PickerRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            // A fresh PickerRequestOptions starts from defaults, and apply copies the given
            // options into it, so the stored object carries the same settings in the subclass
            // type.
            super.setRequestOptions(new PickerRequestOptions().withRequestOptions(requestOptions));
        }
    }
}
