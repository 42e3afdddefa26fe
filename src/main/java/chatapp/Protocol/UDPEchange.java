/*
 * Handles presence on the local network with UDP datagrams made of text lines: a message type,
 * then the sender's user line, then any extra value. envoiBroadcast sends a request to the
 * broadcast address of the first IPv4 interface found. ecouteUDP blocks for good, so it needs its
 * own thread; it answers other hosts' requests unicast to the ip and port in their user line.
 * Answers to our own requests are not returned to the sender of the request. They are recorded in
 * the shared flags connecte and pseudoValide, which the requesting code reads and can reset
 * through the setters.
 */
package chatapp.Protocol;

import chatapp.Controller.ChatApp;
import chatapp.Model.Utilisateur;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Presence messages between the hosts of the local network, over UDP on the users' port.
 */
public class UDPEchange
{
    /**
     * Both flags start true and only the listener sets them false. They are volatile so the thread
     * that sent a request sees what the listener thread wrote. Each stays false until its setter
     * puts it back.
     */
    private static volatile boolean connecte = true;
    private static volatile boolean pseudoValide = true;

    /**
     * IPv4 address of the first up, non-loopback interface.
     */
    private static InterfaceAddress adresseLocale()
    {
        try {
            // The order follows getNetworkInterfaces, so on a host with several active interfaces
            // the first one listed wins. null is returned when none has an IPv4 address.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                        if (ia.getAddress() instanceof Inet4Address) {
                            return ia;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static InetAddress getCurrentIp()
    {
        return adresseLocale().getAddress();
    }

    /**
     * The broadcast address is worked out from the address and its prefix, since an interface may
     * have none set.
     */
    public static void envoiBroadcast(String message) throws IOException
    {
        InterfaceAddress ia = adresseLocale();
        int ip = ByteBuffer.wrap(ia.getAddress().getAddress()).getInt() | (int) (0xFFFFFFFFL >>> ia.getNetworkPrefixLength());
        // Goes to our own UDP port number, so only hosts listening on that same port receive it.
        envoi(message, InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(ip).array()), ChatApp.getInstance().getMe().getPort());
    }

    private static void envoi(String message, InetAddress ip, int port) throws IOException
    {
        // Encoded with the platform's default charset, the same one the listener uses to decode.
        byte[] donnees = message.getBytes();
        // A fresh unbound socket per message, closed after the send; setBroadcast lets it send to
        // a broadcast address.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(donnees, donnees.length, ip, port));
        }
    }

    /**
     * Answers the other hosts' requests and takes in their answers to ours; ignores our own
     * broadcasts.
     */
    public static void ecouteUDP(ChatApp app)
    {
        // Binding our own port means a second listener on the same host and port fails. The
        // IOException then ends the method after printing.
        try (DatagramSocket socket = new DatagramSocket(app.getMe().getPort())) {
            System.out.println("Ecoute UDP activee");
            // One buffer is reused for every packet, and a datagram longer than 4096 bytes is cut
            // to that size.
            byte[] buffer = new byte[4096];
            while (true) {
                DatagramPacket paquet = new DatagramPacket(buffer, buffer.length);
                socket.receive(paquet);
                // The first line is the type, and requests carry the sender's user line as the
                // second.
                String[] lignes = new String(paquet.getData(), 0, paquet.getLength()).split("\n");
                switch (lignes[0]) {
                    case "Reponse Connexion":
                        // A false answer marks our connection attempt as refused. A true one
                        // carries the answering host's user line, which joins the active list.
                        if (!Boolean.parseBoolean(lignes[1])) {
                            connecte = false;
                        } else {
                            app.getActifUsers().addList(Utilisateur.stringToUtilisateur(lignes[2]));
                        }
                        break;
                    case "Reponse Pseudo":
                        // Only another host's objection is ever sent back, so any such answer
                        // means the pseudo is taken; the value after the type is not read.
                        pseudoValide = false;
                        break;
                    default:
                        Utilisateur u = Utilisateur.stringToUtilisateur(lignes[1]);
                        // Our own broadcasts come back to us, so a sender equal to getMe() is
                        // skipped and we neither answer nor list ourselves.
                        if (!u.equals(app.getMe())) {
                            traiterDemande(app, lignes, u);
                        }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void traiterDemande(ChatApp app, String[] lignes, Utilisateur u) throws IOException
    {
        switch (lignes[0]) {
            case "Connexion":
                // Until we are connected, we neither judge nor record newcomers.
                if (!app.isConnecte()) {
                    break;
                }
                // A taken pseudo gets a refusal. Otherwise the newcomer is listed and gets our own
                // user line back, so it learns of us too.
                if (!app.getActifUsers().verifierUnicite(u.getPseudo())) {
                    envoi("Reponse Connexion\nfalse", u.getIp(), u.getPort());
                } else {
                    app.getActifUsers().addList(u);
                    envoi("Reponse Connexion\ntrue\n" + app.getMe(), u.getIp(), u.getPort());
                }
                break;
            case "Demande Modification Pseudo":
                // A reply goes out only when the new pseudo, on the third line, is taken here;
                // silence means no objection.
                if (app.isConnecte() && !app.getActifUsers().verifierUnicite(lignes[2])) {
                    envoi("Reponse Pseudo\nfalse", u.getIp(), u.getPort());
                }
                break;
            case "Modification pseudo reussi":
                // Renames the sender's entry from its old pseudo, still in its user line, to the
                // new one on the third line.
                app.getActifUsers().modifierList(u.getPseudo(), lignes[2]);
                break;
            case "Deconnexion":
                app.getActifUsers().supprimerList(u);
                break;
            default:
                System.out.println("Message UDP inconnu : " + lignes[0]);
        }
    }

    public static Boolean getConnecte()
    {
        return connecte;
    }

    public static void setConnecte(Boolean value)
    {
        connecte = value;
    }

    public static Boolean getPseudoValide()
    {
        return pseudoValide;
    }

    public static void setPseudoValide(Boolean value)
    {
        pseudoValide = value;
    }
}
