/*
 * Builds two JDBC transforms from immutable settings objects whose with-methods each return a
 * changed copy. The partitioned read checks its settings and fills missing bounds from the table's
 * MIN and MAX. It then splits the inclusive range into numbered partitions, and a DoFn turns each
 * number into a half-open range query on one connection per instance. The write either buffers
 * elements per bundle and sends them as JDBC batches, or runs one element at a time and emits the
 * rows its query returns. Both write paths go through one loop that commits, rolls back and
 * retries.
 */
package org.apache.beam.sdk.io.jdbc;

import com.google.auto.value.AutoValue;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.sql.DataSource;

import org.apache.beam.sdk.coders.Coder;
import org.apache.beam.sdk.options.ValueProvider;
import org.apache.beam.sdk.options.ValueProvider.StaticValueProvider;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.DoFn;
import org.apache.beam.sdk.transforms.PTransform;
import org.apache.beam.sdk.transforms.ParDo;
import org.apache.beam.sdk.transforms.SerializableFunction;
import org.apache.beam.sdk.values.PBegin;
import org.apache.beam.sdk.values.PCollection;
import org.apache.beam.sdk.values.TypeDescriptor;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JDBC transforms: {@link #readWithPartitions} reads a table in ranges of a column, and {@link
 * #write} writes elements in batches, with retries.
 */
public class JdbcIO {

  /**
   * Rows fetched per round trip when a partition is read, unless withFetchSize changes it.
   */
  static final int DEFAULT_FETCH_SIZE = 50_000;
  /**
   * Elements buffered before a batch is sent, unless withBatchSize changes it.
   */
  static final long DEFAULT_BATCH_SIZE = 1000L;
  /**
   * Milliseconds the oldest buffered element may wait before its batch is sent; this is checked
   * only when a new element arrives.
   */
  static final long DEFAULT_MAX_BATCH_BUFFERING_DURATION = 200L;

  /** Reads a table in ranges of a column of the given type, Long or java.sql.Timestamp. */
  public static <T, PartitionColumnT> ReadWithPartitions<T, PartitionColumnT> readWithPartitions(
      TypeDescriptor<PartitionColumnT> partitionColumnType) {
    // Fetch size and the schema flag start at their defaults; the other settings start unset, and
    // expand rejects the required ones that are still missing.
    return new AutoValue_JdbcIO_ReadWithPartitions.Builder<T, PartitionColumnT>()
        .setPartitionColumnType(partitionColumnType)
        .setFetchSize(DEFAULT_FETCH_SIZE)
        .setUseBeamSchema(false)
        .build();
  }

  /** Writes elements in batches, with retries. */
  public static <T> Write<T> write() {
    // Only batch size and buffering time get defaults; the data source, the statement or table,
    // and the setter must be set before the transform is applied.
    return new AutoValue_JdbcIO_Write.Builder<T>()
        .setBatchSize(DEFAULT_BATCH_SIZE)
        .setMaxBatchBufferingDuration(DEFAULT_MAX_BATCH_BUFFERING_DURATION)
        .build();
  }

  /** Maps the current row of a result set to an element. */
  @FunctionalInterface
  public interface RowMapper<T> extends Serializable {
    /**
     * Called once per row with the cursor already on that row; advancing the cursor here would
     * make the calling loop skip rows.
     */
    T mapRow(ResultSet resultSet) throws Exception;
  }

  /** Sets the parameters of a statement from an element. */
  @FunctionalInterface
  public interface PreparedStatementSetter<T> extends Serializable {
    /**
     * Called once per element on every attempt, so a retried batch calls it again for each element
     * of that batch.
     */
    void setParameters(T element, PreparedStatement preparedStatement) throws Exception;
  }

  /** Tells whether a failed execution may be tried again. */
  @FunctionalInterface
  public interface RetryStrategy extends Serializable {
    /**
     * Consulted only when a retry configuration is set; with a configuration but no strategy,
     * every SQLException counts as retryable.
     */
    boolean apply(SQLException sqlException);
  }

  /** How often and how long a failed execution is tried again; the wait doubles each time. */
  @AutoValue
  public abstract static class RetryConfiguration implements Serializable {
    /**
     * Counts the first try, so 3 allows at most two retries.
     */
    abstract int getMaxAttempts();

    /**
     * Limit on the time from the first try to the end of the next wait; a retry whose wait would
     * pass it is not made.
     */
    abstract Duration getMaxDuration();

    /**
     * Wait before the first retry.
     */
    abstract Duration getInitialDuration();

    public static RetryConfiguration create(
        int maxAttempts, Duration maxDuration, Duration initialDuration) {
      return new AutoValue_JdbcIO_RetryConfiguration(maxAttempts, maxDuration, initialDuration);
    }
  }

  /**
   * Every settings check goes through here, so bad settings surface as IllegalArgumentException
   * carrying the given message.
   */
  private static void checkArgument(boolean condition, String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /** See {@link JdbcIO#readWithPartitions}. */
  public abstract static class ReadWithPartitions<T, PartitionColumnT>
      extends PTransform<PBegin, PCollection<T>> {

    abstract @Nullable SerializableFunction<Void, DataSource> getDataSourceProviderFn();

    abstract @Nullable RowMapper<T> getRowMapper();

    abstract @Nullable Coder<T> getCoder();

    abstract @Nullable Integer getNumPartitions();

    abstract @Nullable String getPartitionColumn();

    abstract int getFetchSize();

    abstract boolean getUseBeamSchema();

    /**
     * Left null to take the column's MIN from the table.
     */
    abstract PartitionColumnT getLowerBound();

    /**
     * Left null to take the column's MAX; the range includes this value.
     */
    abstract PartitionColumnT getUpperBound();

    abstract @Nullable String getTable();

    /**
     * The raw type decides how a value becomes the long used for splitting: a Long is used as is,
     * and a Timestamp becomes epoch milliseconds.
     */
    abstract TypeDescriptor<PartitionColumnT> getPartitionColumnType();

    abstract Builder<T, PartitionColumnT> toBuilder();

    abstract static class Builder<T, PartitionColumnT> {
      abstract Builder<T, PartitionColumnT> setDataSourceProviderFn(
          SerializableFunction<Void, DataSource> dataSourceProviderFn);

      abstract Builder<T, PartitionColumnT> setRowMapper(RowMapper<T> rowMapper);

      abstract Builder<T, PartitionColumnT> setCoder(Coder<T> coder);

      abstract Builder<T, PartitionColumnT> setNumPartitions(int numPartitions);

      abstract Builder<T, PartitionColumnT> setPartitionColumn(String partitionColumn);

      abstract Builder<T, PartitionColumnT> setFetchSize(int fetchSize);

      abstract Builder<T, PartitionColumnT> setUseBeamSchema(boolean useBeamSchema);

      abstract Builder<T, PartitionColumnT> setLowerBound(PartitionColumnT lowerBound);

      abstract Builder<T, PartitionColumnT> setUpperBound(PartitionColumnT upperBound);

      abstract Builder<T, PartitionColumnT> setTable(String table);

      abstract Builder<T, PartitionColumnT> setPartitionColumnType(
          TypeDescriptor<PartitionColumnT> partitionColumnType);

      abstract ReadWithPartitions<T, PartitionColumnT> build();
    }

    /**
     * The function is called with null, once in expand when bounds must be queried and once in
     * each ReadFn's setup.
     */
    public ReadWithPartitions<T, PartitionColumnT> withDataSourceProviderFn(
        SerializableFunction<Void, DataSource> dataSourceProviderFn) {
      return toBuilder().setDataSourceProviderFn(dataSourceProviderFn).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withRowMapper(RowMapper<T> rowMapper) {
      return toBuilder().setRowMapper(rowMapper).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withCoder(Coder<T> coder) {
      return toBuilder().setCoder(coder).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withNumPartitions(int numPartitions) {
      // A count of 0 would divide by zero when the range is split in expand.
      checkArgument(numPartitions >= 1, "numPartitions must be at least 1, not " + numPartitions);
      return toBuilder().setNumPartitions(numPartitions).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withPartitionColumn(String partitionColumn) {
      return toBuilder().setPartitionColumn(partitionColumn).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withFetchSize(int fetchSize) {
      checkArgument(fetchSize >= 1, "fetchSize must be at least 1, not " + fetchSize);
      return toBuilder().setFetchSize(fetchSize).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withLowerBound(PartitionColumnT lowerBound) {
      return toBuilder().setLowerBound(lowerBound).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withUpperBound(PartitionColumnT upperBound) {
      return toBuilder().setUpperBound(upperBound).build();
    }

    public ReadWithPartitions<T, PartitionColumnT> withTable(String table) {
      return toBuilder().setTable(table).build();
    }

    @Override
    public PCollection<T> expand(PBegin input) {
      // Required settings are checked in this order, so when several are missing, the first one
      // named here is reported.
      checkArgument(getDataSourceProviderFn() != null, "withDataSourceProviderFn() is required");
      checkArgument(getRowMapper() != null, "withRowMapper() is required");
      checkArgument(getTable() != null, "withTable() is required");
      checkArgument(getPartitionColumn() != null, "withPartitionColumn() is required");
      checkArgument(getNumPartitions() != null, "withNumPartitions() is required");
      // Only Long and Timestamp are accepted because toLong and ReadFn convert just these two
      // types.
      Class<PartitionColumnT> type = getPartitionColumnType().getRawType();
      checkArgument(
          type == Long.class || type == Timestamp.class,
          "the partition column type must be Long or java.sql.Timestamp, not " + type.getName());
      PartitionColumnT lower = getLowerBound();
      PartitionColumnT upper = getUpperBound();
      // Bounds given by the caller are kept; a query runs only when at least one bound is missing,
      // and it fills just the missing ones.
      if (lower == null || upper == null) {
        String column = getPartitionColumn();
        String query = "SELECT MIN(" + column + "), MAX(" + column + ") FROM " + getTable();
        try (Connection connection = getDataSourceProviderFn().apply(null).getConnection();
            Statement statement = connection.createStatement();
            ResultSet bounds = statement.executeQuery(query)) {
          // An aggregate query without GROUP BY yields one row even on an empty table, where MIN
          // and MAX are null.
          bounds.next();
          lower = lower == null ? bounds.getObject(1, type) : lower;
          upper = upper == null ? bounds.getObject(2, type) : upper;
        } catch (SQLException e) {
          // A failure to read the bounds surfaces while the pipeline is built, before any
          // partition is read.
          throw new RuntimeException("Cannot read the bounds of " + getTable(), e);
        }
      }
      // Partition i reads [ends[i], ends[i + 1]); the upper bound is included.
      int n = getNumPartitions();
      // Example: bounds 1 and 10 with 3 partitions give width 10, quotient 3 and remainder 1, so
      // ends are 1, 5, 8 and 11; the partitions hold 4, 3 and 3 ids, and the end of 11 makes 10
      // included.
      long[] ends = new long[n + 1];
      List<Integer> partitions = new ArrayList<>();
      // Null bounds, as MIN and MAX give on an empty table, or a lower bound above the upper one
      // leave the list empty, so no partition is read and the output is empty.
      if (lower != null && upper != null && toLong(lower) <= toLong(upper)) {
        long start = toLong(lower);
        // Plus one because the upper bound is included; for timestamps the unit is one
        // millisecond.
        long width = toLong(upper) - start + 1;
        for (int i = 0; i <= n; i++) {
          // The first width % n partitions get one extra value each, so sizes differ by at most
          // one and ends[n] equals upper + 1; when width is below n, the later partitions are
          // empty ranges.
          ends[i] = start + width / n * i + Math.min(i, width % n);
          if (i < n) {
            partitions.add(i);
          }
        }
      }
      // Only partition numbers are elements; each ReadFn carries this spec and the whole ends
      // array and reads from ends[p] to ends[p + 1].
      PCollection<T> output =
          input.apply(Create.of(partitions)).apply(ParDo.of(new ReadFn<>(this, ends)));
      // Without withCoder, the ParDo's output is returned with no coder set here.
      return getCoder() == null ? output : output.setCoder(getCoder());
    }

    private static long toLong(Object value) {
      // Timestamps become epoch milliseconds, so any sub-millisecond part of a bound is dropped.
      return value instanceof Timestamp ? ((Timestamp) value).getTime() : (Long) value;
    }
  }

  /** Reads the rows of one partition of a {@link ReadWithPartitions}. */
  static class ReadFn<T> extends DoFn<Integer, T> {
    /**
     * Serialized with the DoFn; the connection is transient and is opened again in setup on each
     * instance.
     */
    private final ReadWithPartitions<T, ?> spec;
    private final long[] ends;
    private transient @Nullable Connection connection;

    ReadFn(ReadWithPartitions<T, ?> spec, long[] ends) {
      this.spec = spec;
      this.ends = ends;
    }

    @Setup
    public void setup() throws SQLException {
      // One connection serves every partition this instance processes.
      connection = spec.getDataSourceProviderFn().apply(null).getConnection();
    }

    @ProcessElement
    public void processElement(@Element Integer partition, OutputReceiver<T> output)
        throws Exception {
      String column = spec.getPartitionColumn();
      // Half-open range on the partition column: the start end is included and the next end is
      // excluded.
      String query =
          "SELECT * FROM " + spec.getTable() + " WHERE " + column + " >= ? AND " + column + " < ?";
      // Ends are stored as longs; for a Timestamp column they are turned back into Timestamps from
      // epoch milliseconds before binding.
      boolean timestamps = spec.getPartitionColumnType().getRawType() == Timestamp.class;
      try (PreparedStatement statement = connection.prepareStatement(query)) {
        statement.setFetchSize(spec.getFetchSize());
        for (int i = 0; i < 2; i++) {
          // Parameter 1 gets ends[p] and parameter 2 gets ends[p + 1]; the last partition ends at
          // upper + 1, so rows at the upper bound are read.
          long end = ends[partition + i];
          statement.setObject(i + 1, timestamps ? new Timestamp(end) : end);
        }
        try (ResultSet resultSet = statement.executeQuery()) {
          while (resultSet.next()) {
            // Each mapped row is emitted as soon as it is read, not collected first.
            output.output(spec.getRowMapper().mapRow(resultSet));
          }
        }
      }
    }

    @Teardown
    public void teardown() throws SQLException {
      // Null when setup never obtained a connection.
      if (connection != null) {
        connection.close();
      }
    }
  }

  /** See {@link JdbcIO#write}. */
  @AutoValue
  public abstract static class Write<T> extends PTransform<PCollection<T>, PCollection<Void>> {

    abstract @Nullable SerializableFunction<Void, DataSource> getDataSourceProviderFn();

    /**
     * Used as is when set; otherwise an INSERT is built from the table's columns.
     */
    abstract @Nullable String getStatement();

    abstract @Nullable PreparedStatementSetter<T> getPreparedStatementSetter();

    abstract long getBatchSize();

    /**
     * Milliseconds with no range check; with 0, every element is sent as its own batch, because
     * elapsed time is always at least 0.
     */
    abstract long getMaxBatchBufferingDuration();

    /**
     * Null means every SQLException is retried for as long as the configuration allows.
     */
    abstract @Nullable RetryStrategy getRetryStrategy();

    /**
     * Null means no retry: the first SQLException is rethrown after rollback.
     */
    abstract @Nullable RetryConfiguration getRetryConfiguration();

    /**
     * Used only when no statement is set.
     */
    abstract @Nullable String getTable();

    abstract Builder<T> toBuilder();

    @AutoValue.Builder
    abstract static class Builder<T> {
      abstract Builder<T> setDataSourceProviderFn(
          SerializableFunction<Void, DataSource> dataSourceProviderFn);

      abstract Builder<T> setStatement(String statement);

      abstract Builder<T> setPreparedStatementSetter(PreparedStatementSetter<T> setter);

      abstract Builder<T> setBatchSize(long batchSize);

      abstract Builder<T> setMaxBatchBufferingDuration(long maxBatchBufferingDuration);

      abstract Builder<T> setRetryStrategy(RetryStrategy retryStrategy);

      abstract Builder<T> setRetryConfiguration(RetryConfiguration retryConfiguration);

      abstract Builder<T> setTable(String table);

      abstract Write<T> build();
    }

    public Write<T> withDataSourceProviderFn(
        SerializableFunction<Void, DataSource> dataSourceProviderFn) {
      return toBuilder().setDataSourceProviderFn(dataSourceProviderFn).build();
    }

    public Write<T> withStatement(String statement) {
      return toBuilder().setStatement(statement).build();
    }

    public Write<T> withPreparedStatementSetter(PreparedStatementSetter<T> setter) {
      return toBuilder().setPreparedStatementSetter(setter).build();
    }

    public Write<T> withBatchSize(long batchSize) {
      // Sizes below 1 are rejected when the setting is made, not when the pipeline is built.
      checkArgument(batchSize >= 1, "batchSize must be at least 1, not " + batchSize);
      return toBuilder().setBatchSize(batchSize).build();
    }

    public Write<T> withMaxBatchBufferingDuration(long millis) {
      return toBuilder().setMaxBatchBufferingDuration(millis).build();
    }

    public Write<T> withRetryStrategy(RetryStrategy retryStrategy) {
      return toBuilder().setRetryStrategy(retryStrategy).build();
    }

    public Write<T> withRetryConfiguration(RetryConfiguration retryConfiguration) {
      return toBuilder().setRetryConfiguration(retryConfiguration).build();
    }

    public Write<T> withTable(String table) {
      return toBuilder().setTable(table).build();
    }

    /** Writes each element alone and gives back the rows that the statement returns. */
    public <V> PTransform<PCollection<T>, PCollection<V>> withWriteResults(RowMapper<V> rowMapper) {
      // Uses the same settings with results turned on: each element is run as a query and
      // committed alone, batch size and buffering play no part, and the mapper turns each returned
      // row into an output.
      return new PTransform<PCollection<T>, PCollection<V>>() {
        @Override
        public PCollection<V> expand(PCollection<T> input) {
          return input.apply(ParDo.of(new WriteFn<>(spec(true, rowMapper))));
        }
      };
    }

    @Override
    public PCollection<Void> expand(PCollection<T> input) {
      // V is Void and no mapper is given, so this path writes in batches and outputs nothing.
      return input.apply(ParDo.of(new WriteFn<>(this.<Void>spec(false, null))));
    }

    private <V> WriteFn.WriteFnSpec<T, V> spec(
        boolean returnResults, @Nullable RowMapper<V> rowMapper) {
      // Checked when the transform is applied, so a missing setting fails while the pipeline is
      // being built.
      checkArgument(getDataSourceProviderFn() != null, "withDataSourceProviderFn() is required");
      checkArgument(
          getPreparedStatementSetter() != null, "withPreparedStatementSetter() is required");
      // Either setting is enough; when both are set, the statement is used and the table is
      // ignored.
      checkArgument(
          getStatement() != null || getTable() != null,
          "withStatement() or withTable() is required");
      return new AutoValue_JdbcIO_WriteFn_WriteFnSpec.Builder<T, V>()
          .setDataSourceProviderFn(getDataSourceProviderFn())
          .setStatement(getStatement() == null ? null : StaticValueProvider.of(getStatement()))
          .setPreparedStatementSetter(getPreparedStatementSetter())
          .setRetryStrategy(getRetryStrategy())
          .setRetryConfiguration(getRetryConfiguration())
          .setTable(getTable())
          .setRowMapper(rowMapper)
          .setBatchSize(getBatchSize())
          .setMaxBatchBufferingDuration(getMaxBatchBufferingDuration())
          .setReturnResults(returnResults)
          .build();
    }
  }

  /** Writes elements through a prepared statement, in batches or, with results, one at a time. */
  static class WriteFn<T, V> extends DoFn<T, V> {

    /**
     * Serializable copy of the Write settings plus the result flag and mapper; each WriteFn holds
     * one.
     */
    abstract static class WriteFnSpec<T, V> implements Serializable {
      abstract @Nullable SerializableFunction<Void, DataSource> getDataSourceProviderFn();

      abstract @Nullable ValueProvider<String> getStatement();

      abstract @Nullable PreparedStatementSetter<T> getPreparedStatementSetter();

      abstract @Nullable RetryStrategy getRetryStrategy();

      abstract @Nullable RetryConfiguration getRetryConfiguration();

      abstract @Nullable String getTable();

      abstract @Nullable RowMapper<V> getRowMapper();

      abstract @Nullable Long getBatchSize();

      abstract @Nullable Long getMaxBatchBufferingDuration();

      abstract Boolean getReturnResults();

      abstract static class Builder<T, V> {
        abstract Builder<T, V> setDataSourceProviderFn(
            @Nullable SerializableFunction<Void, DataSource> dataSourceProviderFn);

        abstract Builder<T, V> setStatement(@Nullable ValueProvider<String> statement);

        abstract Builder<T, V> setPreparedStatementSetter(
            @Nullable PreparedStatementSetter<T> preparedStatementSetter);

        abstract Builder<T, V> setRetryStrategy(@Nullable RetryStrategy retryStrategy);

        abstract Builder<T, V> setRetryConfiguration(
            @Nullable RetryConfiguration retryConfiguration);

        abstract Builder<T, V> setTable(@Nullable String table);

        abstract Builder<T, V> setRowMapper(@Nullable RowMapper<V> rowMapper);

        abstract Builder<T, V> setBatchSize(@Nullable Long batchSize);

        abstract Builder<T, V> setMaxBatchBufferingDuration(
            @Nullable Long maxBatchBufferingDuration);

        abstract Builder<T, V> setReturnResults(Boolean returnResults);

        abstract WriteFnSpec<T, V> build();
      }
    }

    private final WriteFnSpec<T, V> spec;
    /**
     * Elements waiting for the next batch; processElement fills it, and it is emptied only after a
     * batch commits.
     */
    private final List<T> records = new ArrayList<>();
    /**
     * Wall-clock time at which the oldest buffered element arrived.
     */
    private long firstRecordMillis;
    /**
     * Transient fields are rebuilt after deserialization: the data source in setup, and the
     * connection and statement in each bundle.
     */
    private transient @Nullable DataSource dataSource;
    private transient @Nullable Connection connection;
    private transient @Nullable PreparedStatement preparedStatement;
    /**
     * SQL text computed in the first bundle and reused by later bundles of this instance, so a
     * table's columns are read once.
     */
    private transient @Nullable String sql;

    WriteFn(WriteFnSpec<T, V> spec) {
      this.spec = spec;
    }

    @Setup
    public void setup() {
      // The provider is called once per instance; each bundle takes its connection from the
      // returned data source.
      dataSource = spec.getDataSourceProviderFn().apply(null);
    }

    @StartBundle
    public void startBundle() throws SQLException {
      // A fresh connection per bundle, closed again in finishBundle or teardown.
      connection = dataSource.getConnection();
      // Autocommit is off so a whole batch commits or rolls back together in executeWithRetries.
      connection.setAutoCommit(false);
      if (sql == null) {
        // Must run after the connection is opened, because building SQL from the table queries
        // through it.
        sql = statement();
      }
      preparedStatement = connection.prepareStatement(sql);
    }

    /** The given statement, else an INSERT with one parameter for each column of the table. */
    private String statement() throws SQLException {
      if (spec.getStatement() != null) {
        return spec.getStatement().get();
      }
      // A condition that is never true returns no rows but still yields the column metadata.
      String query = "SELECT * FROM " + spec.getTable() + " WHERE 1 = 0";
      try (Statement statement = connection.createStatement();
          ResultSet columns = statement.executeQuery(query)) {
        int count = columns.getMetaData().getColumnCount();
        // Example: a table with two columns gives INSERT INTO written VALUES(?, ?), and the setter
        // fills the parameters in column order.
        return "INSERT INTO " + spec.getTable() + " VALUES("
            + String.join(", ", Collections.nCopies(count, "?")) + ")";
      }
    }

    @ProcessElement
    public void processElement(@Element T element, OutputReceiver<V> output) throws Exception {
      if (spec.getReturnResults()) {
        // Rows are gathered in a list and emitted only after the commit, so a failed attempt emits
        // nothing and a retry cannot emit rows twice.
        List<V> rows =
            executeWithRetries(
                () -> {
                  // Parameters are set again on each attempt, on the statement shared by the
                  // bundle.
                  spec.getPreparedStatementSetter().setParameters(element, preparedStatement);
                  List<V> mapped = new ArrayList<>();
                  try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    while (resultSet.next()) {
                      mapped.add(spec.getRowMapper().mapRow(resultSet));
                    }
                  }
                  return mapped;
                });
        rows.forEach(output::output);
        return;
      }
      // The clock starts with the first element of each new batch.
      if (records.isEmpty()) {
        firstRecordMillis = System.currentTimeMillis();
      }
      records.add(element);
      long bufferedMillis = System.currentTimeMillis() - firstRecordMillis;
      // With the defaults, the 1000th element, or any element arriving 200 ms or more after the
      // first, triggers the send; when no more elements arrive, the rest wait for finishBundle.
      if (records.size() >= spec.getBatchSize()
          || bufferedMillis >= spec.getMaxBatchBufferingDuration()) {
        executeBatch();
      }
    }

    private void executeBatch() throws Exception {
      // After a flush, or in an empty bundle, there is nothing to send, so no empty commit is
      // made.
      if (records.isEmpty()) {
        return;
      }
      executeWithRetries(
          () -> {
            // Each attempt clears whatever a failed earlier attempt added, then adds every
            // buffered element again, so a retry sends the full batch once.
            preparedStatement.clearBatch();
            for (T record : records) {
              spec.getPreparedStatementSetter().setParameters(record, preparedStatement);
              preparedStatement.addBatch();
            }
            return preparedStatement.executeBatch();
          });
      // Reached only on success; when the retries fail, the exception leaves the elements
      // buffered.
      records.clear();
    }

    /**
     * Runs the execution and commits. A SQLException rolls back, then the execution is tried again
     * while the retry configuration and strategy allow it.
     */
    private <R> R executeWithRetries(Callable<R> execution) throws Exception {
      RetryConfiguration retry = spec.getRetryConfiguration();
      RetryStrategy strategy = spec.getRetryStrategy();
      long startMillis = System.currentTimeMillis();
      // Without a configuration the wait is never used, because the first SQLException is
      // rethrown.
      Duration wait = retry == null ? Duration.ZERO : retry.getInitialDuration();
      // Counted from 1, so the max-attempts check includes the first try.
      for (int attempt = 1; ; attempt++) {
        try {
          R result = execution.call();
          // The commit belongs to the attempt: a failing commit is also a SQLException, so it is
          // rolled back and retried like the execution.
          connection.commit();
          return result;
        } catch (SQLException e) {
          // Rollback comes before the decision, so an attempt that is rethrown leaves no
          // uncommitted writes behind.
          connection.rollback();
          // Example with 3 attempts, 10 s and 1 ms: failures at attempts 1 and 2 wait 1 ms and
          // then 2 ms, and a failure at attempt 3 is rethrown; a retry is also dropped when the
          // time spent plus the next wait would pass the maximum duration.
          if (retry == null
              || (strategy != null && !strategy.apply(e))
              || attempt >= retry.getMaxAttempts()
              || System.currentTimeMillis() - startMillis + wait.toMillis()
                  > retry.getMaxDuration().toMillis()) {
            throw e;
          }
          Thread.sleep(wait.toMillis());
          // The wait doubles only after it has been taken, so an initial 1 ms gives waits of 1, 2,
          // 4 ms and so on.
          wait = wait.multipliedBy(2);
        }
      }
    }

    @FinishBundle
    public void finishBundle() throws Exception {
      // Sends what is left in the buffer while the bundle's connection is still open.
      executeBatch();
      // Closing here gives each bundle its own connection; startBundle opens the next one.
      teardown();
    }

    @Teardown
    public void teardown() throws SQLException {
      // Fields are nulled after closing, so a later teardown call closes nothing twice.
      if (preparedStatement != null) {
        preparedStatement.close();
        preparedStatement = null;
      }
      if (connection != null) {
        connection.close();
        connection = null;
      }
    }
  }
}
