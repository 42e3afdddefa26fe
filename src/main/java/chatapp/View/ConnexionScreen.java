/*
 * Controller of the login screen. It records whether local or remote mode was chosen, checks the
 * pseudo's length and asks ChatApp to connect. On success it replaces the scene with the main
 * menu.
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
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class ConnexionScreen
{

    public Button connexionButton;
    public TextField pseudonyme;
    public RadioButton remoteButton;
    public RadioButton localButton;
    private int MaxLength = 10;

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    void initialize()
    {
        // Pressing Enter submits the login.
        connexionButton.setDefaultButton(true);
    }

    public void connexion(ActionEvent actionEvent)
    {
        Boolean connexion = false;
        // The mode is stored before any check, so it is set even when the pseudo is then refused.
        if(localButton.isSelected())
        {
            ChatApp.getInstance().setExterne(false);
        }
        else
        {
            ChatApp.getInstance().setExterne(true);
        }

        // Same 10-character limit as the pseudo change screen; an 11-character pseudo is refused
        // without calling connexion.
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
            try
            {
                // On an IOException connexion stays false, so the user sees the "already taken"
                // message.
                connexion = ChatApp.getInstance().connexion(pseudonyme.getText());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if(!connexion)
            {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Connexion");
                alert.setHeaderText(null);
                alert.setContentText("Echec de Connexion: le pseudo "+pseudonyme.getText()+" est deja pris");
                alert.showAndWait();
            }
            else
            {
                //Passage sur la fenetre menu de l'application
                Stage stage = (Stage) connexionButton.getScene().getWindow();
                // The same stage is reused: the menu scene replaces the login scene instead of
                // opening a new window.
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
        }


    }
}
