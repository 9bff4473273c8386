/*
 * Starts the service through the plugin's demarrer, then changes the double's orders or token and
 * watches the result: alert notification 4101, read through the shadow NotificationManager, and
 * the service's life in appli. Every check polls appli.attendre with a time limit. fixerDelai(600)
 * puts the next periodic read far off, so a prompt change can only come from the WebSocket
 * channel.
 */
package ma.epicerie.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Alertes, canal temps réel et arrêt sur refus, le service lancé par demarrer via le bridge. */
public class VeilleCommandesServiceTest extends AvecServeur {

    private void demarrer() throws Exception {
        appli.appeler("demarrer", "{\"url\":\"" + url + "\",\"jeton\":\"jeton-1\"}");
        assertTrue(appli.attendre(() -> appli.service != null, 5));
    }

    /** Démarre et attend deux lectures : le premier tour, puis le rattrapage à l'ouverture du canal. */
    private void demarrerAvecCanal() throws Exception {
        appli.appeler("addListener", "{\"eventName\":\"commandes\"}");
        demarrer();
        // Each read sends the page an event containing "nouvelles", so two such scripts mean both
        // reads happened.
        assertTrue(appli.attendre(() -> appli.page.stream().filter(js -> js.contains("\"nouvelles\"")).count() >= 2, 5));
    }

    /**
     * Builds one order's JSON with the fee always set to 1500 centimes.
     */
    private static String commande(long id, int modifs, String statut, String ajout, String nom,
                                   long total, String mode) {
        return "{\"id\":" + id + ",\"modifs\":" + modifs + ",\"statut\":\"" + statut + "\",\"ajout_etat\":\""
                + ajout + "\",\"nom\":\"" + nom + "\",\"total_centimes\":" + total
                + ",\"frais_centimes\":1500,\"mode\":\"" + mode + "\"}";
    }

    /**
     * null while no alert is posted or after it has been cancelled.
     */
    private Notification alerte() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(4101);
    }

    /** Attend l'alerte de ce titre et rend son texte. */
    private String attendreAlerte(String titre) throws Exception {
        // The title is the assertion message, so a timeout names the alert it was waiting for.
        assertTrue(titre, appli.attendre(() -> alerte() != null
                && titre.equals(String.valueOf(alerte().extras.getCharSequence(Notification.EXTRA_TITLE))), 5));
        return String.valueOf(alerte().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void nouvelleCommandeSonneLAlerte() throws Exception {
        demarrer();
        assertEquals(4100, shadowOf(appli.service.get()).getLastForegroundNotificationId());
        serveur.mettre(commande(1, 0, "nouvelle", "", "Samira", 12000, "livraison"));
        // 12000 + 1500 = 13500 centimes, which matches the "135,00" asserted.
        assertEquals("135,00 درهم · توصيل · قبل الطلب", attendreAlerte("طلب جديد · Samira"));
        // The public version, shown on a locked screen, carries only the generic title, without
        // the customer's name.
        assertEquals("طلب جديد", alerte().publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(nm.getNotificationChannel(alerte().getChannelId()).shouldVibrate());
        // Tapping the alert must open MainActivity with the extra ouvrir=commandes.
        Intent ouvrir = shadowOf(alerte().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), ouvrir.getComponent().getClassName());
        assertEquals("commandes", ouvrir.getStringExtra("ouvrir"));
    }

    @Test
    public void modifieeAjoutPlusieursPuisAnnulee() throws Exception {
        demarrer();
        serveur.mettre(commande(1, 0, "nouvelle", "", "Samira", 12000, "livraison"));
        attendreAlerte("طلب جديد · Samira");
        // Same id with modifs going from 0 to 1 and mode changed to retrait: the alert becomes the
        // changed-order one, and its text shows the new mode.
        serveur.mettre(commande(1, 1, "nouvelle", "", "Samira", 12000, "retrait"));
        assertEquals("135,00 درهم · غادي يجي · قبل الطلب", attendreAlerte("الطلب تبدّل · Samira"));
        serveur.mettre(commande(1, 1, "acceptee", "", "Samira", 12000, "retrait"));
        // Once the only new order is accepted, the alert must be cancelled.
        assertTrue(appli.attendre(() -> alerte() == null, 5));
        serveur.mettre(commande(2, 0, "acceptee", "attente", "Karim", 5000, "retrait"));
        // An accepted order with ajout_etat attente gives the addition alert; 5000 + 1500 = 6500
        // centimes, which matches the "65,00" asserted.
        assertEquals("65,00 درهم · غادي يجي · قبل ولا رفض الزيادة", attendreAlerte("زيادة فالطلب · Karim"));
        // La commande vue (2) vient avant la neuve (3) : le texte est celui de la neuve.
        serveur.mettre(commande(3, 0, "nouvelle", "", "Nadia", 2000, "livraison"));
        // 2000 + 1500 = 3500 centimes gives 35,00, and the title counts the 2 orders waiting.
        assertEquals("35,00 درهم · توصيل · قبل الطلب", attendreAlerte("2 طلبات جداد كيتسناو"));
        serveur.retirer(2);
        serveur.retirer(3);
        // With no order left, the alert must go away.
        assertTrue(appli.attendre(() -> alerte() == null, 5));
    }

    @Test
    public void messageDuCanalFaitLireAussitot() throws Exception {
        // With prochain_s at 600, an alert within 5 s can only come from a read triggered by the
        // channel.
        serveur.fixerDelai(600);
        demarrerAvecCanal();
        serveur.mettre(commande(1, 0, "nouvelle", "", "Samira", 12000, "livraison"));
        attendreAlerte("طلب جديد · Samira");
    }

    @Test
    public void refusDuServeurArreteLeService() throws Exception {
        serveur.fixerDelai(600);
        demarrerAvecCanal();
        // Canal fermé en 4001 : arrêt avant la reconnexion (5 s).
        serveur.revoquer();
        assertTrue(appli.attendre(() -> appli.service == null, 3));
        // Jeton refusé dès le départ : 401 sur /api/commandes.
        demarrer();
        assertTrue(appli.attendre(() -> appli.service == null, 5));
    }
}
