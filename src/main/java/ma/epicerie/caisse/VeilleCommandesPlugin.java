package ma.epicerie.caisse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * Pont JS ↔ service. Le WebView du dashboard s'abonne à "commandes" pour
 * rafraîchir sa liste quand l'état des commandes change ; l'événement
 * n'est émis que si le plugin a été chargé.
 */
@CapacitorPlugin(name = "VeilleCommandes")
public class VeilleCommandesPlugin extends Plugin {

    private static VeilleCommandesPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /** Appelé par le service quand l'état des commandes change. */
    static void emettre(int nouvelles, int actives) {
        VeilleCommandesPlugin p = instance;
        if (p == null) return; // WebView pas encore chargé
        // The listener is called on the main thread. The instance is read once, before posting.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSObject data = new JSObject();
            data.put("nouvelles", nouvelles);
            data.put("actives", actives);
            p.notifyListeners("commandes", data);
        });
    }

    @PluginMethod
    public void demarrer(PluginCall call) {
        String url = call.getString("url");
        String jeton = call.getString("jeton");
        if (url == null || jeton == null) {
            call.reject("url et jeton obligatoires");
            return;
        }
        // Protection : on n'accepte qu'une adresse https
        // (ou le loopback d'émulateur en développement).
        if (!url.matches("^https://[a-z0-9.-]+$")
                && !url.matches("^http://(10\\.0\\.2\\.2|localhost|127\\.0\\.0\\.1)(:\\d+)?$")) {
            call.reject("adresse de serveur refusée");
            return;
        }
        Context ctx = getContext();
        // These are written before the service starts, since the service reads url and jeton on
        // its first tour.
        ctx.getSharedPreferences(VeilleCommandesService.PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("url", url)
                .putString("jeton", jeton)
                .apply();
        Intent si = new Intent(ctx, VeilleCommandesService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(si);
        } else {
            ctx.startService(si);
        }
        call.resolve();
    }

    @PluginMethod
    public void arreter(PluginCall call) {
        Context ctx = getContext();
        // The service is stopped before the prefs are cleared. If it reads in between, empty prefs
        // also make it stop.
        ctx.stopService(new Intent(ctx, VeilleCommandesService.class));
        // Déconnexion : plus de jeton sur ce téléphone.
        ctx.getSharedPreferences(VeilleCommandesService.PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply();
        call.resolve();
    }

    @PluginMethod
    public void dernier(PluginCall call) {
        // Dernière réponse API reçue par le service, avec son horodatage.
        SharedPreferences p =
                getContext().getSharedPreferences(VeilleCommandesService.PREFS, Context.MODE_PRIVATE);
        JSObject data = new JSObject();
        // Before any reply, json is null and t is 0.
        String json = p.getString("dernier", null);
        data.put("json", json != null ? json : JSONObject.NULL);
        data.put("t", p.getLong("dernier_t", 0));
        call.resolve(data);
    }

    @PluginMethod
    public void etatBatterie(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        JSObject data = new JSObject();
        // A missing PowerManager is reported as not exempt.
        data.put("exemptee", pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(data);
    }

    @PluginMethod
    public void demanderBatterie(PluginCall call) {
        // Demande l'exemption des optimisations de batterie ; à défaut,
        // ouvre l'écran général des réglages d'optimisation.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK is needed when the context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        // This resolves whatever the user chooses, so etatBatterie must be called to learn the
        // result.
        call.resolve();
    }
}
