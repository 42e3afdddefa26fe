/*
 * Sends the client's requests to a remote chat server as HTTP POSTs: connecting, disconnecting and
 * changing the pseudo. Each body is plain text. Its first line names the operation, the next holds
 * the local user's string form from chatApp.getMe(), and a pseudo change adds the new pseudo on a
 * third line. The reply is read as a String and parsed line by line. Only an accepted connection
 * reply touches shared state, by adding each listed user to chatApp's active users.
 */
package chatapp.Protocol;

import chatapp.Controller.ChatApp;
import chatapp.Model.Utilisateur;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class HttpEchange
{
    private String url = "http://chatserver.example:8080/Server/";
    /**
     * Static, so one flag is shared by every instance; it is read and written only through
     * getConnecte and setConnecte.
     */
    private static boolean connecte = false;
    private ChatApp chatApp;

    public HttpEchange (ChatApp chatApp)
    {
        this.chatApp = chatApp;
        // The server address comes from the "ServeurURL" entry of the application's configuration,
        // replacing the field's initial value.
        this.url =  (String) chatApp.getConfigJSON().get("ServeurURL");
    }

    /**
     * Picks the request from type: exactly "Connexion", exactly "Deconnexion", or any string
     * containing "Pseudo". Anything else prints an error and returns false without sending. The
     * result also stays false on an empty reply or an unexpected first line.
     */
    public boolean sendPost(String type) throws IOException, InterruptedException {
        boolean reussi = false;
        if(type.equals("Connexion"))
        {
            System.out.println("Tentative de connexion distante");

            HttpClient client = HttpClient.newHttpClient();

            String requestBody = "Connexion\n"+chatApp.getMe().toString();

            HttpRequest request = HttpRequest.newBuilder()
                  .uri(URI.create(url))
                  .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                  .build();
            // Blocks the calling thread until the whole reply body has arrived; network failures
            // and interruption propagate to the caller.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if(response.body().equals(""))
            {
                System.out.println("Reponse recue vide");
            }
            else
            {
                //Analyse de la premiere ligne du message de reponse
                switch (response.body().split("\n")[0])
                {
                    case "Reponse Connexion":
                        // Only "true" (in any case) on the second line means success, and a reply
                        // without a second line throws. For example, a body of "Reponse
                        // Connexion\ntrue\n" sets reussi to true and lists no users.
                        reussi = Boolean.parseBoolean(response.body().split("\n")[1]);
                        System.out.println("Connexion acceptee");
                        int max = response.body().split("\n").length;
                        //Extraction de la liste des utilisateurs connectes
                        if(max > 2)
                        {
                            // Lines from index 2 on are users; blank lines, such as one left by a
                            // trailing newline, are skipped.
                            for(int i = 2; i<max;i++)
                            {
                                String suite = response.body().split("\n")[i];
                                if(!suite.equals(""))
                                {
                                    System.out.println(suite);
                                    chatApp.getActifUsers().addList(Utilisateur.stringToUtilisateur(suite));
                                }
                            }
                        }
                        break;
                    default:
                        System.out.println("Erreur dans le format de la réponse reçue");
                        break;
                }
            }
        }
        else if(type.equals("Deconnexion"))
        {
            System.out.println("Tentative de deconnexion distante");

            HttpClient client = HttpClient.newHttpClient();

            String requestBody = "Deconnexion\n"+chatApp.getMe().toString();

            HttpRequest request = HttpRequest.newBuilder()
                  .uri(URI.create(url))
                  .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                  .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if(response.body().equals(""))
            {
                System.out.println("Reponse recue vide");
            }else
            {
                System.out.println(response.body());
                // Any reply containing the word "Deconnexion" anywhere counts as accepted.
                if(response.body().contains("Deconnexion"))
                {
                    reussi = true;
                    System.out.println("Deconnexion acceptee");
                }
            }

        }
        else if(type.contains("Pseudo"))
        {
            // Expects "Pseudo", a space and the new pseudo, so "Pseudo Bob Smith" sends "Bob". A
            // type with no space throws ArrayIndexOutOfBoundsException.
            String nouveau = type.split(" ")[1];
            System.out.println("Tentative de modification de pseudo d'un hote distant");

            HttpClient client = HttpClient.newHttpClient();

            String requestBody = "Pseudo\n"+chatApp.getMe().toString()+"\n"+nouveau;

            HttpRequest request = HttpRequest.newBuilder()
                  .uri(URI.create(url))
                  .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                  .build();

            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if(response.body().equals(""))
            {
                System.out.println("Reponse recue vide");
            }
            else
            {
                System.out.println(response.body());
                switch (response.body().split("\n")[0])
                {
                    case "Reponse Pseudo":
                        // As for a connection, the second line decides, and only "true" means
                        // accepted.
                        reussi = Boolean.parseBoolean(response.body().split("\n")[1]);
                        System.out.println("Connexion acceptee");
                        break;
                    default:
                        System.out.println("Erreur dans le format de la réponse reçue");
                        break;
                }
            }
        }
        else
        {
            System.out.println("Erreur de type");
        }
        return reussi;
    }

    public static Boolean getConnecte() {
        return connecte;
    }

    public static void setConnecte(Boolean value) {
        connecte = value;
    }
}
