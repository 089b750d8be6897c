package com.iqiyi.amoeba.filepicker;

import android.graphics.Bitmap;

import com.a.a.c.d.a.j;
import com.a.a.c.h;
import com.a.a.c.i;
import com.a.a.c.m;
import com.a.a.g.g;
import com.a.a.i_2;

/**
 * Every inherited option setter is overridden to route through a named with* method. That method
 * calls the superclass version and casts back, so chained calls keep this type. The casts hold
 * only while the superclass returns an instance of this class; otherwise they throw
 * ClassCastException.
 */
public final class PickerRequestOptions extends g implements Cloneable {

    /**
     * Goes through copy(), which calls super.a(), so the override and copy() do not recurse into
     * each other.
     */
    @Override
    public g a() {
        return copy();
    }

    @Override
    public g a(float sizeMultiplier) {
        return withSizeMultiplier(sizeMultiplier);
    }

    @Override
    public g a(int resourceId) {
        return withPlaceholder(resourceId);
    }

    @Override
    public g a(int width, int height) {
        return withOverrideSize(width, height);
    }

    @Override
    public g a(long timeout) {
        return withTimeout(timeout);
    }

    @Override
    public g a(com.a.a.c.b_2 format) {
        return withFormat(format);
    }

    @Override
    public g a(j strategy) {
        return withDownsample(strategy);
    }

    /**
     * The raw signature loses the link between option and value types; only withOption's generics
     * enforce it.
     */
    @Override
    public g a(i option, Object value) {
        return withOption(option, value);
    }

    /**
     * The raw m reaches withBitmapTransformation, which declares m<Bitmap>, as an unchecked
     * conversion.
     */
    @Override
    public g a(m transformation) {
        return withBitmapTransformation(transformation);
    }

    @Override
    public g a(g options) {
        return withRequestOptions(options);
    }

    @Override
    public g a(i_2 priority) {
        return withPriority(priority);
    }

    @Override
    public g a(boolean skip) {
        return withSkipMemoryCache(skip);
    }

    @Override
    public g b(int resourceId) {
        return withError(resourceId);
    }

    @Override
    public g b(com.a.a.c.b.i strategy) {
        return withDiskCacheStrategy(strategy);
    }

    @Override
    public g b(h transformation) {
        return withTransformation(transformation);
    }

    @Override
    public g b(Class decodeClass) {
        return withDecodeType(decodeClass);
    }

    @Override
    public g b(boolean dontAnimate) {
        return withDontAnimate(dontAnimate);
    }

    /**
     * Never throws CloneNotSupportedException; it returns copy().
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public g d() {
        return withCenterCrop();
    }

    @Override
    public g e() {
        return withFitCenter();
    }

    @Override
    public g f() {
        return withCenterInside();
    }

    @Override
    public g g() {
        return withCircleCrop();
    }

    @Override
    public g h() {
        return withOptionalCenterCrop();
    }

    @Override
    public g i() {
        return withOptionalFitCenter();
    }

    @Override
    public g j() {
        return withOptionalCenterInside();
    }

    @Override
    public g k() {
        return withExtraOption();
    }

    /**
     * Each with* method must call super, never the matching override in this class. A call to
     * this.a(...) here would loop back through the override without end.
     */
    public final PickerRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return (PickerRequestOptions) super.a(sizeMultiplier);
    }

    public final PickerRequestOptions withSkipMemoryCache(boolean skip) {
        return (PickerRequestOptions) super.a(skip);
    }

    public final PickerRequestOptions withDiskCacheStrategy(com.a.a.c.b.i strategy) {
        return (PickerRequestOptions) super.b(strategy);
    }

    public final PickerRequestOptions withPriority(i_2 priority) {
        return (PickerRequestOptions) super.a(priority);
    }

    public final PickerRequestOptions withPlaceholder(int resourceId) {
        return (PickerRequestOptions) super.a(resourceId);
    }

    public final PickerRequestOptions withError(int resourceId) {
        return (PickerRequestOptions) super.b(resourceId);
    }

    public final PickerRequestOptions withDontAnimate(boolean dontAnimate) {
        return (PickerRequestOptions) super.b(dontAnimate);
    }

    public final PickerRequestOptions withOverrideSize(int width, int height) {
        return (PickerRequestOptions) super.a(width, height);
    }

    public final PickerRequestOptions withTransformation(h transformation) {
        return (PickerRequestOptions) super.b(transformation);
    }

    public final PickerRequestOptions copy() {
        return (PickerRequestOptions) super.a();
    }

    public final <Y> PickerRequestOptions withOption(i<Y> option, Y value) {
        return (PickerRequestOptions) super.a(option, value);
    }

    public final PickerRequestOptions withDecodeType(Class<?> decodeClass) {
        return (PickerRequestOptions) super.b(decodeClass);
    }

    public final PickerRequestOptions withTimeout(long timeout) {
        return (PickerRequestOptions) super.a(timeout);
    }

    public final PickerRequestOptions withFormat(com.a.a.c.b_2 format) {
        return (PickerRequestOptions) super.a(format);
    }

    public final PickerRequestOptions withDownsample(j strategy) {
        return (PickerRequestOptions) super.a(strategy);
    }

    public final PickerRequestOptions withCenterCrop() {
        return (PickerRequestOptions) super.d();
    }

    public final PickerRequestOptions withFitCenter() {
        return (PickerRequestOptions) super.e();
    }

    public final PickerRequestOptions withCenterInside() {
        return (PickerRequestOptions) super.f();
    }

    public final PickerRequestOptions withCircleCrop() {
        return (PickerRequestOptions) super.g();
    }

    public final PickerRequestOptions withOptionalCenterCrop() {
        return (PickerRequestOptions) super.h();
    }

    public final PickerRequestOptions withBitmapTransformation(m<Bitmap> transformation) {
        return (PickerRequestOptions) super.a(transformation);
    }

    public final PickerRequestOptions withOptionalFitCenter() {
        return (PickerRequestOptions) super.i();
    }

    public final PickerRequestOptions withRequestOptions(g options) {
        return (PickerRequestOptions) super.a(options);
    }

    public final PickerRequestOptions withOptionalCenterInside() {
        return (PickerRequestOptions) super.j();
    }

    public final PickerRequestOptions withExtraOption() {
        return (PickerRequestOptions) super.k();
    }
}
