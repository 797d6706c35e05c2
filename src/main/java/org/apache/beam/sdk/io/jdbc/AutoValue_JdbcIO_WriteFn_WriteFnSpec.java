/*
 * Holds the settings of a JDBC write step as an immutable value, with a mutable Builder that
 * collects them. Only returnResults is required: its setter rejects null and build() fails if it
 * was never set, while the other nine properties may stay null. equals, hashCode and toString each
 * cover all ten properties in the same fixed order. As a result, specs with identical settings
 * compare equal and print alike.
 */
package org.apache.beam.sdk.io.jdbc;

import javax.sql.DataSource;

import org.apache.beam.sdk.options.ValueProvider;
import org.apache.beam.sdk.transforms.SerializableFunction;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;

/**
 * T and V are independent type parameters. T is the element type given to the
 * PreparedStatementSetter, and V is the type produced by the RowMapper.
 */
final class AutoValue_JdbcIO_WriteFn_WriteFnSpec<T, V> extends JdbcIO.WriteFn.WriteFnSpec<T, V> {

  private final @Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn;
  private final @Nullable ValueProvider<String> statement;
  private final JdbcIO.@Nullable PreparedStatementSetter<T> preparedStatementSetter;
  private final JdbcIO.@Nullable RetryStrategy retryStrategy;
  private final JdbcIO.@Nullable RetryConfiguration retryConfiguration;
  private final @Nullable String table;
  private final JdbcIO.@Nullable RowMapper<V> rowMapper;
  /**
   * These two are boxed and nullable, so null is a state distinct from any number, and equals
   * keeps that distinction.
   */
  private final @Nullable Long batchSize;
  private final @Nullable Long maxBatchBufferingDuration;
  /**
   * Declared as a Boolean object, yet never null in a built spec, because build() refuses a
   * missing value.
   */
  private final Boolean returnResults;

  /**
   * Private and reached only from Builder.build(), so the returnResults check always runs before
   * an instance exists.
   */
  private AutoValue_JdbcIO_WriteFn_WriteFnSpec(
      @Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn,
      @Nullable ValueProvider<String> statement,
      JdbcIO.@Nullable PreparedStatementSetter<T> preparedStatementSetter,
      JdbcIO.@Nullable RetryStrategy retryStrategy,
      JdbcIO.@Nullable RetryConfiguration retryConfiguration,
      @Nullable String table,
      JdbcIO.@Nullable RowMapper<V> rowMapper,
      @Nullable Long batchSize,
      @Nullable Long maxBatchBufferingDuration,
      Boolean returnResults) {
    this.dataSourceProviderFn = dataSourceProviderFn;
    this.statement = statement;
    this.preparedStatementSetter = preparedStatementSetter;
    this.retryStrategy = retryStrategy;
    this.retryConfiguration = retryConfiguration;
    this.table = table;
    this.rowMapper = rowMapper;
    this.batchSize = batchSize;
    this.maxBatchBufferingDuration = maxBatchBufferingDuration;
    this.returnResults = returnResults;
  }

  @Override
  @Pure
  @Nullable SerializableFunction<Void, DataSource> getDataSourceProviderFn() {
    return dataSourceProviderFn;
  }

  @Override
  @Pure
  @Nullable ValueProvider<String> getStatement() {
    return statement;
  }

  @Override
  @Pure
  JdbcIO.@Nullable PreparedStatementSetter<T> getPreparedStatementSetter() {
    return preparedStatementSetter;
  }

  @Override
  @Pure
  JdbcIO.@Nullable RetryStrategy getRetryStrategy() {
    return retryStrategy;
  }

  @Override
  @Pure
  JdbcIO.@Nullable RetryConfiguration getRetryConfiguration() {
    return retryConfiguration;
  }

  @Override
  @Pure
  @Nullable String getTable() {
    return table;
  }

  @Override
  @Pure
  JdbcIO.@Nullable RowMapper<V> getRowMapper() {
    return rowMapper;
  }

  @Override
  @Pure
  @Nullable Long getBatchSize() {
    return batchSize;
  }

  @Override
  @Pure
  @Nullable Long getMaxBatchBufferingDuration() {
    return maxBatchBufferingDuration;
  }

  @Override
  @Pure
  Boolean getReturnResults() {
    return returnResults;
  }

  @Override
  public String toString() {
    // Relies on string concatenation, which renders each null property as "null". A spec with only
    // returnResults set to false prints "null" for the first nine properties and ends with
    // "returnResults=false}".
    return "WriteFnSpec{"
        + "dataSourceProviderFn=" + dataSourceProviderFn + ", "
        + "statement=" + statement + ", "
        + "preparedStatementSetter=" + preparedStatementSetter + ", "
        + "retryStrategy=" + retryStrategy + ", "
        + "retryConfiguration=" + retryConfiguration + ", "
        + "table=" + table + ", "
        + "rowMapper=" + rowMapper + ", "
        + "batchSize=" + batchSize + ", "
        + "maxBatchBufferingDuration=" + maxBatchBufferingDuration + ", "
        + "returnResults=" + returnResults
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any WriteFnSpec implementation and reads it through its getters. Nullable fields
    // match when both sides are null or when equals holds. returnResults is compared with equals
    // rather than == because it is a boxed Boolean.
    if (o instanceof JdbcIO.WriteFn.WriteFnSpec) {
      JdbcIO.WriteFn.WriteFnSpec<?, ?> that = (JdbcIO.WriteFn.WriteFnSpec<?, ?>) o;
      return (this.dataSourceProviderFn == null ? that.getDataSourceProviderFn() == null : this.dataSourceProviderFn.equals(that.getDataSourceProviderFn()))
           && (this.statement == null ? that.getStatement() == null : this.statement.equals(that.getStatement()))
           && (this.preparedStatementSetter == null ? that.getPreparedStatementSetter() == null : this.preparedStatementSetter.equals(that.getPreparedStatementSetter()))
           && (this.retryStrategy == null ? that.getRetryStrategy() == null : this.retryStrategy.equals(that.getRetryStrategy()))
           && (this.retryConfiguration == null ? that.getRetryConfiguration() == null : this.retryConfiguration.equals(that.getRetryConfiguration()))
           && (this.table == null ? that.getTable() == null : this.table.equals(that.getTable()))
           && (this.rowMapper == null ? that.getRowMapper() == null : this.rowMapper.equals(that.getRowMapper()))
           && (this.batchSize == null ? that.getBatchSize() == null : this.batchSize.equals(that.getBatchSize()))
           && (this.maxBatchBufferingDuration == null ? that.getMaxBatchBufferingDuration() == null : this.maxBatchBufferingDuration.equals(that.getMaxBatchBufferingDuration()))
           && this.returnResults.equals(that.getReturnResults());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same folding as the read settings: multiply by 1000003, then XOR in each field's hash, or 0
    // for null. A batchSize of null and one of 0L contribute the same value here, since
    // Long.hashCode of 0 is 0, but equals still tells them apart.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (dataSourceProviderFn == null) ? 0 : dataSourceProviderFn.hashCode();
    h$ *= 1000003;
    h$ ^= (statement == null) ? 0 : statement.hashCode();
    h$ *= 1000003;
    h$ ^= (preparedStatementSetter == null) ? 0 : preparedStatementSetter.hashCode();
    h$ *= 1000003;
    h$ ^= (retryStrategy == null) ? 0 : retryStrategy.hashCode();
    h$ *= 1000003;
    h$ ^= (retryConfiguration == null) ? 0 : retryConfiguration.hashCode();
    h$ *= 1000003;
    h$ ^= (table == null) ? 0 : table.hashCode();
    h$ *= 1000003;
    h$ ^= (rowMapper == null) ? 0 : rowMapper.hashCode();
    h$ *= 1000003;
    h$ ^= (batchSize == null) ? 0 : batchSize.hashCode();
    h$ *= 1000003;
    h$ ^= (maxBatchBufferingDuration == null) ? 0 : maxBatchBufferingDuration.hashCode();
    h$ *= 1000003;
    // Dereferenced without a null check, which relies on build() having guaranteed a value;
    // Boolean.hashCode yields 1231 or 1237.
    h$ ^= returnResults.hashCode();
    return h$;
  }

  /**
   * Only the implicit no-argument constructor exists, so every property starts null. Each setter
   * stores its argument and returns this so that calls can be chained.
   */
  static final class Builder<T, V> extends JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> {
    private @Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn;
    private @Nullable ValueProvider<String> statement;
    private JdbcIO.@Nullable PreparedStatementSetter<T> preparedStatementSetter;
    private JdbcIO.@Nullable RetryStrategy retryStrategy;
    private JdbcIO.@Nullable RetryConfiguration retryConfiguration;
    private @Nullable String table;
    private JdbcIO.@Nullable RowMapper<V> rowMapper;
    private @Nullable Long batchSize;
    private @Nullable Long maxBatchBufferingDuration;
    private Boolean returnResults;
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setDataSourceProviderFn(@Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn) {
      this.dataSourceProviderFn = dataSourceProviderFn;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setStatement(@Nullable ValueProvider<String> statement) {
      this.statement = statement;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setPreparedStatementSetter(JdbcIO.@Nullable PreparedStatementSetter<T> preparedStatementSetter) {
      this.preparedStatementSetter = preparedStatementSetter;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setRetryStrategy(JdbcIO.@Nullable RetryStrategy retryStrategy) {
      this.retryStrategy = retryStrategy;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setRetryConfiguration(JdbcIO.@Nullable RetryConfiguration retryConfiguration) {
      this.retryConfiguration = retryConfiguration;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setTable(@Nullable String table) {
      this.table = table;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setRowMapper(JdbcIO.@Nullable RowMapper<V> rowMapper) {
      this.rowMapper = rowMapper;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setBatchSize(@Nullable Long batchSize) {
      this.batchSize = batchSize;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setMaxBatchBufferingDuration(@Nullable Long maxBatchBufferingDuration) {
      this.maxBatchBufferingDuration = maxBatchBufferingDuration;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec.Builder<T, V> setReturnResults(Boolean returnResults) {
      // The only setter here that checks its argument; a null fails at the call site instead of
      // later in build().
      if (returnResults == null) {
        throw new NullPointerException("Null returnResults");
      }
      this.returnResults = returnResults;
      return this;
    }
    @Override
    JdbcIO.WriteFn.WriteFnSpec<T, V> build() {
      // Still needed despite the setter's check: a Builder on which setReturnResults was never
      // called reaches this point with returnResults null.
      if (this.returnResults == null) {
        throw new IllegalStateException("Missing required properties: returnResults");
      }
      // No other property is validated, so a spec with a null statement or dataSourceProviderFn
      // still builds.
      return new AutoValue_JdbcIO_WriteFn_WriteFnSpec<>(
          this.dataSourceProviderFn,
          this.statement,
          this.preparedStatementSetter,
          this.retryStrategy,
          this.retryConfiguration,
          this.table,
          this.rowMapper,
          this.batchSize,
          this.maxBatchBufferingDuration,
          this.returnResults);
    }
  }

}
