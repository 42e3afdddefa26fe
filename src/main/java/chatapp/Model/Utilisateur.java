/*
 * Network identity of a chat user: pseudo, port, IP address and an id. The id and address are
 * fixed at creation, while pseudo and port can change. toString and stringToUtilisateur form a
 * text round trip used inside protocol messages, and equality between users goes by id alone.
 */
package chatapp.Model;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utilisateur {

    private String pseudo ;
    private Integer port ;
    private final InetAddress ip ;
    private final String id ;
    Integer TAILLE_MAX = 10 ;

    /**
     * The id is the host name of ip cut to TAILLE_MAX characters, e.g. "workstation-42" becomes
     * "workstatio"; getHostName may need a reverse lookup.
     */
    public Utilisateur(String pseudo, Integer port, InetAddress ip){
        this.setPseudo(pseudo) ;
        this.setPort(port) ;
        this.ip = ip ;

        String nomHote = ip.getHostName() ;
        if (nomHote.length() > TAILLE_MAX) {
            nomHote = nomHote.substring(0, TAILLE_MAX) ;
        }
        this.id = nomHote ;
    }

    public Utilisateur(String pseudo, Integer port, InetAddress ip, String id){
        this.setPseudo(pseudo) ;
        this.setPort(port) ;
        this.ip = ip ;
        this.id = id;
    }



    public String getPseudo() {
        return pseudo;
    }

    public void setPseudo(String pseudo) {
        this.pseudo = pseudo;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public InetAddress getIp() {
        return ip;
    }

    public String getId() {
        return id;
    }

    public String toString(){
        String s = "";
        s+= "pseudo " +pseudo + " | ";
        s+= "port " + port + " | ";
        s+= "ip " + ip + " | ";
        s+= "id " + id + " | ";
        return s;
    }

    /**
     * Reads tokens 1, 4, 7 and 10 of the space-split toString output, so pseudo and id must
     * contain no spaces. The ip token looks like host/address, and only the part after the slash
     * is resolved; an unresolvable address makes the method return null.
     */
    public static Utilisateur stringToUtilisateur(String s){
        String[] mots = s.split(" ");
        String name = mots[1];
        Integer port = Integer.parseInt(mots[4]);
        String ip = mots[7];
        String id = mots[10];
        Utilisateur user = null;
        try {
            user = new Utilisateur(name, port, InetAddress.getByName(ip.split("/")[1]),id);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return user;
    }

    public Boolean equals(Utilisateur u)
    {
        return this.getId().equals(u.getId());
    }


}
