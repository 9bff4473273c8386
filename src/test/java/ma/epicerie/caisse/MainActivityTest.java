/*
 * Opens MainActivity as Robolectric sets it up and checks that its Capacitor bridge holds the
 * VeilleCommandes plugin as a VeilleCommandesPluginTest-free VeilleCommandesPlugin instance.
 */
package ma.epicerie.caisse;

import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void ouvreLeBridgeAvecLePlugin() {
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activite.getBridge();
        assertTrue(bridge.getPlugin("VeilleCommandes").getInstance() instanceof VeilleCommandesPlugin);
    }
}
