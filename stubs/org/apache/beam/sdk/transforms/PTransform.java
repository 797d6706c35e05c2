// Stand-in for the SDK's PTransform: expand is called at once when the transform is applied.
package org.apache.beam.sdk.transforms;

import java.io.Serializable;

public abstract class PTransform<InputT, OutputT> implements Serializable {
  public abstract OutputT expand(InputT input);
}
