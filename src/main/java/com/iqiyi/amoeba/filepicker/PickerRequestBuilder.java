package com.iqiyi.amoeba.filepicker;

import android.content.Context;

import com.a.a.g.g;
import com.a.a.k;
import com.a.a.l;
import com.a.a.m;

/**
 * Inherited builder methods are overridden to route through typed methods, so chained calls return
 * PickerRequestBuilder<TranscodeType>. The casts rely on the superclass returning this type.
 */
public class PickerRequestBuilder<TranscodeType> extends k<TranscodeType> implements Cloneable {

    @Override
    public k a(float sizeMultiplier) {
        return withThumbnailMultiplier(sizeMultiplier);
    }

    @Override
    public k a(com.a.a.g.f_2 requestListener) {
        return withListener(requestListener);
    }

    @Override
    public k a(g requestOptions) {
        return withRequestOptions(requestOptions);
    }

    @Override
    public k a(m transitionOptions) {
        return withTransitionOptions(transitionOptions);
    }

    @Override
    public k a(Integer resourceId) {
        return loadResourceId(resourceId);
    }

    @Override
    public k a(Object model) {
        return loadObject(model);
    }

    @Override
    public k a(String string) {
        return loadString(string);
    }

    @Override
    public k b() {
        return copy();
    }

    @Override
    public k b(com.a.a.g.f_2 requestListener) {
        return addListener(requestListener);
    }

    /**
     * Never throws CloneNotSupportedException; it returns copy().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Package-private, so only code in this package can construct it, as
     * PickerRequestManager.asPickerType does.
     */
    PickerRequestBuilder(com.a.a.e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * If a() returns a PickerRequestOptions, circle crop is applied to it directly. Otherwise b is
     * first passed into a new PickerRequestOptions. Either way b is replaced and this builder is
     * returned for chaining.
     */
    public PickerRequestBuilder<TranscodeType> applyDefaultRequestOptions() {
        if (a() instanceof PickerRequestOptions) {
            b = ((PickerRequestOptions) a()).withCircleCrop();
        } else {
            b = new PickerRequestOptions().withRequestOptions(b).withCircleCrop();
        }
        return this;
    }

    public PickerRequestBuilder<TranscodeType> withRequestOptions(g requestOptions) {
        return (PickerRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public PickerRequestBuilder<TranscodeType> withTransitionOptions(m<?, ? super TranscodeType> transitionOptions) {
        return (PickerRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    public PickerRequestBuilder<TranscodeType> withListener(com.a.a.g.f_2<TranscodeType> requestListener) {
        return (PickerRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    public PickerRequestBuilder<TranscodeType> addListener(com.a.a.g.f_2<TranscodeType> requestListener) {
        return (PickerRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    public PickerRequestBuilder<TranscodeType> withThumbnailMultiplier(float sizeMultiplier) {
        return (PickerRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    public PickerRequestBuilder<TranscodeType> loadObject(Object model) {
        return (PickerRequestBuilder<TranscodeType>) super.a(model);
    }

    public PickerRequestBuilder<TranscodeType> loadString(String string) {
        return (PickerRequestBuilder<TranscodeType>) super.a(string);
    }

    public PickerRequestBuilder<TranscodeType> loadResourceId(Integer resourceId) {
        return (PickerRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    public PickerRequestBuilder<TranscodeType> copy() {
        return (PickerRequestBuilder<TranscodeType>) super.b();
    }
}
