/*
 * Checks the remote mode end to end: connecting and renaming through the presence server at
 * ServeurURL, and the database row that follows each step.
 */
package chatapp.Controller;

import chatapp.Model.Utilisateur;
import chatapp.Outils;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Remote mode, against the presence server's stand-in (stubs/ServeurPresence.java). */
class ChatAppTest {

    /**
     * A plain instance on port 1234, not the singleton.
     */
    private final ChatApp app = new ChatApp("x", 1234, null);

    private String poster(String corps) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create((String) app.getConfigJSON().get("ServeurURL")))
                .POST(HttpRequest.BodyPublishers.ofString(corps)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void connexionEtChangementDePseudoDistants() throws Exception {
        Utilisateur autre = new Utilisateur("pris", 1234, InetAddress.getLoopbackAddress(), "hote.autre");
        // Registers another host's "pris" on the server first, so the server already holds that
        // pseudo.
        poster("Connexion\n" + autre);
        app.setExterne(true);
        try {
            // A taken pseudo is refused and leaves the instance disconnected.
            assertFalse(app.connexion("pris"));
            assertFalse(app.isConnecte());

            assertTrue(app.connexion("libre"));
            assertTrue(app.isConnecte());
            // The server's answer lists the connected users, so "pris" reaches the active list.
            assertNotNull(app.getActifUsers().getPseudoList("pris"));
            assertEquals("libre true", Outils.ligneUtilisateur(app, app.getMe().getId()));

            // A refused rename keeps the old pseudo locally.
            assertFalse(app.modifierPseudo("pris"));
            assertEquals("libre", app.getMe().getPseudo());
            assertTrue(app.modifierPseudo("neuf"));
            assertEquals("neuf", app.getMe().getPseudo());
            assertEquals("neuf true", Outils.ligneUtilisateur(app, app.getMe().getId()));
        } finally {
            // The server keeps its users between runs, so both are removed even when an assertion
            // fails.
            poster("Deconnexion\n" + autre);
            poster("Deconnexion\n" + app.getMe());
        }
    }
}
