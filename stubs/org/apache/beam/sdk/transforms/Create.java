// Stand-in for the SDK's Create: makes an in-memory PCollection of the given elements.
package org.apache.beam.sdk.transforms;

import java.util.ArrayList;
import java.util.List;
import org.apache.beam.sdk.values.PBegin;
import org.apache.beam.sdk.values.PCollection;

public class Create {

  public static <T> PTransform<PBegin, PCollection<T>> of(List<T> elements) {
    return new PTransform<PBegin, PCollection<T>>() {
      @Override
      public PCollection<T> expand(PBegin input) {
        return new PCollection<>(new ArrayList<>(elements));
      }
    };
  }
}
