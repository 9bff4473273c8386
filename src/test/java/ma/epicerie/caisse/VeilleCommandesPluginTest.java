/*
 * Calls each plugin method through the page's bridge, as the dashboard's JavaScript does, against
 * the server double that AvecServeur starts for each test. Each reply is the callback script, cut
 * down to its JSON argument. The tests check what demarrer stores and starts, what it refuses,
 * listener events, the cached last reply, stopping, and the intents for the battery exemption.
 */
package ma.epicerie.caisse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Les méthodes du plugin appelées comme le JavaScript du dashboard les appelle. */
public class VeilleCommandesPluginTest extends AvecServeur {

    /**
     * One new order: total 12000 and fee 1500 centimes. dernierRendLaDerniereReponse expects it
     * back exactly as written.
     */
    private static final String COMMANDE = "{\"id\":1,\"modifs\":0,\"statut\":\"nouvelle\",\"ajout_etat\":\"\","
            + "\"nom\":\"Samira\",\"total_centimes\":12000,\"frais_centimes\":1500,\"mode\":\"livraison\"}";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the service uses; the tests check the keys url, jeton and
     * dernier_t in it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(VeilleCommandesService.PREFS, Context.MODE_PRIVATE);
    /** Appelle la méthode et rend le message que la page reçoit en réponse. */
    private JSONObject appeler(String methode, String options) throws Exception {
        String js = appli.reponse(appli.appeler(methode, options));
        // The bridge passes the reply as the argument of a call, so the text between the first '('
        // and the last ')' is the JSON message. If no reply came within 5 s, js is null and the
        // test fails here.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private JSONObject demarrer() throws Exception {
        // The token matches the one the double was built with, so requests are authorised.
        return appeler("demarrer", "{\"url\":\"" + url + "\",\"jeton\":\"jeton-1\"}");
    }

    @Test
    public void demarrerEnregistreEtLanceLeService() throws Exception {
        assertTrue(demarrer().getBoolean("success"));
        assertEquals(url, prefs.getString("url", null));
        assertEquals("jeton-1", prefs.getString("jeton", null));
        // The service exists only once a tourner step has handled the start intent, so it has to
        // be waited for.
        assertTrue(appli.attendre(() -> appli.service != null, 5));
        // demarrer must put the service in the foreground with notification 4100.
        assertEquals(4100, shadowOf(appli.service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void demarrerRefuseSansJetonOuAdresseRefusee() throws Exception {
        assertEquals("url et jeton obligatoires",
                appeler("demarrer", "{\"url\":\"" + url + "\"}").getJSONObject("error").getString("message"));
        for (String adresse : new String[] {"http://192.168.1.20:8080", "https://caisse.example.ma/api"}) {
            JSONObject r = appeler("demarrer", "{\"url\":\"" + adresse + "\",\"jeton\":\"jeton-1\"}");
            assertEquals("adresse de serveur refusée", r.getJSONObject("error").getString("message"));
        }
        // None of the refused calls may store a preference or start the service.
        assertTrue(prefs.getAll().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void ecouteurRecoitCommandes() throws Exception {
        serveur.mettre(COMMANDE);
        // Of the two orders, one has statut nouvelle and both are active, which is why the event
        // expects nouvelles 1 and actives 2.
        serveur.mettre("{\"id\":2,\"modifs\":0,\"statut\":\"acceptee\",\"nom\":\"Karim\"}");
        // The events are sent to this callbackId, which the wait below looks for.
        String ecoute = appli.appeler("addListener", "{\"eventName\":\"commandes\"}");
        demarrer();
        assertTrue(appli.attendre(() -> appli.page.stream().anyMatch(js -> js.contains(ecoute)
                && js.contains("\"data\":{\"nouvelles\":1,\"actives\":2}")), 5));
    }

    @Test
    public void dernierRendLaDerniereReponse() throws Exception {
        // Before any read, dernier gives json null and t 0.
        JSONObject avant = appeler("dernier", "{}").getJSONObject("data");
        assertEquals(JSONObject.NULL, avant.get("json"));
        assertEquals(0, avant.getLong("t"));
        serveur.mettre(COMMANDE);
        long debut = System.currentTimeMillis();
        demarrer();
        // dernier_t appears once the service has stored a reply.
        assertTrue(appli.attendre(() -> prefs.contains("dernier_t"), 5));
        JSONObject apres = appeler("dernier", "{}").getJSONObject("data");
        // The cached json is the double's body exactly, with its default prochain_s of 15.
        assertEquals("{\"prochain_s\":15,\"actives\":[" + COMMANDE + "]}", apres.getString("json"));
        // t is a wall-clock time in ms, so it lies between the start of the test and now.
        assertTrue(apres.getLong("t") >= debut && apres.getLong("t") <= System.currentTimeMillis());
    }

    @Test
    public void arreterStoppeEtOublie() throws Exception {
        demarrer();
        assertTrue(appli.attendre(() -> appli.service != null, 5));
        assertTrue(appeler("arreter", "{}").getBoolean("success"));
        assertTrue(appli.attendre(() -> appli.service == null, 5));
        // arreter must remove both url and jeton.
        assertFalse(prefs.contains("url") || prefs.contains("jeton"));
        // Préfs vidées avant que l'arrêt n'arrive : la lecture suivante arrête le service.
        demarrer();
        assertTrue(appli.attendre(() -> appli.service != null, 5));
        prefs.edit().clear().commit();
        serveur.mettre(COMMANDE);
        assertTrue(appli.attendre(() -> appli.service == null, 5));
    }

    @Test
    public void batterie() throws Exception {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The shadow PowerManager decides what etatBatterie reports as exemptee.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(appeler("etatBatterie", "{}").getJSONObject("data").getBoolean("exemptee"));
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        assertFalse(appeler("etatBatterie", "{}").getJSONObject("data").getBoolean("exemptee"));

        appeler("demanderBatterie", "{}");
        Intent demande = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, demande.getAction());
        assertEquals("package:ma.epicerie.caisse", demande.getDataString());
        // FLAG_ACTIVITY_NEW_TASK must be set on the request intent.
        assertTrue((demande.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Sans écran pour la demande : les réglages généraux.
        ComponentName reglages = new ComponentName("com.android.settings", "Reglages");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reglages);
        IntentFilter filtre = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reglages, filtre);
        // With checkActivities on, Robolectric throws when no activity resolves an intent. The
        // request screen has none, so the plugin must fall back to the settings screen registered
        // just above.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        appeler("demanderBatterie", "{}");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
