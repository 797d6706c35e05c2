/*
 * Creates a table in an in-memory H2 database and writes each command-line argument as a row,
 * numbered from 1. The write is given a table name, so its INSERT is built from the table's two
 * columns. The program then reads the table back in two partitions of the id column and prints
 * each row as its id and name.
 */
package example;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.sql.DataSource;
import org.apache.beam.sdk.Pipeline;
import org.apache.beam.sdk.io.jdbc.JdbcIO;
import org.apache.beam.sdk.transforms.Create;
import org.apache.beam.sdk.transforms.SerializableFunction;
import org.apache.beam.sdk.values.TypeDescriptor;
import org.h2.jdbcx.JdbcDataSource;

/** Writes each argument as a row of an in-memory H2 table, then reads the table back. */
public class JdbcIOExample {

  public static void main(String[] args) throws Exception {
    JdbcDataSource dataSource = new JdbcDataSource();
    // A delay of -1 keeps the in-memory database open after its connections close, so the table
    // made here is still there for both pipelines.
    dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    // Ignores its argument and hands out the same data source each time.
    SerializableFunction<Void, DataSource> provider = ignored -> dataSource;
    try (Connection connection = dataSource.getConnection();
        Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE people(id BIGINT PRIMARY KEY, name VARCHAR(100))");
    }

    List<Map.Entry<Long, String>> people = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      // Ids start at 1 and follow argument order; with no arguments, nothing is written and the
      // read finds null bounds and returns nothing.
      people.add(Map.entry(i + 1L, args[i]));
    }
    Pipeline.create()
        .apply(Create.of(people))
        .apply(
            JdbcIO.<Map.Entry<Long, String>>write()
                .withDataSourceProviderFn(provider)
                .withTable("people")
                .withPreparedStatementSetter(
                    (person, statement) -> {
                      statement.setLong(1, person.getKey());
                      statement.setString(2, person.getValue());
                    }));

    List<String> rows =
        Pipeline.create()
            .apply(
                JdbcIO.<String, Long>readWithPartitions(TypeDescriptor.of(Long.class))
                    .withDataSourceProviderFn(provider)
                    .withTable("people")
                    .withPartitionColumn("id")
                    .withNumPartitions(2)
                    .withRowMapper(row -> row.getLong("id") + " " + row.getString("name")))
            .getElements();
    rows.forEach(System.out::println);
  }
}
