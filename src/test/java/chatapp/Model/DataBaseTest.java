/*
 * Runs against the database named in config.json. History written from both ends must land in one
 * table and read back in order, and a user's row must follow connection, rename and disconnection.
 */
package chatapp.Model;

import chatapp.Controller.ChatApp;
import chatapp.Outils;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataBaseTest {

    private final ChatApp app = new ChatApp("moi", 1234, null);
    private final DataBase db = app.getDb();
    // ids of hosts given by address hold dots; new ones each run, since the database stays
    private final String idA = "10.1." + System.nanoTime();
    private final String idB = "10.2." + System.nanoTime();

    @Test
    void historiqueDesDeuxCotesLuDansLOrdre() {
        db.ajoutUtilisateurs(idA, "anne");
        db.ajoutUtilisateurs(idB, "bruno");
        Utilisateur a = new Utilisateur("anne", 1234, InetAddress.getLoopbackAddress(), idA);
        Utilisateur b = new Utilisateur("bruno", 1234, InetAddress.getLoopbackAddress(), idB);
        // each side opens the session and stores only what it sends, as SessionClavardage does
        db.creationTableHistorique(idA, idB);
        // The reversed call names the same table, so IF NOT EXISTS makes it do nothing.
        db.creationTableHistorique(idB, idA);
        db.ajoutHistorique(idB, idA, "un");
        // A message holding "::" checks that text is stored and shown as written.
        db.ajoutHistorique(idA, idB, "deux::b");
        db.ajoutHistorique(idB, idA, "trois");

        String nomTable = db.getNomTable(a, b);
        assertEquals(nomTable, db.getNomTable(b, a));
        assertEquals(3, db.tailleBDD(nomTable));
        // Passing the row count as n fetches the whole history.
        String historique = db.recupNMsg(idA, idB, db.tailleBDD(nomTable));
        // Either id order reads the same table and gives the same text.
        assertEquals(historique, db.recupNMsg(idB, idA, 3));
        String[] lignes = historique.split("\n");
        assertEquals(3, lignes.length);
        // The pattern includes the literal ":0" that the date format adds after the seconds.
        assertTrue(lignes[0].matches("anne \\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:0\\) : un"), lignes[0]);
        assertTrue(lignes[1].startsWith("bruno (") && lignes[1].endsWith(") : deux::b"), lignes[1]);
        assertTrue(lignes[2].endsWith(") : trois"), lignes[2]);
        // the n latest, oldest first
        assertEquals(lignes[1] + "\n" + lignes[2] + "\n", db.recupNMsg(idA, idB, 2));
    }

    @Test
    void lignesUtilisateurDeLaConnexionALaDeconnexion() throws Exception {
        db.ajoutUtilisateurs(idA, "anne");
        db.majUtilisateursActifs(true, idA);
        assertEquals("anne true", Outils.ligneUtilisateur(app, idA));
        db.majPseudo(idA, "annie");
        // Re-adding an existing id only sets the pseudo, so the active flag stays true below.
        db.ajoutUtilisateurs(idA, "annie");
        assertEquals("annie true", Outils.ligneUtilisateur(app, idA));
        db.majUtilisateursActifs(false, idA);
        assertEquals("annie false", Outils.ligneUtilisateur(app, idA));
    }
}
