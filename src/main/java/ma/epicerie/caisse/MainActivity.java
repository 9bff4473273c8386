package ma.epicerie.caisse;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Alert notifications open this activity with the extra "ouvrir" set to "commandes".
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Le plugin custom doit être enregistré AVANT super.onCreate()
        // (Capacitor charge les plugins pendant l'init du bridge).
        registerPlugin(VeilleCommandesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
