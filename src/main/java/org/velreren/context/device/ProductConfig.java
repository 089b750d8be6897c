/*
 * Holds product-wide static settings: the current ProductType, which defaults to GPHONE in the
 * static block and changes only through setProduct, plus a tag string and an index set in that
 * same block.
 */
package org.velreren.context.device;

/**
 * 用于配置产品逻辑
 *
 */
public class ProductConfig {
    private static String cachedImei;
    private static String cachedMac;
    private static String cachedAndroidId;

    private static DeviceTag notSetShouldCauseCrash = null;
    private static String HD_DEVICE_TAG;
    private static int productIndex;
    private static ProductConfig.ProductType product;

    static {
        HD_DEVICE_TAG = "ANDROID_HD_DEVICE";
        productIndex = -1;
        product = ProductConfig.ProductType.GPHONE;
    }

    public ProductConfig() {
    }

    public static void setProduct(ProductConfig.ProductType product) {
        ProductConfig.product = product;
    }

    public enum ProductType {
        GPHONE,
        GPAD,
        GPLAY,
        PPS,
        OTHER
    }

    /**
     * Declares no methods, so any type can implement it as a marker.
     */
    public interface DeviceTag {
    }
}
