// Stand-in for the SDK's TypeDescriptor: describes a type by its class.
package org.apache.beam.sdk.values;

import java.io.Serializable;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TypeDescriptor<T> implements Serializable {
  /**
   * Only the class is kept, while Beam's TypeDescriptor keeps the full generic type.
   */
  private final Class<T> rawType;

  private TypeDescriptor(Class<T> rawType) {
    this.rawType = rawType;
  }

  public static <T> TypeDescriptor<T> of(Class<T> type) {
    return new TypeDescriptor<>(type);
  }

  public Class<T> getRawType() {
    return rawType;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    return o instanceof TypeDescriptor && rawType.equals(((TypeDescriptor<?>) o).rawType);
  }

  @Override
  public int hashCode() {
    return rawType.hashCode();
  }
}
