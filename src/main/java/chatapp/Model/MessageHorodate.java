/*
 * Serializable chat message carrying destination and source users, an integer type, the text and a
 * timestamp taken at construction. toString writes one labeled line per field, and
 * stringToMessageHorodate rebuilds a message from that text, reading both users back through
 * Utilisateur.stringToUtilisateur.
 */
package chatapp.Model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageHorodate implements Serializable
{
    private Utilisateur destinataire;
    private Utilisateur source;
    private Date dateHorodatage;
    private int type;
    private String message;

    public MessageHorodate(Utilisateur destinataire, Utilisateur source, String message, int type)
    {
        setDestinataire(destinataire);
        setSource(source);
        setMessage(message);
        setDateHorodatage(new Date());
        this.type = type;
    }

    public void setDate(Date d)
    {
        setDateHorodatage(d);
    }

    @Override
    public String toString(){
        String msg = "";
        msg += "Destinataire::" + getDestinataire() + "\n";
        msg += "Source::" + getSource() + "\n";
        msg += "Type::" + type + "\n";
        msg += "Date::" + dateToString() + "\n";
        msg += "Message::" + getMessage() + "\n";
        return msg;
    }

    public String dateToString(){
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        return format.format(getDateHorodatage());
    }

    /**
     * The date line at index 3 is skipped, so the rebuilt message gets the current time unless
     * setDate replaces it. Every line from index 4 on counts as message text, so multi-line text
     * survives. For example, a message of "hi" and "there" on two lines comes back as "hi" and
     * "there", each followed by a newline.
     */
    public static MessageHorodate stringToMessageHorodate(String s){
        String[] mots = s.split("\n");
        Utilisateur destinataire = Utilisateur.stringToUtilisateur(mots[0].split("::")[1]);
        Utilisateur source = Utilisateur.stringToUtilisateur(mots[1].split("::")[1]);
        int type = Integer.parseInt(mots[2].split("::")[1]);
        String payload = "";
        for (int i=4; i< mots.length; i++){
            if(mots[i].startsWith("Message::")){
                mots[i] = mots[i].substring("Message::".length());
            }
            payload += mots[i] + "\n";
        }
        return new MessageHorodate(destinataire, source, payload, type);
    }

    public Utilisateur getSource()
    {
        return source;
    }

    public void setSource(Utilisateur source)
    {
        this.source = source;
    }

    public Utilisateur getDestinataire()
    {
        return destinataire;
    }

    public void setDestinataire(Utilisateur destinataire) {
        this.destinataire = destinataire;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public Date getDateHorodatage()
    {
        return dateHorodatage;
    }

    public void setDateHorodatage(Date dateHorodatage)
    {
        this.dateHorodatage = dateHorodatage;
    }
}
