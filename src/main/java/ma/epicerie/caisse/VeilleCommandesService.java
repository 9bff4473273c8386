package ma.epicerie.caisse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sentinelle de commandes, en service de premier plan : deux canaux.
 *
 *  • Canal TEMPS RÉEL (priorité) : WebSocket ouvert vers /api/commandes/canal,
 *    authentifié par le jeton. Chaque message reçu déclenche une relecture
 *    immédiate. Des battements gardent le canal en vie ; s'il tombe,
 *    retour au secours.
 *  • SECOURS : l'API interrogée sur un délai que le serveur donne dans sa
 *    réponse. Sert de rattrapage (canal coupé, message perdu).
 *
 * WakeLock partiel : le CPU reste éveillé tant que le service tourne.
 */
public class VeilleCommandesService extends Service {

    private static final String TAG = "VeilleCommandes";
    private static final String CANAL_VEILLE = "veille";
    private static final String CANAL_ALERTE = "commandes_alerte";
    private static final int ID_VEILLE = 4100;
    private static final int ID_ALERTE = 4101;
    private static final long INTERVALLE_S = 15;  // délai de secours par défaut
    private static final long MIN_S = 10, MAX_S = 600;
    private static final long BATTEMENT_S = 300;  // battement sur le canal (toutes les 5 min)
    private static final long RELECTURE_S = 900;  // watchdog : canal ouvert mais silencieux > 15 min → relecture
    private static final long RAPPEL_MS = 30_000; // re-sonner tant que des commandes attendent

    /** Préfs partagées service ↔ plugin : base + jeton + dernière réponse. */
    static final String PREFS = "veille_commandes";

    private long derniereAlerte = 0;
    private volatile long prochainS = INTERVALLE_S;
    private volatile boolean canalOuvert = false; // canal WebSocket ouvert
    private volatile int echecsCanal = 0;         // pour le backoff de reconnexion
    private volatile long derniereRelecture = 0;  // dernière relecture de l'API

    // Toute la boucle (canal + secours) tourne sur ce minuteur, à générations
    // croissantes : passer d'un réglage à l'autre annule le précédent.
    private ScheduledExecutorService minuteur;
    private final AtomicInteger generation = new AtomicInteger();

    private volatile WebSocket canal;
    private OkHttpClient http;
    private PowerManager.WakeLock eveil;
    /** Déjà vues = id:modifs (une édition sonne comme une nouvelle). */
    private final Set<String> vues = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        creerCanaux();
        Notification notif = new NotificationCompat.Builder(this, CANAL_VEILLE)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("دكاني كيتسنى الطلبات")
                .setContentText("غادي يصوني ويزنزن ملي يوصل شي طلب")
                .setContentIntent(ouvrirAppli())
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // From API 34 a foreground service type must be passed, and it must match the one declared
        // for the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID_VEILLE, notif,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID_VEILLE, notif);
        }
        // onStartCommand runs again on each demarrer. These null checks keep it to one wake lock
        // and one loop.
        if (eveil == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            eveil = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dukkani:commandes");
            // Not reference-counted: repeated starts never stack, and the single release in
            // onDestroy frees the lock. It has no timeout, so it is held until then.
            eveil.setReferenceCounted(false);
            eveil.acquire();
        }
        if (minuteur == null) {
            minuteur = Executors.newSingleThreadScheduledExecutor();
            relancerBoucle(0);
        }
        // On a sticky restart the intent may be null. It is never read here.
        return START_STICKY; // l'OS le relance si tué
    }

    @Override
    public void onDestroy() {
        // The timer is shut down and nulled before the socket is closed. The perdu triggered by
        // close then schedules nothing, because planifier ignores a missing or shut-down timer.
        if (minuteur != null) minuteur.shutdownNow();
        minuteur = null;
        if (canal != null) canal.close(1000, "arrêt");
        canal = null;
        canalOuvert = false;
        if (eveil != null && eveil.isHeld()) eveil.release();
        eveil = null;
        super.onDestroy();
    }

    /** Annule tout et repart sur un cycle frais (ouvre le canal d'abord si besoin). */
    private void relancerBoucle(long premiereAttenteS) {
        final int gen = generation.incrementAndGet();
        planifier(() -> tour(gen), premiereAttenteS);
    }

    /** Un tour de vie. Une seule chaîne par génération → jamais de doublon. */
    private void tour(int gen) {
        // Every relancerBoucle call starts a new chain and bumps the generation, so the older
        // chain stops at its next tour. Only one chain ever keeps rescheduling itself.
        if (gen != generation.get()) return; // cycle périmé : on s'éteint
        long suite;
        if (canalOuvert) {
            WebSocket c = canal;
            if (c != null) c.send("battement"); // garde la connexion vivante
            // Filet de sécurité : canal « ouvert » mais muet trop longtemps
            // (connexion zombie jamais fermée) → relecture périodique.
            if (System.currentTimeMillis() - derniereRelecture > RELECTURE_S * 1000L) {
                interroger();
            }
            suite = BATTEMENT_S;
        } else {
            // If a connection attempt is still in progress, canal is non-null but not yet open, so
            // no second socket is opened.
            if (canal == null) ouvrirCanal();
            interroger(); // secours — c'est lui qui donne prochainS
            // The server delay is clamped to 10–600 s. For example, 3 becomes 10 and 1000 becomes
            // 600. The default is 15.
            suite = Math.max(MIN_S, Math.min(MAX_S, prochainS));
        }
        planifier(() -> tour(gen), suite);
    }

    private void ouvrirCanal() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String base = p.getString("url", null);
        String jeton = p.getString("jeton", null);
        if (base == null || jeton == null) return;
        if (http == null) {
            http = new OkHttpClient.Builder()
                    .pingInterval(30, TimeUnit.SECONDS) // détecte les connexions mortes
                    .retryOnConnectionFailure(true)
                    .build();
        }
        String ws = base.replaceFirst("^https://", "wss://").replaceFirst("^http://", "ws://")
                + "/api/commandes/canal";
        Request req = new Request.Builder()
                .url(ws)
                .header("authorization", "Bearer " + jeton)
                .build();
        canal = http.newWebSocket(req, new WebSocketListener() {
            @Override public void onOpen(WebSocket ws, Response r) {
                canalOuvert = true;
                echecsCanal = 0;
                ws.send("battement");
                planifier(VeilleCommandesService.this::interroger, 0); // rattrapage d'ouverture
                // This starts a new generation, which drops the fast fallback chain. The first
                // heartbeat tour runs 300 s later, while the catch-up read above runs at once.
                relancerBoucle(BATTEMENT_S); // bascule en écoute lente
            }
            @Override public void onMessage(WebSocket ws, String text) {
                // un message du serveur → on relit tout de suite
                planifier(VeilleCommandesService.this::interroger, 0);
            }
            @Override public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null); // répondre à la fermeture : onClosed suit
            }
            @Override public void onClosed(WebSocket ws, int code, String reason) {
                // Mapping 4001 to 401 makes perdu stop the service instead of reconnecting.
                perdu(code == 4001 ? 401 : 0); // 4001 = jeton invalide
            }
            @Override public void onFailure(WebSocket ws, Throwable t, Response r) {
                perdu(r != null ? r.code() : 0);
            }
        });
    }

    private void perdu(int httpCode) {
        canalOuvert = false;
        canal = null;
        if (httpCode == 401 || httpCode == 402 || httpCode == 403) {
            stopSelf(); // accès refusé : plus de persévérance
            return;
        }
        // Reconnexion différée (5 s, 10 s… plafonné à 30 s).
        echecsCanal++;
        // Backoff: failure 1 waits 5 s, 2 waits 10 s, 3 waits 15 s, and from 6 on it stays at 30
        // s. It resets to 0 in onOpen.
        relancerBoucle(Math.min(30, 5L * echecsCanal));
    }

    private void planifier(Runnable r, long dansS) {
        ScheduledExecutorService m = minuteur;
        if (m != null && !m.isShutdown()) m.schedule(r, dansS, TimeUnit.SECONDS);
    }

    /** Relit l'API et gère les alertes. */
    private synchronized void interroger() {
        derniereRelecture = System.currentTimeMillis();
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String base = p.getString("url", null);
        String jeton = p.getString("jeton", null);
        // Empty prefs mean arreter has cleared them, so the service stops itself.
        if (base == null || jeton == null) { stopSelf(); return; }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + "/api/commandes").openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);
            conn.setRequestProperty("authorization", "Bearer " + jeton);
            int code = conn.getResponseCode();
            // Accès refusé (401/402/403) → surveillance inutile, on s'arrête.
            if (code == 401 || code == 402 || code == 403) { stopSelf(); return; }
            if (code != 200) return;
            String corps = lire(conn.getInputStream());
            JSONObject data = new JSONObject(corps);
            // prochainS is kept only from a 200 response. On any other code the previous value
            // stays.
            prochainS = data.optLong("prochain_s", INTERVALLE_S);
            // Réponse conservée pour le WebView (voir VeilleCommandesPlugin.dernier).
            p.edit().putString("dernier", corps)
                    .putLong("dernier_t", System.currentTimeMillis())
                    .apply();

            JSONArray actives = data.getJSONArray("actives");
            int attente = 0;
            JSONObject premiere = null;
            boolean nouvelle = false;
            for (int i = 0; i < actives.length(); i++) {
                JSONObject cmd = actives.getJSONObject(i);
                boolean notifiable = "nouvelle".equals(cmd.optString("statut"))
                        || "attente".equals(cmd.optString("ajout_etat"));
                if (!notifiable) continue;
                attente++;
                // The key is id:modifs, so an edit that raises modifs gives a new key and rings
                // like a new order. A repeated key is not new.
                if (vues.add(cmd.getLong("id") + ":" + cmd.optInt("modifs", 0))) {
                    // The first unseen order is preferred for the alert text. Otherwise the first
                    // waiting order is used.
                    if (!nouvelle) premiere = cmd;
                    nouvelle = true;
                } else if (premiere == null) {
                    premiere = cmd;
                }
            }

            long maintenant = System.currentTimeMillis();
            // A new or edited order rings at once. Waiting orders ring again every 30 s or more.
            // derniereAlerte starts at 0, so the first waiting order always rings.
            if (attente > 0 && (nouvelle || maintenant - derniereAlerte >= RAPPEL_MS)) {
                alerter(premiere, attente);
                derniereAlerte = maintenant;
            } else if (attente == 0) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_ALERTE);
            }
            // Le dashboard (s'il est ouvert) se rafraîchit sans attendre son tour.
            VeilleCommandesPlugin.emettre(attente, actives.length());
        } catch (Exception e) {
            Log.w(TAG, "interrogation : " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void alerter(JSONObject cmd, int attente) {
        // Lockscreen PUBLIC : montre juste le fait qu'il y a une commande, sans
        // identité ni montant — ces infos ne s'affichent qu'une fois déverrouillé.
        Notification publique = new NotificationCompat.Builder(this, CANAL_ALERTE)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(attente > 1 ? attente + " طلبات جداد" : "طلب جديد")
                .build();

        String nom = cmd.optString("nom", "");
        // A missing amount counts as 0 centimes.
        long total = cmd.optLong("total_centimes", 0) + cmd.optLong("frais_centimes", 0);
        boolean enAttente = "attente".equals(cmd.optString("ajout_etat"));
        boolean modifiee = !enAttente && cmd.optInt("modifs", 0) > 0;
        String titre = attente > 1
                ? attente + " طلبات جداد كيتسناو"
                // Préfixes en arabe dialectal : donnent la nature de
                // CHAQUE alerte (neuve / retouchée / demande d'ajout).
                : (enAttente ? "زيادة فالطلب · " : modifiee ? "الطلب تبدّل · " : "طلب جديد · ") + nom;
        // For example, 12000 + 1500 centimes gives "135,00".
        String montant = String.format(
                Locale.FRANCE, "%.2f درهم · ", total / 100.0).replace('.', ',');
        String modeTexte = "livraison".equals(cmd.optString("mode")) ? "توصيل" : "غادي يجي";
        String texte = montant + modeTexte + (enAttente
                ? " · قبل ولا رفض الزيادة" : " · قبل الطلب");
        Notification n = new NotificationCompat.Builder(this, CANAL_ALERTE)
                // PRIVATE : l'écran verrouillé n'affiche que la version publique.
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publique)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(titre)
                .setContentText(texte)
                .setContentIntent(ouvrirAppli())
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[] {0, 600, 250, 600, 250, 900})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setOnlyAlertOnce(false)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_ALERTE, n);

        // Vibration directe, en plus de celle de la notification.
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(
                        new long[] {0, 600, 250, 600, 250, 900}, -1));
            }
        } catch (Exception ignored) {}
    }

    private PendingIntent ouvrirAppli() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Le dashboard s'ouvre droit sur l'onglet commandes.
        i.putExtra("ouvrir", "commandes");
        // Request code 0 with UPDATE_CURRENT makes every caller share one PendingIntent with
        // current extras. Android 12+ requires an explicit mutability flag.
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void creerCanaux() {
        // Notification channels exist only from API 26 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel veille = new NotificationChannel(
                CANAL_VEILLE, "Écoute des commandes", NotificationManager.IMPORTANCE_LOW);
        veille.setShowBadge(false);
        nm.createNotificationChannel(veille);

        // Once a channel is created, Android keeps its sound, vibration and importance. Changing
        // them takes a new channel ID.
        NotificationChannel alerte = new NotificationChannel(
                CANAL_ALERTE, "Nouvelles commandes", NotificationManager.IMPORTANCE_HIGH);
        alerte.enableVibration(true);
        alerte.setVibrationPattern(new long[] {0, 600, 250, 600, 250, 900});
        alerte.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
        nm.createNotificationChannel(alerte);
    }

    private static String lire(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until the stream returns 0 or less, then decodes the bytes as UTF-8.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
