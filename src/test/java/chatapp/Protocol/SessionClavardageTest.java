/*
 * Runs two ChatApp instances in one JVM, alice calling bob over loopback. The session is driven
 * only through their windows: finding them by title, typing into the text field, pressing the send
 * button and reading the chat area. It checks that a failed call opens nothing and that messages
 * travel both ways with the right sender names. It also checks that bob's view is updated on the
 * FX thread, and that closing one window closes the other and ends the session on both sides.
 */
package chatapp.Protocol;

import chatapp.Controller.ChatApp;
import chatapp.Model.Utilisateur;
import chatapp.Outils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** A chat session between two ends in one JVM, over loopback, through their windows. */
class SessionClavardageTest {

    private static Stage fenetre(String titre) throws Exception {
        // Windows must be read on the FX thread. Returns null when no stage has this exact title,
        // which is how a missing session shows.
        return Outils.surFX(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && titre.equals(((Stage) w).getTitle()))
                .map(w -> (Stage) w).findFirst().orElse(null));
    }

    private static void ecrire(Stage fenetre, String message) throws Exception {
        // Fills the field and fires the button as a user click would, so the controller's own send
        // path runs.
        Outils.surFX(() -> {
            ((TextField) fenetre.getScene().lookup("#AEnvoyer")).setText(message);
            ((Button) fenetre.getScene().lookup("#EnvoyerButton")).fire();
            return null;
        });
    }

    private static String texte(Stage fenetre) throws Exception {
        return Outils.surFX(() -> ((TextArea) fenetre.getScene().lookup("#ChatText")).getText());
    }

    @Test
    void messagesDansLesDeuxSensPuisFermeture() throws Exception {
        Outils.demarrerFX();
        ChatApp appelee = new ChatApp("bob", 1234, null);
        ChatApp appelant = new ChatApp("alice", 1234, null);
        // Alice knows bob only through this entry, at loopback and port 1234.
        appelant.getActifUsers().addList(new Utilisateur("bob", 1234, InetAddress.getLoopbackAddress(), "hote.bob"));

        // the port, held a while, keeps alice's listener off it; bob doesn't listen yet: no session, no window
        try (ServerSocket occupant = new ServerSocket(5000)) {
            appelant.activerEcouteTCP();
            Thread.sleep(300);
        }
        // Fails because nobody listens for bob yet.
        appelant.demarrerSession("bob");
        assertNull(fenetre("Session avec bob"));
        // A failed start leaves bob out of alice's sessions.
        assertFalse(appelant.listeCommunication.contains("hote.bob"));

        appelee.activerEcouteTCP();
        Thread.sleep(300);

        appelant.demarrerSession("bob");
        // Each end opens its own window, titled after the other side.
        Outils.attendre(() -> fenetre("Session avec bob") != null && fenetre("Session avec alice") != null);
        Stage chezAlice = fenetre("Session avec bob");
        Stage chezBob = fenetre("Session avec alice");
        AtomicBoolean horsFX = new AtomicBoolean();
        Outils.surFX(() -> {
            ((TextArea) chezBob.getScene().lookup("#ChatText")).textProperty()
                    .addListener((o, avant, apres) -> horsFX.compareAndSet(false, !Platform.isFxApplicationThread()));
            return null;
        });

        ecrire(chezAlice, "a::b");
        // Bob's window names the sender by pseudo.
        Outils.attendre(() -> texte(chezBob).matches("alice \\(.*\\) : a::b\n"));
        assertFalse(horsFX.get(), "message shown from the session's thread");
        ecrire(chezBob, "retour");
        // Alice sees her own line as "Moi" and bob's reply after it.
        Outils.attendre(() -> texte(chezAlice).matches("Moi \\(.*\\) : a::b\nbob \\(.*\\) : retour\n"));

        // closing one window closes the other
        Outils.surFX(() -> {
            // Fires the close request as the window's close button would.
            chezAlice.fireEvent(new WindowEvent(chezAlice, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        Outils.attendre(() -> !chezBob.isShowing());
        // Bob's side also drops alice from its sessions.
        Outils.attendre(() -> !appelee.listeCommunication.contains(appelant.getMe().getId()));
    }
}
