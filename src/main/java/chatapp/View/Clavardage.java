/*
 * Controller of a chat window bound to one SessionClavardage. Typed lines are sent through the
 * session and echoed locally. Session events arrive on the session's reading thread, so text is
 * pushed into the window with Platform.runLater. The conversation history is reloaded from the
 * database reached through the session's ChatApp.
 */
package chatapp.View;

import chatapp.Model.MessageHorodate;
import chatapp.Model.Utilisateur;
import chatapp.Protocol.SessionClavardage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class Clavardage implements Initializable, PropertyChangeListener {

    @FXML
    public Button plusButton;
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TextField AEnvoyer;

    @FXML
    private Button EnvoyerButton;

    @FXML
    private Text pseudonyme1;

    @FXML
    private TextArea ChatText;

    private Utilisateur u2;

    private SessionClavardage session;
    private String nomTable;
    @FXML
    void envoyerMessage(ActionEvent event)
    {
        String msg = AEnvoyer.getText();
        AEnvoyer.clear();
        // The field is cleared even when empty, and empty text sends nothing.
        if(!msg.equals(""))
        {
            session.envoiMsg(msg);
            Date d = new Date();
            // The trailing ":0" is literal text after the seconds, since 0 is not a pattern
            // letter.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:0");
            msg = "Moi ("+format.format(d)+") : "+msg+"\n";
            ChatText.appendText(msg);
        }
    }

    public void setSession(SessionClavardage session)
    {
        this.session = session;
        // Only listeners registered at the time an event fires receive it, so this must run before
        // messages arrive; FenetreSession calls it right after loading the view.
        this.session.addPropertyChangeListener(this);
        u2 = session.getU2();
        pseudonyme1.setText(u2.getPseudo());

    }

    /**
     * Donne le comportement a l'interface en fonction du contenu de l'evenement recu
     * @param evt evenement survenu
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        switch (evt.getPropertyName())
        {
            case "MessageRecu":
                // Takes the oldest queued message, the one whose arrival fired this event.
                MessageHorodate msgh = this.session.getDernierMsg();
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:0");
                Date d = new Date();
                String msg = this.u2.getPseudo();
                // The time shown is when this window received the line, not a time carried in the
                // message.
                msg = msg + " ("+format.format(d)+") ";
                msg = msg+": "+msgh.getMessage();
                String ligne = msg;
                Platform.runLater(() -> ChatText.appendText(ligne));
                break;
            case "FinDeLaSession":
                //Fermeture du socket
                session.arretSession();
                Platform.runLater(new Runnable(){
                    @Override
                    public void run() {
                        Stage stage = (Stage) AEnvoyer.getScene().getWindow();
                        stage.close();
                    }
                });
                break;
            default:
                break;
        }
    }

    public SessionClavardage getSession() {
        return session;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        EnvoyerButton.setDefaultButton(true);
        ChatText.setEditable(false);
    }


    public void ajouterMessagesHistorique(ActionEvent actionEvent) {
        // Loads as many messages as tailleBDD reports for the conversation's table and replaces
        // the window text with them; setSession must already have set u2.
        this.nomTable = session.getApp().getDb().getNomTable(this.u2,this.session.getApp().getMe());
        String historique = session.getApp().getDb().recupNMsg(this.session.getApp().getMe().getId(),this.u2.getId(),this.session.getApp().getDb().tailleBDD(this.nomTable));
        ChatText.clear();
        ChatText.insertText(0,historique);
    }
}
