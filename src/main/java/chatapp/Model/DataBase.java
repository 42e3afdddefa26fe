/*
 * Stores users and chat history in one MariaDB database reached through JDBC. getInstance creates
 * a single instance per process and returns it on every later call. The constructor opens the
 * connection from config.json and creates the users table. Every later write goes through
 * executer, which binds the values as statement parameters. A conversation's history lives in a
 * table whose name nomTable derives from the two ids in sorted order, so both ends write into and
 * read from the same table. SQL failures are printed and swallowed, so callers get no exception:
 * writes are lost and reads return 0 or the text gathered so far.
 */
package chatapp.Model;

import chatapp.Controller.ChatApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * MariaDB database shared by every host: the users, and one history table per conversation in
 * which each sender stores its own messages. Settings come from config.json (BDDURL,
 * BDDUtilisateur, BDDMotDePasse).
 */
public class DataBase {

    /**
     * Created on the first getInstance call; the ChatApp passed to later calls is not used.
     */
    private static DataBase instance = null;
    private Connection connexion;

    private DataBase(ChatApp app) {
        JSONObject config = app.getConfigJSON();
        try {
            connexion = DriverManager.getConnection((String) config.get("BDDURL"),
                    (String) config.get("BDDUtilisateur"), (String) config.get("BDDMotDePasse"));
            // Runs on every start, and IF NOT EXISTS leaves an existing table and its rows as they
            // are. New users start with actif false.
            executer("CREATE TABLE IF NOT EXISTS utilisateurs (id VARCHAR(255) PRIMARY KEY, "
                    + "pseudo VARCHAR(255) NOT NULL, actif BOOLEAN NOT NULL DEFAULT FALSE)");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static synchronized DataBase getInstance(ChatApp app) {
        if (instance == null) {
            instance = new DataBase(app);
        }
        return instance;
    }

    /**
     * Values fill the ? marks in order, from index 1 as JDBC counts them. Errors are printed, not
     * thrown, so a caller can't tell a failed write.
     */
    private void executer(String sql, Object... valeurs) {
        try (PreparedStatement ps = connexion.prepareStatement(sql)) {
            for (int i = 0; i < valeurs.length; i++) {
                ps.setObject(i + 1, valeurs[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void ajoutUtilisateurs(String id, String pseudo) {
        // Adds the user or, when the id already has a row, only replaces its pseudo, so actif
        // keeps its value. The pseudo is passed twice because the statement has two marks for it.
        executer("INSERT INTO utilisateurs (id, pseudo) VALUES (?, ?) ON DUPLICATE KEY UPDATE pseudo = ?",
                id, pseudo, pseudo);
    }

    public void majUtilisateursActifs(boolean actif, String id) {
        executer("UPDATE utilisateurs SET actif = ? WHERE id = ?", actif, id);
    }

    public void majPseudo(String id, String pseudo) {
        executer("UPDATE utilisateurs SET pseudo = ? WHERE id = ?", pseudo, id);
    }

    /**
     * The same name whichever side asks; characters other than letters, digits and '_' become '_'.
     */
    private static String nomTable(String idA, String idB) {
        // Sorting puts both orders on one name. Ids "10.2.7" and "10.1.5" compare greater, so the
        // call swaps them and gives "historique_10_1_5_10_2_7", with the dots turned into
        // underscores.
        if (idA.compareTo(idB) > 0) {
            return nomTable(idB, idA);
        }
        return ("historique_" + idA + "_" + idB).replaceAll("\\W", "_");
    }

    public String getNomTable(Utilisateur a, Utilisateur b) {
        return nomTable(a.getId(), b.getId());
    }

    public void creationTableHistorique(String idA, String idB) {
        // A table name can't be a bound parameter, so it is concatenated; nomTable leaves only
        // letters, digits and underscores in it. num gives the insertion order that recupNMsg
        // sorts on, and the database fills date.
        executer("CREATE TABLE IF NOT EXISTS " + nomTable(idA, idB) + " (num INT AUTO_INCREMENT PRIMARY KEY, "
                + "source VARCHAR(255) NOT NULL, destinataire VARCHAR(255) NOT NULL, "
                + "date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, message TEXT NOT NULL)");
    }

    public void ajoutHistorique(String idDestinataire, String idSource, String message) {
        // The order of the two ids doesn't change the table, only which id goes in source and
        // which in destinataire.
        executer("INSERT INTO " + nomTable(idDestinataire, idSource) + " (source, destinataire, message) VALUES (?, ?, ?)",
                idSource, idDestinataire, message);
    }

    /**
     * Takes a ready table name, as getNomTable gives, rather than two ids. Returns 0 when the
     * query fails.
     */
    public int tailleBDD(String nomTable) {
        try (Statement st = connexion.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + nomTable)) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The n latest messages of the conversation, oldest first, one "pseudo (date) : message" line
     * each.
     */
    public String recupNMsg(String idA, String idB, int n) {
        ArrayList<String> lignes = new ArrayList<>();
        // The trailing ":0" is literal text, not a date field, so every time shown ends with ":0".
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:0");
        // Fetches the newest n rows by num. LEFT JOIN keeps a message whose sender has no users
        // row, and that message's pseudo then prints as "null".
        try (PreparedStatement ps = connexion.prepareStatement("SELECT u.pseudo, h.date, h.message FROM "
                + nomTable(idA, idB) + " h LEFT JOIN utilisateurs u ON u.id = h.source ORDER BY h.num DESC LIMIT ?")) {
            ps.setInt(1, n);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Inserting at the front reverses the newest-first rows. With messages 1, 2, 3 and
                // n = 2, the query gives 3 then 2, and the list ends as 2, 3.
                lignes.add(0, rs.getString(1) + " (" + format.format(rs.getTimestamp(2)) + ") : " + rs.getString(3) + "\n");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Each line already ends in a newline, so they join with no separator. No rows gives an
        // empty string.
        return String.join("", lignes);
    }
}
