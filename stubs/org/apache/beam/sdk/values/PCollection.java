// Stand-in for the SDK's PCollection: holds all of its elements in memory.
package org.apache.beam.sdk.values;

import java.util.List;
import org.apache.beam.sdk.coders.Coder;
import org.apache.beam.sdk.transforms.PTransform;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PCollection<T> {
  private final List<T> elements;
  private @Nullable Coder<T> coder;

  public PCollection(List<T> elements) {
    this.elements = elements;
  }

  public List<T> getElements() {
    return elements;
  }

  /**
   * The coder is only stored and never used, while Beam encodes elements with it.
   */
  public PCollection<T> setCoder(Coder<T> coder) {
    this.coder = coder;
    return this;
  }

  public <OutputT> OutputT apply(PTransform<? super PCollection<T>, OutputT> transform) {
    return transform.expand(this);
  }
}
