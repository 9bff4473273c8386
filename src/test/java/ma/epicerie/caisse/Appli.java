package ma.epicerie.caisse;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

/**
 * L'app comme le téléphone la lance : MainActivity et son bridge, la page qui lui poste ses
 * appels, et le service que le plugin démarre, tenu comme Android le tiendrait.
 */
class Appli {
    final MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activite.getBridge().getWebView();
    /** Scripts que le bridge envoie à la page, dans l'ordre. */
    final List<String> page = ((ShadowPage) Shadow.extract(webView)).scripts;
    ServiceController<VeilleCommandesService> service;

    private final MessageHandler androidBridge =
            (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private int appels = 0;

    /** Poste l'appel comme le JavaScript de la page ; rend son callbackId. */
    String appeler(String methode, String options) {
        String id = "appel" + (++appels);
        androidBridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"VeilleCommandes\","
                + "\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        return id;
    }

    /** Le script qui répond à l'appel, attendu au plus 5 s. */
    String reponse(String id) throws InterruptedException {
        String cle = "\"callbackId\":\"" + id + "\"";
        attendre(() -> page.stream().anyMatch(js -> js.contains(cle)), 5);
        return page.stream().filter(js -> js.contains(cle)).findFirst().orElse(null);
    }

    /** Fait tourner l'app jusqu'à ce que la condition tienne, au plus tant de secondes. */
    boolean attendre(BooleanSupplier condition, long secondes) throws InterruptedException {
        long fin = System.currentTimeMillis() + secondes * 1000;
        while (true) {
            tourner();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > fin) return false;
            Thread.sleep(20);
        }
    }

    /** Un pas : les services démarrés et arrêtés, puis les tâches du fil principal. */
    void tourner() {
        Intent demarre = app.getNextStartedService();
        if (demarre != null) {
            if (service == null) service = Robolectric.buildService(VeilleCommandesService.class, demarre).create();
            service.withIntent(demarre).startCommand(0, 1);
        }
        if (service != null && (app.getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fermer() {
        if (service != null) service.destroy();
    }
}
