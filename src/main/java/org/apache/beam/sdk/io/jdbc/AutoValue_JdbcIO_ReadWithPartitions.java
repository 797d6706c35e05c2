/*
 * Holds the settings of a partitioned JDBC read as an immutable value, along with the mutable
 * Builder that produces it. Callers set properties on a Builder. build() checks that fetchSize,
 * useBeamSchema and partitionColumnType are present and passes all eleven properties to the
 * private constructor. toBuilder() copies an existing value back into a fresh Builder so that a
 * changed copy can be built. equals and hashCode cover every property, so two reads with the same
 * settings compare equal.
 */
package org.apache.beam.sdk.io.jdbc;

import javax.sql.DataSource;

import org.apache.beam.sdk.coders.Coder;
import org.apache.beam.sdk.transforms.SerializableFunction;
import org.apache.beam.sdk.values.TypeDescriptor;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

final class AutoValue_JdbcIO_ReadWithPartitions<T, PartitionColumnT>
    extends JdbcIO.ReadWithPartitions<T, PartitionColumnT> {

  private final @Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn;
  private final JdbcIO.@Nullable RowMapper<T> rowMapper;
  private final @Nullable Coder<T> coder;
  private final @Nullable Integer numPartitions;
  private final @Nullable String partitionColumn;
  /**
   * These two are primitives here because build() will not construct an instance while their boxed
   * Builder counterparts are still null.
   */
  private final int fetchSize;
  private final boolean useBeamSchema;
  /**
   * The bounds carry no nullable mark, yet equals and hashCode handle them null-safely, so a null
   * bound equals only another null bound.
   */
  private final PartitionColumnT lowerBound;
  private final PartitionColumnT upperBound;
  private final @Nullable String table;
  /**
   * partitionColumnType is the only required reference property: both its setter and build()
   * reject null, which is why equals and hashCode dereference it without a check.
   */
  private final TypeDescriptor<PartitionColumnT> partitionColumnType;

  /**
   * Private, so instances come only from Builder.build(), which has already run the
   * required-property checks.
   */
  private AutoValue_JdbcIO_ReadWithPartitions(
      @Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn,
      JdbcIO.@Nullable RowMapper<T> rowMapper,
      @Nullable Coder<T> coder,
      @Nullable Integer numPartitions,
      @Nullable String partitionColumn,
      int fetchSize,
      boolean useBeamSchema,
      PartitionColumnT lowerBound,
      PartitionColumnT upperBound,
      @Nullable String table,
      TypeDescriptor<PartitionColumnT> partitionColumnType) {
    this.dataSourceProviderFn = dataSourceProviderFn;
    this.rowMapper = rowMapper;
    this.coder = coder;
    this.numPartitions = numPartitions;
    this.partitionColumn = partitionColumn;
    this.fetchSize = fetchSize;
    this.useBeamSchema = useBeamSchema;
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.table = table;
    this.partitionColumnType = partitionColumnType;
  }

  @Override
  @Pure
  @Nullable
  SerializableFunction<Void, DataSource> getDataSourceProviderFn() {
    return dataSourceProviderFn;
  }

  @Override
  @Pure
  JdbcIO.@Nullable RowMapper<T> getRowMapper() {
    return rowMapper;
  }

  @Override
  @Pure
  @Nullable
  Coder<T> getCoder() {
    return coder;
  }

  @Override
  @Pure
  @Nullable
  Integer getNumPartitions() {
    return numPartitions;
  }

  @Override
  @Pure
  @Nullable
  String getPartitionColumn() {
    return partitionColumn;
  }

  @Override
  @Pure
  int getFetchSize() {
    return fetchSize;
  }

  @Override
  @Pure
  boolean getUseBeamSchema() {
    return useBeamSchema;
  }

  @Override
  @Pure
  PartitionColumnT getLowerBound() {
    return lowerBound;
  }

  @Override
  @Pure
  PartitionColumnT getUpperBound() {
    return upperBound;
  }

  @Override
  @Pure
  @Nullable
  String getTable() {
    return table;
  }

  @Override
  @Pure
  TypeDescriptor<PartitionColumnT> getPartitionColumnType() {
    return partitionColumnType;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof JdbcIO.ReadWithPartitions) {
      JdbcIO.ReadWithPartitions<?, ?> that = (JdbcIO.ReadWithPartitions<?, ?>) o;
      return (this.dataSourceProviderFn == null
              ? that.getDataSourceProviderFn() == null
              : this.dataSourceProviderFn.equals(that.getDataSourceProviderFn()))
          && (this.rowMapper == null
              ? that.getRowMapper() == null
              : this.rowMapper.equals(that.getRowMapper()))
          && (this.coder == null ? that.getCoder() == null : this.coder.equals(that.getCoder()))
          && (this.numPartitions == null
              ? that.getNumPartitions() == null
              : this.numPartitions.equals(that.getNumPartitions()))
          && (this.partitionColumn == null
              ? that.getPartitionColumn() == null
              : this.partitionColumn.equals(that.getPartitionColumn()))
          && this.fetchSize == that.getFetchSize()
          && this.useBeamSchema == that.getUseBeamSchema()
          && (this.lowerBound == null
              ? that.getLowerBound() == null
              : this.lowerBound.equals(that.getLowerBound()))
          && (this.upperBound == null
              ? that.getUpperBound() == null
              : this.upperBound.equals(that.getUpperBound()))
          && (this.table == null
              ? that.getTable() == null
              : this.table.equals(that.getTable()))
          && this.partitionColumnType.equals(that.getPartitionColumnType());
    }
    return false;
  }

  /**
   * Folds each field in declaration order: multiply the running value by 1000003, then XOR in the
   * field's hash, using 0 for null. int overflow simply wraps. Starting from 1, the first step
   * gives 1000003, and a null dataSourceProviderFn leaves it at 1000003 ^ 0 = 1000003.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (dataSourceProviderFn == null) ? 0 : dataSourceProviderFn.hashCode();
    h$ *= 1000003;
    h$ ^= (rowMapper == null) ? 0 : rowMapper.hashCode();
    h$ *= 1000003;
    h$ ^= (coder == null) ? 0 : coder.hashCode();
    h$ *= 1000003;
    h$ ^= (numPartitions == null) ? 0 : numPartitions.hashCode();
    h$ *= 1000003;
    h$ ^= (partitionColumn == null) ? 0 : partitionColumn.hashCode();
    h$ *= 1000003;
    // The int fetchSize serves as its own hash, so a fetchSize of 50000 XORs in 50000.
    h$ ^= fetchSize;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= useBeamSchema ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (lowerBound == null) ? 0 : lowerBound.hashCode();
    h$ *= 1000003;
    h$ ^= (upperBound == null) ? 0 : upperBound.hashCode();
    h$ *= 1000003;
    h$ ^= (table == null) ? 0 : table.hashCode();
    h$ *= 1000003;
    h$ ^= partitionColumnType.hashCode();
    return h$;
  }

  /**
   * toBuilder().build() yields an instance equal to this one, because the copying constructor
   * carries every property over and all required ones are already set.
   */
  @Override
  JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> toBuilder() {
    return new AutoValue_JdbcIO_ReadWithPartitions.Builder<>(this);
  }

  static final class Builder<T, PartitionColumnT>
      extends JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> {
    private @Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn;
    private JdbcIO.@Nullable RowMapper<T> rowMapper;
    private @Nullable Coder<T> coder;
    private @Nullable Integer numPartitions;
    private @Nullable String partitionColumn;
    /**
     * Boxed so that null can mean "not yet set"; build() relies on this to detect a missing
     * fetchSize or useBeamSchema.
     */
    private Integer fetchSize;
    private Boolean useBeamSchema;
    private PartitionColumnT lowerBound;
    private PartitionColumnT upperBound;
    private @Nullable String table;
    private TypeDescriptor<PartitionColumnT> partitionColumnType;

    /**
     * Every property starts null, so fetchSize, useBeamSchema and partitionColumnType must each be
     * set before build().
     */
    Builder() {}

    /**
     * Copies all eleven properties from any ReadWithPartitions through its getters. References are
     * shared, not cloned, and fetchSize and useBeamSchema are boxed on assignment.
     */
    private Builder(JdbcIO.ReadWithPartitions<T, PartitionColumnT> source) {
      this.dataSourceProviderFn = source.getDataSourceProviderFn();
      this.rowMapper = source.getRowMapper();
      this.coder = source.getCoder();
      this.numPartitions = source.getNumPartitions();
      this.partitionColumn = source.getPartitionColumn();
      this.fetchSize = source.getFetchSize();
      this.useBeamSchema = source.getUseBeamSchema();
      this.lowerBound = source.getLowerBound();
      this.upperBound = source.getUpperBound();
      this.table = source.getTable();
      this.partitionColumnType = source.getPartitionColumnType();
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setDataSourceProviderFn(
        SerializableFunction<Void, DataSource> dataSourceProviderFn) {
      this.dataSourceProviderFn = dataSourceProviderFn;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setRowMapper(JdbcIO.RowMapper<T> rowMapper) {
      this.rowMapper = rowMapper;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setCoder(Coder<T> coder) {
      this.coder = coder;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setNumPartitions(int numPartitions) {
      this.numPartitions = numPartitions;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setPartitionColumn(
        String partitionColumn) {
      this.partitionColumn = partitionColumn;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setFetchSize(int fetchSize) {
      this.fetchSize = fetchSize;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setUseBeamSchema(boolean useBeamSchema) {
      this.useBeamSchema = useBeamSchema;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setLowerBound(PartitionColumnT lowerBound) {
      this.lowerBound = lowerBound;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setUpperBound(PartitionColumnT upperBound) {
      this.upperBound = upperBound;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setTable(String table) {
      this.table = table;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions.Builder<T, PartitionColumnT> setPartitionColumnType(
        TypeDescriptor<PartitionColumnT> partitionColumnType) {
      // This is the only setter that rejects null. The error therefore surfaces at the faulty call
      // rather than later in build().
      if (partitionColumnType == null) {
        throw new NullPointerException("Null partitionColumnType");
      }
      this.partitionColumnType = partitionColumnType;
      return this;
    }

    @Override
    JdbcIO.ReadWithPartitions<T, PartitionColumnT> build() {
      // All three required properties are checked before any unboxing. Otherwise a null fetchSize
      // or useBeamSchema passed to the constructor's int and boolean parameters would fail with a
      // bare NullPointerException.
      if (this.fetchSize == null
          || this.useBeamSchema == null
          || this.partitionColumnType == null) {
        // Lists every missing property in one message. With only fetchSize and partitionColumnType
        // unset, the text reads "Missing required properties: fetchSize partitionColumnType".
        StringBuilder missing = new StringBuilder();
        if (this.fetchSize == null) {
          missing.append(" fetchSize");
        }
        if (this.useBeamSchema == null) {
          missing.append(" useBeamSchema");
        }
        if (this.partitionColumnType == null) {
          missing.append(" partitionColumnType");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_JdbcIO_ReadWithPartitions<>(
          this.dataSourceProviderFn,
          this.rowMapper,
          this.coder,
          this.numPartitions,
          this.partitionColumn,
          this.fetchSize,
          this.useBeamSchema,
          this.lowerBound,
          this.upperBound,
          this.table,
          this.partitionColumnType);
    }
  }

}
