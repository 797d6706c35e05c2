// Stand-in for the SDK's PBegin: the input of a root transform.
package org.apache.beam.sdk.values;

import org.apache.beam.sdk.transforms.PTransform;

public class PBegin {

  public <OutputT> OutputT apply(PTransform<? super PBegin, OutputT> transform) {
    return transform.expand(this);
  }
}
