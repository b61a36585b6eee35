// Stand-in for the host platform: SQL over JDBC on one in-memory H2 database, whose schema
// (perm-schema.sql) is run on first use. Inside transaction(...) the thread's statements share
// one connection, committed at the end or rolled back on an exception.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DB {

    private static final String URL = "jdbc:h2:mem:perm;DB_CLOSE_DELAY=-1";

    private static final Connection SHARED = open();

    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private static Connection open() {
        try {
            Connection connection = DriverManager.getConnection(URL);
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/perm-schema.sql'");
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connection() {
        Connection connection = TRANSACTION.get();
        return null == connection ? SHARED : connection;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; null != params && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement statement = prepare(sql, null)) {
            for (Object[] params : paramsList) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs work in one transaction on this thread: commits when it returns, rolls back when it throws.
     */
    public static void transaction(Runnable work) {
        try (Connection connection = DriverManager.getConnection(URL)) {
            connection.setAutoCommit(false);
            TRANSACTION.set(connection);
            try {
                work.run();
                connection.commit();
            } catch (RuntimeException e) {
                connection.rollback();
                throw e;
            } finally {
                TRANSACTION.remove();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
