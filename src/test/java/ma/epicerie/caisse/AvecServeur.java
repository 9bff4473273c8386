package ma.epicerie.caisse;

import ma.epicerie.serveur.ServeurCommandes;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L'app lancée comme sur le téléphone, avec la doublure du serveur à côté. */
@RunWith(RobolectricTestRunner.class)
public abstract class AvecServeur {
    final ServeurCommandes serveur = new ServeurCommandes("jeton-1");
    Appli appli;
    String url;

    @Before
    public void ouvrir() throws Exception {
        url = serveur.demarrer(0);
        appli = new Appli();
    }

    @After
    public void fermer() throws Exception {
        appli.fermer();
        serveur.arreter();
    }
}
