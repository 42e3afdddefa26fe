/*
 * Exercises the UDP listener of one connected instance by hand. A socket on port 1235 plays
 * another host: it sends requests to the listener on 1234 and reads the unicast answers, which
 * come back because the user lines it sends name port 1235. Both tests share the instance and the
 * static flags of UDPEchange, so the test that changes the flags sets them back.
 */
package chatapp.Protocol;

import chatapp.Controller.ChatApp;
import chatapp.Model.Utilisateur;
import chatapp.Outils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The UDP listener of a connected instance, with a peer on loopback: nothing is broadcast. */
class UDPEchangeTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static ChatApp app;
    private static DatagramSocket pair;

    @BeforeAll
    static void demarrer() throws Exception {
        // Port 1234 is where the UDP listener binds.
        app = new ChatApp("alice", 1234, null);
        // connected through the presence server, so that the listener answers requests
        app.setExterne(true);
        // Connecting through the server here sends no broadcast.
        assertTrue(app.connexion("alice"));
        app.activerEcouteUDP();
        pair = new DatagramSocket(1235, LOOPBACK);
        // A missing answer fails after three seconds instead of blocking the test.
        pair.setSoTimeout(3000);
        // Gives the listener thread time to bind before the first datagram.
        Thread.sleep(300);
    }

    @AfterAll
    static void arreter() throws Exception {
        // Frees the pseudo alice on the presence server for later runs.
        new HttpEchange(app).sendPost("Deconnexion");
        pair.close();
    }

    private static String echange(String message, boolean reponse) throws Exception {
        byte[] donnees = message.getBytes();
        pair.send(new DatagramPacket(donnees, donnees.length, LOOPBACK, 1234));
        // For messages that get no answer, the callers poll for the effect instead.
        if (!reponse) {
            return null;
        }
        DatagramPacket paquet = new DatagramPacket(new byte[4096], 4096);
        pair.receive(paquet);
        return new String(paquet.getData(), 0, paquet.getLength());
    }

    @Test
    void repondAuxDemandesDesAutresHotes() throws Exception {
        Utilisateur bob = new Utilisateur("bob", 1235, LOOPBACK, "hote.bob");
        Utilisateur imposteur = new Utilisateur("alice", 1235, LOOPBACK, "hote.bob");

        // Another host claiming our pseudo is refused and not listed.
        assertEquals("Reponse Connexion\nfalse", echange("Connexion\n" + imposteur, true));
        assertFalse(app.getActifUsers().appartient(imposteur));

        // An accepted newcomer gets our own user line back.
        assertEquals("Reponse Connexion\ntrue\n" + app.getMe(), echange("Connexion\n" + bob, true));
        assertNotNull(app.getActifUsers().getPseudoList("bob"));

        // A requested pseudo already held here draws an objection.
        assertEquals("Reponse Pseudo\nfalse", echange("Demande Modification Pseudo\n" + bob + "\nalice\n", true));

        // A completed rename changes bob's entry. The listener works on its own thread, hence the
        // wait.
        echange("Modification pseudo reussi\n" + bob + "\nbobby\n", false);
        Outils.attendre(() -> app.getActifUsers().getPseudoList("bobby") != null);
        assertEquals(null, app.getActifUsers().getPseudoList("bob"));

        echange("Deconnexion\n" + new Utilisateur("bobby", 1235, LOOPBACK, "hote.bob"), false);
        Outils.attendre(() -> app.getActifUsers().getPseudoList("bobby") == null);
    }

    @Test
    void ignoreSesPropresMessagesEtPrendLesReponses() throws Exception {
        // our own broadcast coming back is no request from another host
        echange("Deconnexion\n" + app.getMe(), false);
        // An answer to a Connexion of ours adds the answering host without any check.
        echange("Reponse Connexion\ntrue\n" + new Utilisateur("carole", 1236, LOOPBACK, "hote.carole"), false);
        Outils.attendre(() -> app.getActifUsers().getPseudoList("carole") != null);
        // Our own Deconnexion was skipped, so we are still listed.
        assertTrue(app.getActifUsers().appartient(app.getMe()));

        echange("Reponse Connexion\nfalse", false);
        Outils.attendre(() -> !UDPEchange.getConnecte());
        echange("Reponse Pseudo\nfalse", false);
        Outils.attendre(() -> !UDPEchange.getPseudoValide());
        // The static flags outlive this test, so they go back to true.
        UDPEchange.setConnecte(true);
        UDPEchange.setPseudoValide(true);
    }
}
