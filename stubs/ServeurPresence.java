// Stand-in for the presence server, which is outside this program: a small working replacement
// that answers what HttpEchange posts. Start: java stubs/ServeurPresence.java [port] (8080 by default).

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServeurPresence {

    // Connected users: id -> user line as Utilisateur.toString() writes it
    // ("pseudo P | port N | ip H/A | id I | ").
    private static final Map<String, String> connectes = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer serveur = HttpServer.create(new InetSocketAddress(port), 0);
        serveur.createContext("/", echange -> {
            String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reponse = repondre(corps.split("\n")).getBytes(StandardCharsets.UTF_8);
            echange.sendResponseHeaders(200, reponse.length);
            try (OutputStream os = echange.getResponseBody()) {
                os.write(reponse);
            }
        });
        serveur.start();
        System.out.println("Serveur de presence sur le port " + port);
    }

    private static synchronized String repondre(String[] lignes) {
        String ligne = lignes.length > 1 ? lignes[1] : "";
        String[] mots = ligne.split(" ");
        if (mots.length < 11) {
            return "Requete invalide";
        }
        String pseudo = mots[1];
        String id = mots[10];
        switch (lignes[0]) {
            case "Connexion":
                if (pris(pseudo, id)) {
                    return "Reponse Connexion\nfalse";
                }
                connectes.put(id, ligne);
                return "Reponse Connexion\ntrue\n" + String.join("\n", connectes.values());
            case "Pseudo":
                String nouveau = lignes.length > 2 ? lignes[2] : "";
                if (nouveau.isEmpty() || pris(nouveau, id)) {
                    return "Reponse Pseudo\nfalse";
                }
                if (connectes.containsKey(id)) {
                    connectes.put(id, "pseudo " + nouveau + ligne.substring(("pseudo " + pseudo).length()));
                }
                return "Reponse Pseudo\ntrue";
            case "Deconnexion":
                connectes.remove(id);
                return "Deconnexion de " + pseudo;
            default:
                return "Requete inconnue";
        }
    }

    // Whether another connected user than id holds the pseudo.
    private static boolean pris(String pseudo, String id) {
        for (Map.Entry<String, String> e : connectes.entrySet()) {
            if (!e.getKey().equals(id) && e.getValue().split(" ")[1].equals(pseudo)) {
                return true;
            }
        }
        return false;
    }
}
