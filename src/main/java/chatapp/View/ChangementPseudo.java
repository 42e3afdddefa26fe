/*
 * Controller of the pseudo change screen. It shows the current pseudo, checks the new one's length
 * and asks ChatApp to apply it. On success it returns to the main menu; otherwise it shows why the
 * change failed.
 */
package chatapp.View;

import chatapp.Controller.ChatApp;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class ChangementPseudo {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Button validationButton;

    @FXML
    private TextField pseudonyme;

    @FXML
    private Text pseudonyme1;

    @FXML
    private Button MenuButton;

    private ChatApp chatApp;
    /**
     * Longest pseudo accepted: "abcdefghij" (10 characters) passes, while "abcdefghijk" (11) is
     * refused before any request is made.
     */
    private int MaxLength = 10;

    @FXML
    void retourMenu(ActionEvent event) {
        System.out.println("Retour au menu principal");
        // The stage is found through MenuButton's scene, not through the event, which is why
        // validerPseudo can pass null.
        Stage stage = (Stage) MenuButton.getScene().getWindow();
        Parent root = null;
        try {
            root = FXMLLoader.load(getClass().getResource("/fenetres/View_Menu.fxml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.show();
    }

    @FXML
    void validerPseudo(ActionEvent event) {
        boolean pseudoOK = false;
        if(pseudonyme.getText().length() > MaxLength)
        {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Connexion");
            alert.setHeaderText(null);
            alert.setContentText("Echec de Connexion: le pseudo entre fait plus de "+ MaxLength +" caracteres");
            alert.showAndWait();
        }
        else
        {
            // A false result from modifierPseudo is read as the name being taken. An IOException
            // replaces the reason with a network error and leaves pseudoOK false.
            String raison = "le pseudo "+pseudonyme.getText()+" est deja pris";
            try {
                pseudoOK = chatApp.modifierPseudo(pseudonyme.getText());
            } catch (IOException e) {
                e.printStackTrace();
                raison = "erreur reseau";
            }

            if (pseudoOK)
            {
                retourMenu(null);
            }
            else
            {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Changement pseudo");
                alert.setHeaderText(null);
                alert.setContentText("Echec de Connexion: "+raison);
                alert.showAndWait();
            }
        }

    }

    @FXML
    void initialize() {

        // Uses the single shared ChatApp, which must already hold the connected user so that getMe
        // can supply the pseudo shown.
        chatApp = ChatApp.getInstance();
        pseudonyme1.setText(chatApp.getMe().getPseudo());

        // Pressing Enter triggers validation.
        validationButton.setDefaultButton(true);

    }

}
