// Stand-in for Fresco's ImagePipelineConfig (com.facebook.imagepipeline.core, fresco 1.x). Fresco cannot start
// under Robolectric (its SoLoader needs the app's native library folder, and its pipeline native memory), so the
// Fresco stand-ins load images through Glide; this only carries the setting the app gives.
package com.facebook.imagepipeline.core;

import android.content.Context;

public class ImagePipelineConfig {
    private final boolean downsampleEnabled;

    private ImagePipelineConfig(Builder builder) {
        downsampleEnabled = builder.downsampleEnabled;
    }

    /**
     * The context is ignored here, while Fresco's builder keeps it for the pipeline.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private boolean downsampleEnabled;

        public Builder setDownsampleEnabled(boolean downsampleEnabled) {
            this.downsampleEnabled = downsampleEnabled;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
