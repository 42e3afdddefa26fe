/*
 * Active-user list keyed by user id: additions skip any user whose id is already present, and
 * removal compares by id too. Lookups by pseudo return null on a miss, while lookups by IP or by
 * id throw. The adding, removing and renaming methods synchronize on this object, and
 * getActifUsers returns the underlying list itself.
 */
package chatapp.Model;

import java.net.InetAddress;
import java.util.ArrayList;

public class ListUtilisateurs {

    private ArrayList<Utilisateur> actifUsers ;

    public ListUtilisateurs(){
        actifUsers = new ArrayList<>() ;
    }

    public synchronized void addList(Utilisateur u) {
        if (! appartient(u)) {
            actifUsers.add(u);
        }
    }

    public Utilisateur getPseudoList(String pseudo){
        for(Utilisateur elem : actifUsers){
            if(elem.getPseudo().equals(pseudo)) {
            return elem;
            }
        }
        return null;
    }

    public Utilisateur getIPList(InetAddress ip) throws Exception{
        for(Utilisateur elem : actifUsers){
            if(elem.getIp().equals(ip)){
                return elem ;
            }
        }
        throw new Exception("No such user with this IP address");
    }

    public Utilisateur getIDList(String id) throws Exception {
        for(Utilisateur elem : actifUsers){
            if(elem.getId().equals(id)){
                return elem ;
            }
        }
        throw new Exception("No such user with this ID");
    }

    /**
     * The matched element is removed and the loop breaks at once, so iteration does not go on over
     * the changed list; a miss only logs.
     */
    public synchronized void supprimerList(Utilisateur u) {
        boolean supprime = false ;
        for (Utilisateur elem : actifUsers) {
            if (elem.equals(u)) {
                actifUsers.remove(elem);
                supprime = true ;
                afficherListeUtilisateurs();
                break ;
            }
        }
        if (! supprime) {
            System.out.println("Tentative de retirer un objet non contenu dans la liste");
        }
    }


    /**
     * Example: renaming "bob" to "rob" removes that entry, renames the same object and re-adds it
     * at the end; addList accepts it because its id was just removed. Only the first match is
     * renamed; with no match the list is unchanged but still printed.
     */
    public synchronized void modifierList(String ancien, String nouveau)
    {
        for (Utilisateur elem : actifUsers)
        {
            if (ancien.equals(elem.getPseudo()))
            {
                actifUsers.remove(elem);
                elem.setPseudo(nouveau);
                addList(elem);
                break ;
            }
        }
        afficherListeUtilisateurs();
    }

    /**
     * Compares ids only, so two users with the same id but different pseudos count as the same.
     */
    public Boolean appartient(Utilisateur u){
        boolean appartient = false ;
        for (Utilisateur elem : actifUsers){
            if(elem.getId().equals(u.getId())){
                appartient = true ;
                break ;
            }
        }
        System.out.println("Test appartient : " + appartient);
        return appartient ;
    }

    // Verification unicite pseudo
    public Boolean verifierUnicite(String pseudo)
    {
        for (Utilisateur elem : actifUsers) {
            if (pseudo.equals(elem.getPseudo()))
            {
                return false ;
            }
        }
        return true ;
    }

    public void afficherListeUtilisateurs(){

        System.out.println("Liste des utilisateurs actifs : ");
        for (Utilisateur elem : actifUsers){
            System.out.println(elem.toString());
        }
    }

    public ArrayList<Utilisateur> getActifUsers() {
        return actifUsers;
    }
}
