// Stands in for the class Glide's annotation processor (com.github.bumptech.glide:compiler) generates from the
// app's AppGlideModule: it runs com.iqiyi.amoeba.filepicker.PickerGlideModule (APK icon loader) and makes
// Glide.with(...) hand out the picker's PickerRequestManager, as the generated GlideApp API expects.
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.iqiyi.amoeba.filepicker.PickerGlideModule;
import com.iqiyi.amoeba.filepicker.PickerRequestManager;

import java.util.Collections;
import java.util.Set;

@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final PickerGlideModule appGlideModule = new PickerGlideModule();

  public GeneratedAppGlideModuleImpl(Context context) {
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  Set<Class<?>> getExcludedModuleClasses() {
    return Collections.emptySet();
  }

  @Override
  RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
    return new RequestManagerRetriever.RequestManagerFactory() {
      @Override
      public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        return new PickerRequestManager(glide, lifecycle, treeNode, context);
      }
    };
  }
}
