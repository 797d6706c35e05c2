/*
 * Tests the partitioned read and the write against one named in-memory H2 database that all tests
 * share, each test using its own tables. Helpers run plain SQL, list a table's ids in order, and
 * run a read with an id mapper, sorting its output so comparisons do not depend on partition
 * order. The tests cover range splitting with given and queried bounds, Long and Timestamp
 * columns, an empty table, rejected settings, batched inserts built from table columns, retries
 * limited by strategy and attempt count, and rows returned by a write.
 */
package org.apache.beam.sdk.io.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import javax.sql.DataSource;
import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.SerializableFunction;
import org.apache.beam.sdk.values.TypeDescriptor;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class JdbcIOTest {
  private static final JdbcDataSource DATA_SOURCE = new JdbcDataSource();
  private static final SerializableFunction<Void, DataSource> PROVIDER = ignored -> DATA_SOURCE;
  /**
   * Count of setter calls still set to fail; it is a static so the setter lambda and the test body
   * share one counter.
   */
  private static final AtomicInteger FAILURES_LEFT = new AtomicInteger();

  static {
    // A delay of -1 keeps the database and its tables alive between connections.
    DATA_SOURCE.setURL("jdbc:h2:mem:jdbcio;DB_CLOSE_DELAY=-1");
  }

  private static void execute(String sql) throws SQLException {
    try (Connection connection = DATA_SOURCE.getConnection();
        Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

  private static List<Long> ids(String table) throws SQLException {
    List<Long> ids = new ArrayList<>();
    try (Connection connection = DATA_SOURCE.getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery("SELECT id FROM " + table + " ORDER BY id")) {
      while (resultSet.next()) {
        ids.add(resultSet.getLong(1));
      }
    }
    return ids;
  }

  private static List<Long> range(long from, long to) {
    return LongStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
  }

  private static <P> List<Long> read(JdbcIO.ReadWithPartitions<Long, P> read) {
    // The mapper is added here, so callers pass a read without one.
    List<Long> ids = Pipeline.create().apply(read.withRowMapper(row -> row.getLong("id")))
        .getElements();
    return ids.stream().sorted().collect(Collectors.toList());
  }

  @Test
  public void readWithPartitionsReadsEachRowInTheBoundsOnce() throws Exception {
    // Ten rows with ids 1 to 10, each seen that many hours after one fixed instant, so both
    // columns rise with the id.
    execute("CREATE TABLE visits(id BIGINT, seen TIMESTAMP)");
    execute("INSERT INTO visits SELECT X, DATEADD(HOUR, X, TIMESTAMP '2026-01-01 00:00:00')"
        + " FROM SYSTEM_RANGE(1, 10)");
    JdbcIO.ReadWithPartitions<Long, Long> byId =
        JdbcIO.<Long, Long>readWithPartitions(TypeDescriptor.of(Long.class))
            .withDataSourceProviderFn(PROVIDER)
            .withTable("visits")
            .withPartitionColumn("id")
            .withNumPartitions(3);
    // Bounds come from MIN and MAX: ids 1 to 10 in three partitions split at 1, 5, 8 and 11, and
    // every id appears once.
    assertEquals(range(1, 10), read(byId));
    // Given bounds are kept and the upper one is included, so exactly ids 3 to 6 come back.
    assertEquals(range(3, 6), read(byId.withLowerBound(3L).withUpperBound(6L)));
    // A Timestamp column split by epoch milliseconds into four ranges still yields each row once.
    assertEquals(
        range(1, 10),
        read(JdbcIO.<Long, Timestamp>readWithPartitions(TypeDescriptor.of(Timestamp.class))
            .withDataSourceProviderFn(PROVIDER)
            .withTable("visits")
            .withPartitionColumn("seen")
            .withNumPartitions(4)));
    execute("CREATE TABLE nobody(id BIGINT)");
    // MIN and MAX of an empty table are null, so no partition is made and nothing is read.
    assertEquals(List.of(), read(byId.withTable("nobody")));
  }

  @Test
  public void missingSettingsAreRejected() {
    JdbcIO.ReadWithPartitions<Long, Integer> read =
        JdbcIO.<Long, Integer>readWithPartitions(TypeDescriptor.of(Integer.class))
            .withDataSourceProviderFn(PROVIDER)
            .withPartitionColumn("id")
            .withNumPartitions(2);
    // The table check runs before the type check, so the missing table is reported first.
    IllegalArgumentException noTable =
        assertThrows(IllegalArgumentException.class, () -> read(read));
    assertTrue(noTable.getMessage().contains("withTable"));
    // Integer is neither Long nor Timestamp; this is rejected before any bounds query runs.
    IllegalArgumentException badType =
        assertThrows(IllegalArgumentException.class, () -> read(read.withTable("visits")));
    assertTrue(badType.getMessage().contains("Integer"));
    // Rejected when the setting is made, before any pipeline exists.
    assertThrows(IllegalArgumentException.class, () -> JdbcIO.write().withBatchSize(0));
    JdbcIO.Write<Long> write =
        JdbcIO.<Long>write()
            .withDataSourceProviderFn(PROVIDER)
            .withPreparedStatementSetter((element, statement) -> statement.setLong(1, element));
    // Neither a statement nor a table is set; spec() rejects this when the transform is applied,
    // with a message that names both.
    IllegalArgumentException noStatement =
        assertThrows(
            IllegalArgumentException.class,
            () -> Pipeline.create().apply(Create.of(List.of(1L))).apply(write));
    assertTrue(noStatement.getMessage().contains("withTable"));
  }

  @Test
  public void writeInsertsInBatchesIntoTheTablesColumns() throws Exception {
    execute("CREATE TABLE written(id BIGINT, name VARCHAR(20))");
    // 25 elements with batch size 10 go out in batches, and the INSERT gets its two parameters
    // from the table's two columns.
    Pipeline.create()
        .apply(Create.of(range(1, 25)))
        .apply(
            JdbcIO.<Long>write()
                .withDataSourceProviderFn(PROVIDER)
                .withTable("written")
                .withBatchSize(10)
                .withPreparedStatementSetter(
                    (element, statement) -> {
                      statement.setLong(1, element);
                      statement.setString(2, "name " + element);
                    }));
    assertEquals(range(1, 25), ids("written"));
  }

  @Test
  public void writeRetriesOnlyWhatTheStrategyAccepts() throws Exception {
    execute("CREATE TABLE retried(id BIGINT PRIMARY KEY)");
    // Only SQLState 40001 is retried, for up to 3 attempts, with a first wait of 1 ms, within 10
    // s.
    JdbcIO.Write<Long> write =
        JdbcIO.<Long>write()
            .withDataSourceProviderFn(PROVIDER)
            .withStatement("INSERT INTO retried VALUES(?)")
            .withBatchSize(3)
            .withRetryStrategy(e -> "40001".equals(e.getSQLState()))
            .withRetryConfiguration(
                JdbcIO.RetryConfiguration.create(3, Duration.ofSeconds(10), Duration.ofMillis(1)))
            .withPreparedStatementSetter(
                (element, statement) -> {
                  // Fails while the counter is positive and decrements on every call, so each
                  // failed attempt uses up one failure.
                  if (FAILURES_LEFT.getAndDecrement() > 0) {
                    throw new SQLException("deadlock", "40001");
                  }
                  statement.setLong(1, element);
                });
    // Two failures fit within three attempts, so every element is written.
    FAILURES_LEFT.set(2);
    Pipeline.create().apply(Create.of(range(1, 4))).apply(write);
    assertEquals(range(1, 4), ids("retried"));

    FAILURES_LEFT.set(0);
    // Id 8 twice breaks the primary key with state 23505, which the strategy rejects, so that
    // batch rolls back without a retry while the earlier batch of 5, 6 and 7 stays committed.
    RuntimeException duplicate =
        assertThrows(
            RuntimeException.class,
            () -> Pipeline.create().apply(Create.of(List.of(5L, 6L, 7L, 8L, 8L))).apply(write));
    assertEquals("23505", ((SQLException) duplicate.getCause()).getSQLState());
    assertEquals(range(1, 7), ids("retried"));

    // Three failures use all three attempts; the third is rethrown, and 9 is not written.
    FAILURES_LEFT.set(3);
    RuntimeException tooMany =
        assertThrows(
            RuntimeException.class,
            () -> Pipeline.create().apply(Create.of(List.of(9L))).apply(write));
    assertEquals("40001", ((SQLException) tooMany.getCause()).getSQLState());
    assertEquals(range(1, 7), ids("retried"));
  }

  @Test
  public void writeWithResultsGivesBackTheReturnedRows() throws Exception {
    // Auto-increment ids give the write generated values to return.
    execute("CREATE TABLE returned(id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
    // H2's FINAL TABLE query returns the inserted rows, so each element yields its new id and
    // name.
    List<String> rows =
        Pipeline.create()
            .apply(Create.of(List.of("ada", "grace")))
            .apply(
                JdbcIO.<String>write()
                    .withDataSourceProviderFn(PROVIDER)
                    .withStatement(
                        "SELECT id, name FROM FINAL TABLE (INSERT INTO returned(name) VALUES(?))")
                    .withPreparedStatementSetter(
                        (element, statement) -> statement.setString(1, element))
                    .withWriteResults(row -> row.getLong("id") + " " + row.getString("name")))
            .getElements();
    // Ids follow insert order, 1 then 2, since each element is written and committed alone.
    assertEquals(List.of("1 ada", "2 grace"), rows);
    assertEquals(range(1, 2), ids("returned"));
  }
}
