package unnamed;

/**
 * Marks an interface that holds a database's statement strings.
 */
public interface DbStatements {
}
