/*
 * Wraps one SQLite JDBC connection, opened either on an existing file or created fresh with a
 * schema read from a classpath resource. Every method that uses the connection is synchronized on
 * the instance, so statements from different threads run one at a time. execute turns auto-commit
 * off around a transaction's steps so they commit or roll back together. select returns each row
 * as a map from column label to string value.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An SQLite database file on one connection. Calls are serialized, so a transaction's steps run
 * alone on the connection.
 */
public class Database {
    private static final Logger LOGGER = LogManager.getLogger(Database.class);
    private static final String SCHEMA_RESOURCE = "/sync-schema.sql";

    /**
     * Used only in log and error messages.
     */
    private final String name;
    private final Connection connection;

    /**
     * Opens an existing database file.
     */
    public Database(String name, File file) {
        this.name = name;
        try {
            this.connection = open(file);
        } catch (SQLException ex) {
            // Unlike the creating constructor, this one turns the checked failure into an
            // IllegalStateException.
            throw new IllegalStateException("Could not open " + name + " at " + file, ex);
        }
    }

    /**
     * Creates a new database with the schema, at the fallback file where the file can't be made.
     */
    public Database(String name, File file, File fallbackFile) throws SQLException {
        this.name = name;
        Connection created;
        try {
            created = open(file);
        } catch (SQLException ex) {
            // If the fallback also fails, its SQLException reaches the caller.
            LOGGER.warn("Could not create {} at {}, using {}", name, file, fallbackFile);
            created = open(fallbackFile);
        }
        this.connection = created;
        // The schema text is split on ";" and run one statement at a time. Blank pieces, such as
        // the one after a final ";", are skipped.
        for (String sql : readSchema().split(";")) {
            if (!sql.isBlank()) {
                executeStatement(sql);
            }
        }
    }

    private static Connection open(File file) throws SQLException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // Creates the missing parent folders so SQLite can create the file there.
            parent.mkdirs();
        }
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    private static String readSchema() throws SQLException {
        try (InputStream in = Database.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | NullPointerException ex) {
            throw new SQLException("Could not read the schema " + SCHEMA_RESOURCE, ex);
        }
    }

    public synchronized void executeStatement(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(sql);
        }
    }

    public synchronized void executeUpdate(String sql, List<?> params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    /**
     * Runs the transaction's steps and commits them together; a failing step rolls all back.
     */
    public synchronized void execute(Transaction transaction) throws SQLException {
        // Synchronized methods are reentrant, so a step that calls executeUpdate on this database
        // from the same thread runs inside the transaction instead of blocking.
        connection.setAutoCommit(false);
        try {
            for (Transaction.Step step : transaction.getSteps()) {
                step.run();
            }
            connection.commit();
        } catch (SQLException | RuntimeException ex) {
            LOGGER.warn("Transaction {} on {} rolled back", transaction.getName(), name);
            // Undoes every step so far, then rethrows the original failure.
            connection.rollback();
            throw ex;
        } finally {
            // Restores auto-commit whatever the outcome, so later single statements commit at
            // once.
            connection.setAutoCommit(true);
        }
    }

    synchronized List<HashMap<String, String>> select(String sql, List<?> params) throws SQLException {
        List<HashMap<String, String>> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                HashMap<String, String> row = new HashMap<>();
                // JDBC columns are 1-based, and getString gives null for SQL NULL.
                for (int column = 1; column <= meta.getColumnCount(); column++) {
                    row.put(meta.getColumnLabel(column), resultSet.getString(column));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // A null list binds nothing. Otherwise element i fills placeholder i + 1.
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
        }
        return statement;
    }
}
