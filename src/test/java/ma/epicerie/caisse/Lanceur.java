/*
 * Runs the app in Robolectric as on the phone, with url, token, duration and calls taken from
 * system properties, and prints what changes while it runs. The page first subscribes to
 * "commandes" and calls demarrer, then each named call runs in turn. After each step, imprimer
 * prints new page scripts, service start and stop, opened activities, and posted, changed or
 * cancelled notifications. The fields keep what was already printed, so each step prints only the
 * difference.
 */
package ma.epicerie.caisse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Lance l'app dans Robolectric comme sur le téléphone (hors des tests par défaut) :
 * mvn -q test -Dtest=Lanceur -Durl=… -Djeton=… [-Dsecondes=60] [-Dappels=dernier,arreter,…]
 * La page s'abonne à "commandes" et appelle demarrer, puis, après ces secondes, chaque appel
 * donné ; le lanceur imprime les notifications que l'app poste et ce que le bridge envoie à la page.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    /**
     * Notifications as of the last print, by id; they are compared by reference, so reposting
     * under the same id with a new object prints it again.
     */
    private Map<Integer, Notification> vues = new HashMap<>();
    /**
     * How many scripts in appli.page were already printed; the next print starts from this index.
     */
    private int imprimes = 0;
    /**
     * Service state seen at the last print, so only a change is printed.
     */
    private boolean enService = false;

    @Test
    public void lancer() throws Exception {
        Appli appli = new Appli();
        // The listener is registered before demarrer so the first reads already reach the page.
        appli.appeler("addListener", "{\"eventName\":\"commandes\"}");
        appli.appeler("demarrer", "{\"url\":\"" + System.getProperty("url")
                + "\",\"jeton\":\"" + System.getProperty("jeton") + "\"}");
        // imprimer always returns false, so this waits the full time (60 s unless -Dsecondes is
        // set), printing at every step.
        appli.attendre(() -> imprimer(appli), Long.getLong("secondes", 60));
        for (String methode : System.getProperty("appels", "").split(",")) {
            if (methode.isEmpty()) continue;
            // Each call gets empty options and then 2 s of printing.
            appli.appeler(methode, "{}");
            appli.attendre(() -> imprimer(appli), 2);
        }
        appli.fermer();
    }

    private boolean imprimer(Appli appli) {
        while (imprimes < appli.page.size()) System.out.println("page  ← " + appli.page.get(imprimes++));
        // Prints only when the presence of appli.service differs from what was last printed.
        if (enService != (appli.service != null)) {
            enService = !enService;
            System.out.println(enService ? "service démarré" : "service arrêté");
        }
        // getNextStartedActivity takes the intent off the queue, so each opened activity is
        // printed once.
        Intent activite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (activite != null) System.out.println("activité ouverte : " + activite);
        NotificationManager nm = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, Notification> actives = new HashMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            actives.put(sbn.getId(), n);
            if (vues.get(sbn.getId()) != n) System.out.println("notification " + sbn.getId() + " : "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Ids from the last snapshot that are no longer active were cancelled in between.
        for (int id : vues.keySet()) if (!actives.containsKey(id)) System.out.println("notification " + id + " annulée");
        vues = actives;
        return false;
    }
}
