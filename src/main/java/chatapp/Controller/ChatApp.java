/*
 * Central controller that the window and the network listeners share through one static instance.
 * It holds the local user, the active-user list, the database and the HTTP client. Pseudo changes,
 * logins and logouts go either to an HTTP server or out as a UDP broadcast on the local network,
 * depending on the isExterne flag. The UDP paths broadcast a request, wait two seconds, then read
 * a shared flag in UDPEchange. False means refused, and the flag is then set back to true for the
 * next attempt. Logout marks the user inactive in the database and ends the whole process.
 */
package chatapp.Controller;

import chatapp.Model.DataBase;
import chatapp.Model.ListUtilisateurs;
import chatapp.Model.Utilisateur;
import chatapp.Protocol.HttpEchange;
import chatapp.Protocol.RunnerEcouteTCP;
import chatapp.Protocol.RunnerEcouteUDP;
import chatapp.Protocol.SessionClavardage;
import chatapp.Protocol.UDPEchange;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import javafx.application.Application;
import javafx.application.Platform;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Application controller and singleton. It holds the local user, the active-user list, the
 * database handle and the listener threads. It also listens for "NouvelleSession" events from the TCP
 * listener.
 */
public class ChatApp implements PropertyChangeListener {

    private ListUtilisateurs actifUsers ;
    private boolean isExterne ;
    private HttpEchange externeEchange ;
    private Utilisateur me ;
    private Application main ;
    private static ChatApp chatapp = null;
    private RunnerEcouteTCP runnerEcouteTCP ;
    private RunnerEcouteUDP runnerEcouteUDP ;
    /**
     * Set only after a successful login and cleared on logout; Main.stop reads it to choose
     * between disconnecting and exiting directly.
     */
    private boolean connecte ;
    private DataBase db ;
    /**
     * Holds user ids, not Utilisateur objects; any id listed here is left out of
     * createListeCommunicationPossible.
     */
    public ArrayList<String> listeCommunication = new ArrayList<String>();
    public static String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Stays null when config.json is missing or malformed, since both errors are only logged.
     */
    private JSONObject configJSON;

    public boolean isConnecte() {
        return connecte;
    }

    public ChatApp (String pseudo, Integer port, Application main) {
        // The local user is put into its own active list first, so lookups by pseudo or id also
        // find it.
        actifUsers = new ListUtilisateurs() ;
        InetAddress ip = UDPEchange.getCurrentIp() ;
        me = new Utilisateur(pseudo,port,ip);
        actifUsers.addList(getMe());
        this.main = main;
        connecte = false;
        // config.json is resolved against the working directory, not the classpath.
        String path = System.getProperty("user.dir") + ChatApp.FILE_SEPARATOR +"config.json";
        System.out.println("Path is : " + path);
        JSONParser jsonP = new JSONParser();


        try (FileReader lecteur = new FileReader(path)) {
            configJSON = (JSONObject) jsonP.parse(lecteur);
        } catch (IOException e){
            System.out.println("Fichier JSON non trouvable");
            e.printStackTrace();
        } catch (ParseException ex){
            System.out.println("Fichier JSON mal formé");
            ex.printStackTrace();
        }

        // Both are built last and receive this, so they see a controller whose user, list and
        // config are already set.
        externeEchange = new HttpEchange(this);
        db = DataBase.getInstance(this);
    }

    /**
     * Synchronized so two first calls cannot build two controllers; once built, later arguments
     * are ignored and the first instance is returned.
     */
    public static synchronized ChatApp getInstance(String pseudo, Integer port, Application main){
        if (chatapp == null){
            chatapp = new ChatApp(pseudo, port, main);
        }
        return chatapp;
    }

    /**
     * Returns null until the three-argument overload has run.
     */
    public static ChatApp getInstance(){
        return chatapp;
    }

    public boolean modifierPseudo (String nouveau) throws IOException {
        if(isExterne()){
            return modifierPseudoExterne(nouveau);
        }
        else{
            return modifierPseudoInterne(nouveau);
        }
    }

    /**
     * The local pseudo and database change only after the server accepts the post; a network error
     * is passed on to the caller, an interruption returns false, and both leave them unchanged.
     */
    private boolean modifierPseudoExterne(String nouveau) throws IOException {
        boolean reussi = false;
        try {
            if (externeEchange.sendPost("Pseudo " + nouveau)) {
                reussi = true;
                getMe().setPseudo(nouveau);
                db.majPseudo(me.getId(), nouveau);
                System.out.println("Changement pseudo accepte, nouvelle liste des utilisateurs actifs:");
                getActifUsers().afficherListeUtilisateurs();
            } else {
                System.out.println("Echec changement de pseudo");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return reussi;
    }


    /**
     * Returns true only if the shared pseudo flag is still true after the wait; on refusal the
     * flag is reset to true so the next request does not start from the old answer.
     */
    public Boolean modifierPseudoInterne(String nouveau) throws IOException {
        String broadcastMessage = "Demande Modification Pseudo"
                +"\n" + getMe().toString() + "\n"
                + nouveau +"\n";
        UDPEchange.envoiBroadcast(broadcastMessage);

        // Attente reponse de controleur pseudo
        try {
            // Replies are not awaited directly; only what has reached the flag within these 2
            // seconds counts.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (UDPEchange.getPseudoValide())
        {
            System.out.println("Modification pseudo reussi");

            broadcastMessage = "Modification pseudo reussi"
                    +"\n" + getMe().toString() + "\n"
                    + nouveau +"\n";
            UDPEchange.envoiBroadcast(broadcastMessage);

            // Must run before setPseudo: modifierList finds the entry by the old pseudo, and the
            // entry in the list is the same object as me.
            getActifUsers().modifierList(getMe().getPseudo(),nouveau);
            getMe().setPseudo(nouveau);
            db.majPseudo(me.getId(), nouveau);
            System.out.println("Changement pseudo accepte, nouvelle liste des utilisateurs actifs:");
            getActifUsers().afficherListeUtilisateurs();
            return true ;
        }

        else
        {
            System.out.println("Echec Modification pseudo");
            UDPEchange.setPseudoValide(true);
            return false ;
        }
    }

    /**
     * An interrupted HTTP exchange yields false, while an IOException from either path reaches the
     * caller.
     */
    public boolean connexion(String pseudo) throws IOException {
        if(isExterne()){
            try {
                System.out.println("Demande de connexion distante");
                return connexionExterne(pseudo);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }
        else {
            return connexionInterne(pseudo);
        }
    }

    private boolean connexionExterne(String pseudo) throws IOException, InterruptedException {
        // The pseudo is set before the post, so it stays set even when the server refuses.
        me.setPseudo(pseudo);
        if(externeEchange.sendPost("Connexion")){
            connecte = true ;
            db.ajoutUtilisateurs(me.getId(), pseudo);
            db.majUtilisateursActifs(true, me.getId());
            return true ;
        }
        return false ;
    }

    /**
     * Same broadcast-then-wait scheme as modifierPseudoInterne, reading the shared connection
     * flag; on refusal the flag is set back to true and me keeps the refused pseudo.
     */
    public Boolean connexionInterne(String pseudo) throws IOException
    {
        me.setPseudo(pseudo);
        String broadcastMessage = "Connexion"
                +"\n" + getMe().toString();
        UDPEchange.envoiBroadcast(broadcastMessage);

        // Attente reponse de controleur pseudo
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (UDPEchange.getConnecte())
        {
            System.out.println("Connexion reussie");
            connecte = true;
            db.ajoutUtilisateurs(me.getId(), pseudo);
            db.majUtilisateursActifs(true, me.getId());
            return true ;
        }

        else {
            System.out.println("Connexion echoue");
            UDPEchange.setConnecte(true);
        }

        return false;
    }

    // Ecoute des connexions TCP d'autres clients
    public void activerEcouteTCP(){
        // The runner starts listening in its own constructor; this method then attaches the
        // controller to its "NouvelleSession" events.
        runnerEcouteTCP = new RunnerEcouteTCP(this);
        runnerEcouteTCP.addPropertyChangeListener(this);
    }

    /**
     * Requires activerEcouteTCP to have run, since runnerEcouteTCP is null before; getPseudoList
     * returns null when no active user has this pseudo.
     */
    public void demarrerSession(String pseudo){
        Utilisateur u2 = actifUsers.getPseudoList(pseudo);
        SessionClavardage session = new SessionClavardage(u2,this);
        runnerEcouteTCP.addSession(session);
    }

    // Ecoute des messages UDP
    public void activerEcouteUDP(){
        // Unlike the TCP runner, this one needs an explicit start().
        runnerEcouteUDP = new RunnerEcouteUDP(this);
        runnerEcouteUDP.start();
    }

    public void deconnexion() throws IOException {
        if(isExterne()){
            deconnexionExterne();
        }else{
            deconnexionInterne();
        }
    }
    /**
     * The local database is marked inactive whether or not the server accepted the logout, and the
     * process exits in both cases.
     */
    private void deconnexionExterne() throws IOException {
        System.out.println("Deconnexion lancee");

        boolean deco = false;
        try {
            deco = externeEchange.sendPost("Deconnexion");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(deco){
            System.out.print("Deconnexion reussie");
        }else{
            System.out.println("Deconnexion echouee");
        }

        db.majUtilisateursActifs(false, me.getId());
        // Cleared before main.stop(), so Main.stop takes its direct-exit branch instead of calling
        // deconnexion again.
        connecte = false ;

        try {
            main.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Platform.exit();
        System.exit(0);
    }

    public void deconnexionInterne() throws IOException
    {
        // Broadcast deconnexion
        String broadcastMessage = "Deconnexion"
                +"\n" + getMe().toString();

        // Sent once with no wait for replies; the database update and the process exit follow
        // regardless.
        UDPEchange.envoiBroadcast(broadcastMessage);

        db.majUtilisateursActifs(false, me.getId());
        connecte = false ;

        try {
            main.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Platform.exit();
        System.exit(0);
    }


    public Utilisateur getMe() {
        return me;
    }

    public ListUtilisateurs getActifUsers() {
        return actifUsers;
    }

    /**
     * Only "NouvelleSession" is handled: the runner's current session is fetched and this
     * controller subscribes to it; other property names have no effect.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        switch (evt.getPropertyName()) {
            case "NouvelleSession": {
                SessionClavardage session = runnerEcouteTCP.getSessionClavardage();
                session.addPropertyChangeListener(this);
                break;
            }
        }
    }

    public Application getMain() {
        return main;
    }

    public DataBase getDb() {
        return db;
    }

    public boolean isExterne() {
        return isExterne;
    }

    public void setExterne(boolean externe) {
        isExterne = externe;
    }

    /**
     * Example: active users with ids A, B and C and listeCommunication ["B"] give [A, C]; the
     * local user is included unless its own id is listed.
     */
    public ArrayList<Utilisateur> createListeCommunicationPossible()
    {
        ArrayList<Utilisateur> communication = new ArrayList<Utilisateur>();
        for (Utilisateur element : actifUsers.getActifUsers())
        {
            if (!listeCommunication.contains(element.getId()))
            {
                communication.add(element);
            }
        }
        return communication;
    }

    public JSONObject getConfigJSON(){
        return configJSON;
    }


}
