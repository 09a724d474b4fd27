// Stand-in for Fresco's image pipeline: it holds no images, and logs that its memory caches
// were cleared.
package com.facebook.imagepipeline.core;

import android.util.Log;

public class ImagePipeline {
  public void clearMemoryCaches() {
    Log.i("Fresco", "memory caches cleared");
  }
}
