/*
 * Carries one chat session over a TCP socket, as a thread reading the partner's messages. Messages
 * travel as strings from MessageHorodate.toString, parsed back by stringToMessageHorodate, with a
 * type: 1 chat line, 2 end, 3 start. The outgoing constructor connects, sends type 3 and opens a
 * FenetreSession. The incoming one waits for that type 3 message to learn the partner and open its
 * window. Chat lines are queued and announced through "MessageRecu", the end through
 * "FinDeLaSession", and the partner's id stays in listeCommunication meanwhile.
 */
package chatapp.Protocol;

import chatapp.Controller.ChatApp;
import chatapp.Model.MessageHorodate;
import chatapp.Model.Utilisateur;
import chatapp.View.FenetreSession;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;

import javafx.application.Platform;

public class SessionClavardage extends Thread
{
    private Socket  link;
    private ChatApp app;
    /**
     * The partner; null for an incoming session until its type 3 message arrives.
     */
    private Utilisateur u2;
    private ObjectOutputStream out;
    private ObjectInputStream in;
    private PropertyChangeSupport pcs;
    /**
     * FIFO queue paired with "MessageRecu": one message is added before each event, and
     * getDernierMsg removes the oldest.
     */
    private ArrayList<MessageHorodate> derniersMsg;

    public SessionClavardage(Socket link, ChatApp app)
    {
        setLink(link);
        setApp(app);

        try
        {
            // The output stream is created first because ObjectInputStream's constructor blocks
            // until it reads the header that the peer's ObjectOutputStream writes. Both
            // constructors do output first, so neither side waits forever.
            setOut(new ObjectOutputStream(link.getOutputStream()));
            setIn(ouvrirEntree(link.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fermerLien();
        }
        derniersMsg = new ArrayList<>();
        pcs = new PropertyChangeSupport(this);

        // If either stream failed, the socket has been closed and no reading thread starts.
        if (getIn() != null)
            start();

    }

    public SessionClavardage(Utilisateur u2, ChatApp app)
    {
       setU2(u2);
       setApp(app);

        try {
            Socket s = new Socket(u2.getIp(), 5000);
            setLink(s);
            setOut(new ObjectOutputStream(s.getOutputStream()));
            setIn(ouvrirEntree(s.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
            fermerLien();
        }


        derniersMsg = new ArrayList<>();
        pcs = new PropertyChangeSupport(this);

        // Sans flux (partenaire injoignable): ni thread, ni fenetre
        if (getIn() == null)
            return;
        // The reader starts before the start message is sent.
        start();

        initierSession();
        // JavaFX stages must be created on the application thread, hence Platform.runLater.
        Platform.runLater(() -> new FenetreSession(this));

    }

    private static ObjectInputStream ouvrirEntree(InputStream is) throws IOException
    {
        ObjectInputStream ois = new ObjectInputStream(is);
        // Accepts java.lang.String and rejects every other class. A rejected object makes
        // readObject throw an IOException, which run treats as the end of the session.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
        return ois;
    }

    private void fermerLien()
    {
        try {
            if (link != null)
                link.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        pcs.addPropertyChangeListener("MessageRecu",pcl);
        pcs.addPropertyChangeListener("FinDeLaSession",pcl);
    }

    /**
     * Sends type 2, which stops the partner's loop, then closes the socket, which makes this
     * side's blocked readObject fail and end run. Called again, the write fails and is only
     * printed, and the second close has no effect.
     */
    public void arretSession()
    {
        MessageHorodate msgh = new MessageHorodate(getU2(),getApp().getMe(),".",2);
        //Envoi du message signifiant l'arret de la session
        try {
            this.getOut().writeObject(msgh.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            //Fermeture du socket
            try {
                link.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Signale au correspondant le debut de la session
     */
    public void initierSession()
    {
        String isExterne = "false";
        if(app.isExterne())
            isExterne = "true";
        System.out.println("Ajout d'un utilisateur dans communication");
        // The start message carries "true" or "false" depending on whether this application runs
        // in external mode.
        app.listeCommunication.add(getU2().getId());
        System.out.println(app.listeCommunication.size());
        MessageHorodate msgh = new MessageHorodate(getU2(),getApp().getMe(),isExterne,3);
        try {
            this.getOut().writeObject(msgh.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void envoiMsg(String msg)
    {
        MessageHorodate msgh = new MessageHorodate(getU2(),getApp().getMe(),msg,1);
        //Envoi du message sur le socket
        try {
            this.getOut().writeObject(msgh.toString());
            // History is stored only after a successful write, since an IOException skips this
            // line.
            this.app.getDb().ajoutHistorique(this.u2.getId(),this.app.getMe().getId(),msg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MessageHorodate getDernierMsg()
    {
        return derniersMsg.remove(0);
    }

    public void run()
    {
        String plaintext;
        MessageHorodate msg = null;
        System.out.println("Session demarre");
        // An incoming session has no partner yet, so its history table is created when the type 3
        // message arrives.
        if (u2 != null)
            this.app.getDb().creationTableHistorique(this.app.getMe().getId(),this.u2.getId());
        while(true)
        {
            try
            {
                plaintext = (String) getIn().readObject();
                System.out.println("Message reçu");
                msg = MessageHorodate.stringToMessageHorodate(plaintext);
                System.out.println(msg.getMessage());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e)
            {
                // A read failure, including a socket closed on either side, ends the session
                // without a type 2 message and removes the partner from listeCommunication.
                pcs.firePropertyChange("FinDeLaSession",false,true);
                app.listeCommunication.remove(u2.getId());
                return;
            }
            // Type 2 leaves the loop; the event, socket close and removal from listeCommunication
            // follow below.
            if(msg.getType() == 2)
                break;
            if(msg.getType() == 3)
            {
                System.out.println("Session Initiee");
                // The sender becomes the partner; for an incoming session this is where u2 is
                // first set, before the table and window that use it.
                u2 = msg.getSource();
                this.app.getDb().creationTableHistorique(this.app.getMe().getId(),this.u2.getId());
                app.listeCommunication.add(u2.getId());
                Platform.runLater(()-> {
                    new FenetreSession(this);
                });
            }
            else
            {
                this.derniersMsg.add(msg);
                pcs.firePropertyChange("MessageRecu", false, true);
            }

        }
        //Fermeture de la session
        pcs.firePropertyChange("FinDeLaSession",false,true);
        //Fermeture du socket
        try {
            link.close();
        } catch (IOException e) {
            return;
        }
        app.listeCommunication.remove(u2.getId());

    }

    /**
     * GETTERS ET SETTERS
     */

    public ObjectOutputStream getOut() {
        return out;
    }

    public void setOut(ObjectOutputStream out) {
        this.out = out;
    }

    public ObjectInputStream getIn() {
        return in;
    }

    public void setIn(ObjectInputStream in) {
        this.in = in;
    }

    public void setLink(Socket link) {
        this.link = link;
    }

    public ChatApp getApp() {
        return app;
    }

    public void setApp(ChatApp app) {
        this.app = app;
    }

    public Utilisateur getU2() {
        return u2;
    }

    public void setU2(Utilisateur u2) {
        this.u2 = u2;
    }
}
