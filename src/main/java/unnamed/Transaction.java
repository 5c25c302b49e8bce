/*
 * Collects named steps for one transaction. add and getSteps share the instance lock, and getSteps
 * returns a copy, so steps can be added while a snapshot is being run.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database steps that Database.execute runs together in one JDBC transaction.
 */
public class Transaction {

    public interface Step {
        void run() throws SQLException;
    }

    private final String name;
    private final List<Step> steps = new ArrayList<>();

    public Transaction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public synchronized void add(Step step) {
        steps.add(step);
    }

    synchronized List<Step> getSteps() {
        return new ArrayList<>(steps);
    }
}
