/*
 * Glide request builder whose overridden setters keep the chain typed as PickerRequestBuilder.
 * Each override forwards to a named public method that calls the matching super method and casts
 * the result. The cast holds because those super methods return this builder or a clone of it, and
 * a clone keeps the runtime class. Instances come only from this package, through
 * PickerRequestManager.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class PickerRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    @Override
    public RequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        // Overrides must forward to the with* and load* methods, which call super; calling the
        // override itself would recurse without end.
        return withThumbnailMultiplier(sizeMultiplier);
    }

    @Override
    public RequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return withListener(requestListener);
    }

    @Override
    public RequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        return withRequestOptions(requestOptions);
    }

    @Override
    public RequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return withTransitionOptions(transitionOptions);
    }

    @Override
    public RequestBuilder<TranscodeType> load(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public RequestBuilder<TranscodeType> load(Object model) {
        // loadObject calls super.load(Object), so a String passed through this overload still
        // takes the Object path, because overloads are picked by static type.
        return loadObject(model);
    }

    @Override
    public RequestBuilder<TranscodeType> load(String string) {
        return loadString(string);
    }

    /**
     * Returns copy().
     */
    @Override
    public PickerRequestBuilder<TranscodeType> clone() {
        return copy();
    }

    /**
     * Package-private: only code in this package can build one, as asPickerType does.
     */
    PickerRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Applies circle crop to this builder's own options and returns it for chaining.
     */
    public PickerRequestBuilder<TranscodeType> applyDefaultRequestOptions() {
        return (PickerRequestBuilder<TranscodeType>) super.circleCrop();
    }

    public PickerRequestBuilder<TranscodeType> withRequestOptions(BaseRequestOptions<?> requestOptions) {
        return (PickerRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public PickerRequestBuilder<TranscodeType> withTransitionOptions(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (PickerRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    public PickerRequestBuilder<TranscodeType> withListener(RequestListener<TranscodeType> requestListener) {
        return (PickerRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public PickerRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        // Not routed through a helper; this override only narrows the return type.
        return (PickerRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    public PickerRequestBuilder<TranscodeType> withThumbnailMultiplier(float sizeMultiplier) {
        return (PickerRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    public PickerRequestBuilder<TranscodeType> loadObject(Object model) {
        return (PickerRequestBuilder<TranscodeType>) super.load(model);
    }

    public PickerRequestBuilder<TranscodeType> loadString(String string) {
        return (PickerRequestBuilder<TranscodeType>) super.load(string);
    }

    public PickerRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        return (PickerRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    public PickerRequestBuilder<TranscodeType> copy() {
        // Object.clone keeps the runtime class, so the cast holds; clone() routes here so it does
        // not call itself.
        return (PickerRequestBuilder<TranscodeType>) super.clone();
    }
}
