package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A select statement and its rows, each row a map from column name to value.
 */
public class Query {
    private final Database database;
    private final String sql;
    private final List<?> params;
    private List<HashMap<String, String>> rows = new ArrayList<>();

    public Query(Database database, String sql, List<?> params) {
        this.database = database;
        this.sql = sql;
        this.params = params;
    }

    public Query execute() throws SQLException {
        rows = database.select(sql, params);
        return this;
    }

    public List<HashMap<String, String>> getRows() {
        return rows;
    }
}
