/*
 * Window for one chat session. It loads the chat view, hands the session to its Clavardage
 * controller, and sizes and titles itself after the partner. Closing it calls arretSession, which
 * sends the end message.
 */
package chatapp.View;

import chatapp.Protocol.SessionClavardage;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class FenetreSession extends Stage
{

    public FenetreSession(SessionClavardage session)
    {
        FXMLLoader fichier = new FXMLLoader(getClass().getResource("/fenetres/View_Clavardage.fxml"));
        try {
            Parent rootchat = fichier.load();
            Clavardage controller = fichier.getController();
            controller.setSession(session);
            Scene scene1 = new Scene(rootchat, 600, 400);
            this.setScene(scene1);
            // Needs the partner to be known; both session paths set u2 before opening this window.
            this.setTitle("Session avec " + session.getU2().getPseudo());
            this.setMinWidth(600);
            this.setMinHeight(400);
            this.show();
            this.centerOnScreen();
            this.setOnCloseRequest((we) -> session.arretSession());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
