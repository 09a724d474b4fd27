// Stand-in for Fresco, React Native's image library: only its image pipeline.
package com.facebook.drawee.backends.pipeline;

import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {
  private static final ImagePipeline imagePipeline = new ImagePipeline();

  /**
   * Needs no Fresco.initialize, unlike Fresco.
   */
  public static ImagePipeline getImagePipeline() {
    return imagePipeline;
  }
}
