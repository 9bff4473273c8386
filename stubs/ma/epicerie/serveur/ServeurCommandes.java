/*
 * DOUBLURE du serveur de l'épicerie (le vrai ne peut pas être eu ici), sur MockWebServer.
 * Ne sert que ce que l'app appelle : GET /api/commandes et le canal WebSocket
 * /api/commandes/canal, à partir des commandes qu'on lui donne pendant qu'il tourne.
 */
package ma.epicerie.serveur;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class ServeurCommandes extends Dispatcher {

    private final MockWebServer serveur = new MockWebServer();
    /** Commandes actives par id, en JSON tel que donné. */
    private final Map<Long, String> commandes = new LinkedHashMap<>();
    private final Set<WebSocket> canaux = ConcurrentHashMap.newKeySet();
    private volatile String jeton;
    private volatile long prochainS = 15;

    public ServeurCommandes(String jeton) {
        this.jeton = jeton;
        serveur.setDispatcher(this);
    }

    /** Sert sur le loopback (0 = port libre) ; rend l'url de base. */
    public String demarrer(int port) throws Exception {
        serveur.start(InetAddress.getByName("127.0.0.1"), port);
        return "http://127.0.0.1:" + serveur.getPort();
    }

    public void arreter() throws Exception {
        serveur.shutdown();
    }

    /** Ajoute la commande, ou la remplace si son id est déjà là. */
    public void mettre(String json) throws Exception {
        synchronized (commandes) { commandes.put(new JSONObject(json).getLong("id"), json); }
        signaler();
    }

    public void retirer(long id) {
        synchronized (commandes) { commandes.remove(id); }
        signaler();
    }

    /** Le jeton ne vaut plus : 401 sur l'API, canaux ouverts fermés en 4001. */
    public void revoquer() {
        jeton = null;
        for (WebSocket c : canaux) c.close(4001, "jeton invalide");
        canaux.clear();
    }

    public void fixerDelai(long secondes) {
        prochainS = secondes;
    }

    private void signaler() {
        for (WebSocket c : canaux) c.send("commandes");
    }

    @Override
    public MockResponse dispatch(RecordedRequest req) {
        boolean autorise = jeton != null && ("Bearer " + jeton).equals(req.getHeader("authorization"));
        if ("/api/commandes/canal".equals(req.getPath())) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override public void onOpen(WebSocket ws, Response r) {
                    if (autorise) canaux.add(ws);
                    else ws.close(4001, "jeton invalide");
                }
                // Les "battement" du client n'appellent aucune réponse.
                @Override public void onClosing(WebSocket ws, int code, String raison) {
                    canaux.remove(ws);
                    ws.close(code, null);
                }
                @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                    canaux.remove(ws);
                }
            });
        }
        if (!"/api/commandes".equals(req.getPath())) return new MockResponse().setResponseCode(404);
        if (!autorise) return new MockResponse().setResponseCode(401);
        String actives;
        synchronized (commandes) { actives = String.join(",", commandes.values()); }
        return new MockResponse().setHeader("content-type", "application/json")
                .setBody("{\"prochain_s\":" + prochainS + ",\"actives\":[" + actives + "]}");
    }

    /**
     * java … ServeurCommandes PORT JETON, puis une ligne à la fois sur l'entrée :
     * une commande en JSON, "retirer ID" ou "revoquer".
     */
    public static void main(String[] args) throws Exception {
        ServeurCommandes s = new ServeurCommandes(args[1]);
        System.out.println("serveur : " + s.demarrer(Integer.parseInt(args[0])));
        BufferedReader entree = new BufferedReader(new InputStreamReader(System.in));
        for (String ligne; (ligne = entree.readLine()) != null; ) {
            ligne = ligne.trim();
            if (ligne.startsWith("{")) s.mettre(ligne);
            else if (ligne.startsWith("retirer ")) s.retirer(Long.parseLong(ligne.substring(8).trim()));
            else if (ligne.equals("revoquer")) s.revoquer();
            else continue;
            System.out.println("ok : " + ligne);
        }
        s.arreter();
    }
}
