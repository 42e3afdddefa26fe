/*
 * Loads each FXML view with its controller on the FX thread and checks that every Node field of
 * the controller was filled. It then checks that the menu lists only users free for a session, and
 * that it picks up a user who connects after the menu opened.
 */
package chatapp.View;

import chatapp.Controller.ChatApp;
import chatapp.Model.Utilisateur;
import chatapp.Outils;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class VuesTest {

    private static ChatApp app;

    @BeforeAll
    static void demarrer() {
        Outils.demarrerFX();
        // Menu takes ChatApp.getInstance(), so this test goes through the singleton for the menu
        // to see the users added below.
        app = ChatApp.getInstance("moi", 1234, null);
    }

    private static Parent charger(String vue) throws Exception {
        return Outils.surFX(() -> {
            FXMLLoader loader = new FXMLLoader(VuesTest.class.getResource("/fenetres/" + vue));
            Parent racine = loader.load();
            // every control that the controller binds is in the view
            for (Field champ : loader.getController().getClass().getDeclaredFields()) {
                if (Node.class.isAssignableFrom(champ.getType())) {
                    // The fields are private, so reflection needs access enabled to read them.
                    champ.setAccessible(true);
                    assertNotNull(champ.get(loader.getController()), vue + ": " + champ.getName());
                }
            }
            return racine;
        });
    }

    @Test
    void chaqueVueSeChargeAvecSonControleur() throws Exception {
        for (String vue : List.of("ConnexionScreen.fxml", "View_Menu.fxml", "View_ChangementPseudo.fxml", "View_Clavardage.fxml")) {
            charger(vue);
        }
    }

    @Test
    void leMenuListeLesAutresUtilisateursHorsSession() throws Exception {
        InetAddress ip = InetAddress.getLoopbackAddress();
        app.getActifUsers().addList(new Utilisateur("libre", 1234, ip, "hote.libre"));
        app.getActifUsers().addList(new Utilisateur("occupe", 1234, ip, "hote.occupe"));
        // Being in listeCommunication marks occupe as already in a session.
        app.listeCommunication.add("hote.occupe");

        @SuppressWarnings("unchecked")
        ComboBox<String> liste = (ComboBox<String>) charger("View_Menu.fxml").lookup("#listeUtilisateurs");
        // Only libre is listed, since occupe is already in a session.
        assertEquals(List.of("libre"), liste.getItems());

        // a user who connects after the menu opened is there when the list is opened
        app.getActifUsers().addList(new Utilisateur("tardif", 1234, ip, "hote.tardif"));
        Outils.surFX(() -> {
            // The list opens only inside a showing window, so its parent is put in a new stage
            // just long enough to open it.
            Stage stage = new Stage();
            stage.setScene(new Scene(liste.getParent()));
            stage.show();
            liste.show();
            stage.close();
            return null;
        });
        // Opening the list refilled it, now with tardif.
        assertEquals(List.of("libre", "tardif"), liste.getItems());
    }
}
