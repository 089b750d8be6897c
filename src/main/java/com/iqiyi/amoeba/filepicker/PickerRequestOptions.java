/*
 * Glide request options in which every override returns through a typed twin, so chained calls
 * keep PickerRequestOptions. Each override forwards to a final with* method that calls the
 * matching super method and casts the result. The cast holds because the super setters return this
 * object or a clone, and a clone keeps the runtime class. Instances are created directly, for
 * example when PickerRequestManager wraps foreign default options.
 */
package com.iqiyi.amoeba.filepicker;

import android.graphics.Bitmap;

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
 * Final, so no subclass can override these methods and reroute the super calls.
 */
public final class PickerRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Goes through copy(), which calls super.clone(), so the override and copy() do not recurse into
     * each other.
     */
    @Override
    public PickerRequestOptions clone() {
        return copy();
    }

    @Override
    public RequestOptions sizeMultiplier(float sizeMultiplier) {
        // Overrides and with* helpers pair up one to one, but a helper's name sometimes differs
        // from the super method it calls, so a change must follow the super call, not the name.
        return withSizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions placeholder(int resourceId) {
        // placeholder and error take a resource id; both reach super unchanged through
        // withPlaceholder and withError.
        return withPlaceholder(resourceId);
    }

    @Override
    public RequestOptions override(int width, int height) {
        // withOverrideSize passes width and height to super.override in that order.
        return withOverrideSize(width, height);
    }

    @Override
    public RequestOptions frame(long timeout) {
        // withTimeout hands the value to super.frame unchanged.
        return withTimeout(timeout);
    }

    @Override
    public RequestOptions format(DecodeFormat format) {
        return withFormat(format);
    }

    @Override
    public RequestOptions downsample(DownsampleStrategy strategy) {
        // The downsample strategy and decode format pass through unchanged; the super method
        // stores them and returns this object or a clone.
        return withDownsample(strategy);
    }

    /**
     * Option and value types are linked by the generics here and in withOption.
     */
    @Override
    public <Y> RequestOptions set(Option<Y> option, Y value) {
        return withOption(option, value);
    }

    @Override
    public RequestOptions transform(Transformation<Bitmap> transformation) {
        return withBitmapTransformation(transformation);
    }

    @Override
    public RequestOptions apply(BaseRequestOptions<?> options) {
        // Merging another options object also ends in super.apply, which is how
        // PickerRequestManager converts foreign defaults.
        return withRequestOptions(options);
    }

    @Override
    public RequestOptions priority(Priority priority) {
        return withPriority(priority);
    }

    @Override
    public RequestOptions skipMemoryCache(boolean skip) {
        return withSkipMemoryCache(skip);
    }

    @Override
    public RequestOptions error(int resourceId) {
        return withError(resourceId);
    }

    @Override
    public RequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return withDiskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions signature(Key transformation) {
        // The Key passed here becomes the request signature, because withTransformation calls
        // super.signature.
        return withTransformation(transformation);
    }

    @Override
    public RequestOptions decode(Class<?> decodeClass) {
        // The decode class reaches super.decode through withDecodeType.
        return withDecodeType(decodeClass);
    }

    @Override
    public RequestOptions useAnimationPool(boolean dontAnimate) {
        // The flag goes to super.useAnimationPool unchanged through withDontAnimate.
        return withDontAnimate(dontAnimate);
    }

    @Override
    public RequestOptions centerCrop() {
        // Each crop and fit shortcut calls the super method of the same name through its matching
        // with* helper.
        return withCenterCrop();
    }

    @Override
    public RequestOptions fitCenter() {
        return withFitCenter();
    }

    @Override
    public RequestOptions centerInside() {
        return withCenterInside();
    }

    @Override
    public RequestOptions circleCrop() {
        return withCircleCrop();
    }

    @Override
    public RequestOptions optionalCenterCrop() {
        // The optional variants likewise map to their same-named super methods; only
        // optionalCircleCrop uses a differently named helper.
        return withOptionalCenterCrop();
    }

    @Override
    public RequestOptions optionalFitCenter() {
        return withOptionalFitCenter();
    }

    @Override
    public RequestOptions optionalCenterInside() {
        return withOptionalCenterInside();
    }

    @Override
    public RequestOptions optionalCircleCrop() {
        // Routes to withExtraOption, whose super call is optionalCircleCrop.
        return withExtraOption();
    }

    /**
     * Each with* method must call super, never the matching override in this class. A call to
     * this.x(...) here would loop back through the override without end.
     */
    public final PickerRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return (PickerRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final PickerRequestOptions withSkipMemoryCache(boolean skip) {
        return (PickerRequestOptions) super.skipMemoryCache(skip);
    }

    public final PickerRequestOptions withDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (PickerRequestOptions) super.diskCacheStrategy(strategy);
    }

    public final PickerRequestOptions withPriority(Priority priority) {
        return (PickerRequestOptions) super.priority(priority);
    }

    public final PickerRequestOptions withPlaceholder(int resourceId) {
        return (PickerRequestOptions) super.placeholder(resourceId);
    }

    public final PickerRequestOptions withError(int resourceId) {
        return (PickerRequestOptions) super.error(resourceId);
    }

    public final PickerRequestOptions withDontAnimate(boolean dontAnimate) {
        return (PickerRequestOptions) super.useAnimationPool(dontAnimate);
    }

    public final PickerRequestOptions withOverrideSize(int width, int height) {
        return (PickerRequestOptions) super.override(width, height);
    }

    public final PickerRequestOptions withTransformation(Key transformation) {
        return (PickerRequestOptions) super.signature(transformation);
    }

    public final PickerRequestOptions copy() {
        // Object.clone keeps the runtime class, so this cast holds, and clone() relies on it to
        // return a PickerRequestOptions.
        return (PickerRequestOptions) super.clone();
    }

    public final <Y> PickerRequestOptions withOption(Option<Y> option, Y value) {
        return (PickerRequestOptions) super.set(option, value);
    }

    public final PickerRequestOptions withDecodeType(Class<?> decodeClass) {
        return (PickerRequestOptions) super.decode(decodeClass);
    }

    public final PickerRequestOptions withTimeout(long timeout) {
        return (PickerRequestOptions) super.frame(timeout);
    }

    public final PickerRequestOptions withFormat(DecodeFormat format) {
        return (PickerRequestOptions) super.format(format);
    }

    public final PickerRequestOptions withDownsample(DownsampleStrategy strategy) {
        return (PickerRequestOptions) super.downsample(strategy);
    }

    public final PickerRequestOptions withCenterCrop() {
        // The cast is needed because the super method is typed to return RequestOptions.
        return (PickerRequestOptions) super.centerCrop();
    }

    public final PickerRequestOptions withFitCenter() {
        return (PickerRequestOptions) super.fitCenter();
    }

    public final PickerRequestOptions withCenterInside() {
        return (PickerRequestOptions) super.centerInside();
    }

    public final PickerRequestOptions withCircleCrop() {
        return (PickerRequestOptions) super.circleCrop();
    }

    public final PickerRequestOptions withOptionalCenterCrop() {
        return (PickerRequestOptions) super.optionalCenterCrop();
    }

    public final PickerRequestOptions withBitmapTransformation(Transformation<Bitmap> transformation) {
        return (PickerRequestOptions) super.transform(transformation);
    }

    public final PickerRequestOptions withOptionalFitCenter() {
        return (PickerRequestOptions) super.optionalFitCenter();
    }

    public final PickerRequestOptions withRequestOptions(BaseRequestOptions<?> options) {
        return (PickerRequestOptions) super.apply(options);
    }

    public final PickerRequestOptions withOptionalCenterInside() {
        return (PickerRequestOptions) super.optionalCenterInside();
    }

    public final PickerRequestOptions withExtraOption() {
        // Ends in super.optionalCircleCrop; optionalCircleCrop above is the only caller in this
        // class.
        return (PickerRequestOptions) super.optionalCircleCrop();
    }
}
