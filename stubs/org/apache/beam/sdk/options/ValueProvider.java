// Stand-in for the SDK's ValueProvider: a value given when the pipeline is built.
package org.apache.beam.sdk.options;

import java.io.Serializable;

public interface ValueProvider<T> extends Serializable {

  T get();

  class StaticValueProvider<T> implements ValueProvider<T> {
    private final T value;

    private StaticValueProvider(T value) {
      this.value = value;
    }

    public static <T> StaticValueProvider<T> of(T value) {
      return new StaticValueProvider<>(value);
    }

    @Override
    public T get() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }
  }
}
