package ua.in.softcenter.gpstracker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens the JDBC connection to the server database (MariaDB or MySQL) named in the settings.
 */
class ConnectionClass {

    Connection CONN(String srv, String db, String user, String psw) throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + srv + "/" + db, user, psw);
    }
}
