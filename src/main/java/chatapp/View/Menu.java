/*
 * JavaFX controller of the main menu. It lists the connected users one can start a session with,
 * starts a session with the chosen pseudo, swaps the window to the pseudo change view and
 * disconnects. It works through the ChatApp singleton, taken when FXMLLoader calls initialize.
 */
package chatapp.View;

import chatapp.Controller.ChatApp;
import chatapp.Model.Utilisateur;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

public class Menu {

    @FXML
    private ComboBox<String> listeUtilisateurs;

    @FXML
    private Button pseudoButton;

    private ChatApp chatApp;

    @FXML
    void initialize() {
        chatApp = ChatApp.getInstance();
        // Filled once on load, after FXMLLoader has injected listeUtilisateurs.
        majListe(null);
    }

    /**
     * Refilled each time the list opens, so users who connected since are listed too.
     */
    @FXML
    void majListe(Event event) {
        // Clearing the selection first keeps a pseudo that is no longer listed from staying
        // chosen.
        listeUtilisateurs.setValue(null);
        listeUtilisateurs.getItems().clear();
        for (Utilisateur u : chatApp.createListeCommunicationPossible()) {
            // Our own entry is left out, so one can't open a session with oneself.
            if (!u.equals(chatApp.getMe())) {
                listeUtilisateurs.getItems().add(u.getPseudo());
            }
        }
    }

    @FXML
    void demarrerSession(ActionEvent event) {
        String pseudo = listeUtilisateurs.getValue();
        if (pseudo == null) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Session");
            alert.setHeaderText(null);
            alert.setContentText("Choisissez un utilisateur avant de demarrer une session");
            alert.showAndWait();
        } else {
            chatApp.demarrerSession(pseudo);
            // Refreshed after the start so the list matches createListeCommunicationPossible
            // again.
            majListe(null);
        }
    }

    @FXML
    void changerPseudo(ActionEvent event) {
        Stage stage = (Stage) pseudoButton.getScene().getWindow();
        Parent root = null;
        try {
            root = FXMLLoader.load(getClass().getResource("/fenetres/View_ChangementPseudo.fxml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Replaces the menu's scene on the same window instead of opening a new one.
        stage.setScene(new Scene(root));
        stage.show();
    }

    @FXML
    void deconnexion(ActionEvent event) {
        try {
            chatApp.deconnexion();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
