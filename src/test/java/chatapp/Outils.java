/*
 * Test helpers shared across classes. They start the JavaFX platform once for the whole JVM, run a
 * task on its thread and wait for the result, poll a condition, and read a user's row straight
 * from the database.
 */
package chatapp;

import chatapp.Controller.ChatApp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Helpers shared by the tests. */
public class Outils {

    public static void demarrerFX() {
        try {
            // startup throws IllegalStateException when the toolkit already runs.
            Platform.startup(() -> { });
        } catch (IllegalStateException dejaDemarre) {
            // already started by another test class
        }
        // Without this, closing the last window would stop the FX thread and later tests could no
        // longer run.
        Platform.setImplicitExit(false);
    }

    /**
     * Must not be called on the FX thread itself, since get would wait for a task queued behind
     * the current one. A failure in the task is rethrown by get, wrapped in an ExecutionException.
     */
    public static <T> T surFX(Callable<T> tache) throws Exception {
        CompletableFuture<T> resultat = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                resultat.complete(tache.call());
            } catch (Throwable t) {
                resultat.completeExceptionally(t);
            }
        });
        return resultat.get();
    }

    public static void attendre(Callable<Boolean> condition) throws Exception {
        // Checks at most 50 times, 100 ms apart, about five seconds in all. The final check
        // asserts, so a condition that never holds fails the test.
        for (int i = 0; i < 50 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** "pseudo actif" of the user's row in the database, or null. */
    public static String ligneUtilisateur(ChatApp app, String id) throws Exception {
        // Opens its own connection, separate from DataBase's, and closes it after each call.
        try (Connection c = DriverManager.getConnection((String) app.getConfigJSON().get("BDDURL"),
                (String) app.getConfigJSON().get("BDDUtilisateur"), (String) app.getConfigJSON().get("BDDMotDePasse"));
             PreparedStatement ps = c.prepareStatement("SELECT pseudo, actif FROM utilisateurs WHERE id = ?")) {
            ps.setString(1, id);
            ResultSet rs = ps.executeQuery();
            // Gives for example "anne true", and null when no row has the id.
            return rs.next() ? rs.getString(1) + " " + rs.getBoolean(2) : null;
        }
    }
}
