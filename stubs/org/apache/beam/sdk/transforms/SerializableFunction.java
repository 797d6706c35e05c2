// Stand-in for the SDK's SerializableFunction.
package org.apache.beam.sdk.transforms;

import java.io.Serializable;

@FunctionalInterface
public interface SerializableFunction<InputT, OutputT> extends Serializable {
  OutputT apply(InputT input);
}
