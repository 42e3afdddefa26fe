/*
 * JavaFX application that creates the ChatApp singleton, shows the login window from
 * ConnexionScreen.fxml and then starts the TCP and UDP listeners. When the window closes, a
 * logged-in user is disconnected through the controller, which itself ends the process; otherwise
 * the application exits directly.
 */
package chatapp;

import chatapp.Controller.ChatApp;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {
    ChatApp chatapp ;

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Created before the FXML is loaded, with pseudo "Null" and port 1234; any later
        // no-argument getInstance() call returns this same instance.
        chatapp =  ChatApp.getInstance("Null", 1234, this);
        // Placement de la fenêtre de connexion, et paramètres
        FXMLLoader fichier = new FXMLLoader(getClass().getResource("/fenetres/ConnexionScreen.fxml"));
        Scene scene = new Scene(fichier.load(),600,400);
        primaryStage.setScene(scene);
        primaryStage.setTitle("ChatApp");
        primaryStage.setMinWidth(600);
        primaryStage.setMinHeight(400);
        primaryStage.show();
        primaryStage.centerOnScreen();

        // Activation des threads d'ecoute sur les ports
        chatapp.activerEcouteTCP();
        chatapp.activerEcouteUDP();
    }

    @Override
    public void stop() throws Exception {
        if(chatapp.isConnecte()){
            chatapp.deconnexion();
        }
        else{
            super.stop();
            Platform.exit();
            System.exit(0);
        }

    }
    public static void main(String[] args) {
        launch(args);
    }
}
