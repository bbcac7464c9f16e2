/*
 * Robolectric tests that each web-page activity loads the expected server page. base() is the
 * server address plus the school path, and the query carries the stored login's ins, name and
 * password. The page chosen depends on the stored user type (tipou), the "opcio" extra or the
 * button pressed. With no network, a bundled asset page is loaded instead.
 */
package com.zaltenor.tdins;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PaginesTest extends Prova {

    private String base() {
        return servidor.adreca() + "/centre1/android/";
    }

    /**
     * Builds the activity with no intent, so screens that pick a page from an extra use their
     * default. Returns the last URL loaded into the given WebView.
     */
    private static String carregada(Class<? extends Activity> pantalla, int web) {
        return url((WebView) Robolectric.buildActivity(pantalla).setup().get().findViewById(web));
    }

    @Test
    public void agendaForTeacherAndFamily() {
        entra("pere");
        assertEquals(base() + "agendausuari.php?ins=1&nombre=pere&clave=pere123", carregada(agendae.class, R.id.webView_agendae));
        // tipou 2 switches the agenda to the parents' page.
        db.execSQL("update dades set tipou=2 where id=1");
        assertEquals(base() + "agendausuaripares.php?ins=1&nombre=pere&clave=pere123", carregada(agendae.class, R.id.webView_agendae));
    }

    @Test
    public void fghLoadsByOptionAndButtons() {
        entra("pere");
        // The "guardia" extra opens guardies2, and each button reloads the same WebView. With no
        // extra the activity opens horaris.
        fgh f = Robolectric.buildActivity(fgh.class, new Intent().putExtra("opcio", "guardia")).setup().get();
        WebView wv = f.findViewById(R.id.webView_fgh);
        String q = "?ins=1&nombre=pere&clave=pere123";
        assertEquals(base() + "guardies2.php" + q, url(wv));
        f.findViewById(R.id.button_fgh_f).performClick();
        assertEquals(base() + "guardiesfirmes.php" + q, url(wv));
        f.findViewById(R.id.button_fgh_h).performClick();
        assertEquals(base() + "horaris.php" + q, url(wv));
        f.findViewById(R.id.button_fgh_l).performClick();
        assertEquals(base() + "controlllista.php" + q, url(wv));
        f.findViewById(R.id.button_fgh_g).performClick();
        assertEquals(base() + "guardies2.php" + q, url(wv));
        assertEquals(base() + "horaris.php" + q, carregada(fgh.class, R.id.webView_fgh));
    }

    @Test
    public void preguntesForTeacherAndStudent() {
        entra("pere");
        assertEquals(base() + "preguntes.php?opcio=professor&ins=1&nombre=pere&clave=pere123", carregada(preguntes.class, R.id.webView_preguntes));
        // tipou 1 switches preguntes to opcio=alumne.
        db.execSQL("update dades set tipou=1 where id=1");
        assertEquals(base() + "preguntes.php?opcio=alumne&ins=1&nombre=pere&clave=pere123", carregada(preguntes.class, R.id.webView_preguntes));
    }

    @Test
    public void resumdiariLoadsDailySummary() {
        entra("pere");
        assertEquals(base() + "tresum.php?ins=1&nombre=pere&clave=pere123", carregada(resumdiari.class, R.id.webView_resumdiari));
    }

    @Test
    public void pagesSendReservedCharactersEncoded() {
        // This user's password holds reserved characters, so every page must send them
        // percent-encoded.
        entra("jordi");
        String q = "ins=1&nombre=jordi&clave=jo%26rdi+7";
        assertEquals(base() + "agendausuari.php?" + q, carregada(agendae.class, R.id.webView_agendae));
        assertEquals(base() + "preguntes.php?opcio=professor&" + q, carregada(preguntes.class, R.id.webView_preguntes));
        assertEquals(base() + "tresum.php?" + q, carregada(resumdiari.class, R.id.webView_resumdiari));
        fgh f = Robolectric.buildActivity(fgh.class).setup().get();
        f.findViewById(R.id.button_fgh_f).performClick();
        assertEquals(base() + "guardiesfirmes.php?" + q, url((WebView) f.findViewById(R.id.webView_fgh)));
    }

    @Test
    public void sessionsAssistenciaTutoriaTutorialWikiLoadTheirPages() {
        entra("anna");
        // These five activities all use the webView_resumdiari id and load the page named after
        // the screen.
        String[] noms = {"sessions", "assistencia", "tutoria", "tutorial", "wiki"};
        Class<?>[] pantalles = {sessions.class, assistencia.class, tutoria.class, tutorial.class, wiki.class};
        for (int i = 0; i < noms.length; i++) {
            assertEquals(base() + noms[i] + ".php?ins=1&nombre=anna&clave=anna123",
                    carregada(pantalles[i].asSubclass(Activity.class), R.id.webView_resumdiari));
        }
    }

    @Test
    public void noNetworkShowsToastAndConnexioPage() {
        entra("pere");
        // With no active network, activities load the bundled connexio.html and show a toast.
        senseXarxa();
        assertEquals("file:///android_asset/connexio.html", carregada(agendae.class, R.id.webView_agendae));
        assertEquals("Ooops ! No hi ha connexió a Internet", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/connexio.html", carregada(tutoria.class, R.id.webView_resumdiari));
    }
}
