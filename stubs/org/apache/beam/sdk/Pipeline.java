// Stand-in for the SDK's Pipeline: runs each root transform at once, in memory, when applied.
package org.apache.beam.sdk;

import org.apache.beam.sdk.transforms.PTransform;
import org.apache.beam.sdk.values.PBegin;

public class Pipeline {

  public static Pipeline create() {
    return new Pipeline();
  }

  public <OutputT> OutputT apply(PTransform<? super PBegin, OutputT> transform) {
    return new PBegin().apply(transform);
  }
}
