/*
 * Accepts incoming chat connections on TCP port 5000 in its own thread; SessionClavardage dials
 * this same port for outgoing sessions. Each accepted socket becomes a SessionClavardage, which is
 * queued in listeSessions and announced with a "NouvelleSession" event. A listener then takes the
 * oldest queued session with getSessionClavardage.
 */
package chatapp.Protocol;

import chatapp.Controller.ChatApp;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class RunnerEcouteTCP extends Thread
{
    public ChatApp app;
    private PropertyChangeSupport pcs;
    private ArrayList<SessionClavardage> listeSessions = new ArrayList<>();

    public RunnerEcouteTCP(ChatApp app)
    {
        this.app = app;
        pcs = new PropertyChangeSupport(this);
        // The thread starts in the constructor, so accepting begins as soon as the object is
        // built.
        start();
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        pcs.addPropertyChangeListener("NouvelleSession",pcl);
    }

    public void ecouteTCP(ChatApp app)
    {
        System.out.println("Ecoute TCP activee");
        try
        {
            ServerSocket ss = new ServerSocket(5000);
            System.out.println("Socket d'ecoute cree");
            while (true)
            {
                System.out.println("Attente Session de clavardage");
                // Blocks until a peer connects. Any exception ends the loop and the thread, after
                // which no further connections are accepted.
                Socket link = ss.accept();
                SessionClavardage session = new SessionClavardage(link,app);
                listeSessions.add(session);
                //Pour que l'application lance FenetreSession
                pcs.firePropertyChange("NouvelleSession",false,true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public void addSession(SessionClavardage session)
    {
        listeSessions.add(session);
        //Pour que l'application lance FenetreSession
        pcs.firePropertyChange("NouvelleSession",false,true);
    }

    public SessionClavardage getSessionClavardage()
    {
        // Removes and returns the oldest session, so each one is handed out once; an empty queue
        // throws IndexOutOfBoundsException.
        return listeSessions.remove(0);
    }

    public void run()
    {
        ecouteTCP(app);
    }

}
