/*
 * Checks the menu screen and the navigation that the app's screens share. Tests call seleccio with
 * each page key and check the class started, compare the menu page HTML across user types and
 * centres, and sign the entry both through the button and through the signar key. They also drive
 * the drawer and the settings item from every screen. The last test covers dadesservidor: its form
 * shows the stored values, and desar writes them back and moves to menu.
 */
package com.zaltenor.tdins;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

public class MenuTest extends Prova {

    private menu obre() {
        return Robolectric.buildActivity(menu.class).setup().get();
    }

    @Test
    public void menuLinksOpenTheirScreens() {
        entra("pere");
        menu m = obre();
        // The keys are the strings the menu page passes to seleccio, and a LinkedHashMap keeps
        // them in insertion order. The key is also used as the assertion message, so a failure
        // names the broken link.
        Map<String, Class<?>> enllacos = new LinkedHashMap<>();
        enllacos.put("resum", resumdiari.class);
        enllacos.put("notificacions", sala.class);
        enllacos.put("agendes", agendae.class);
        enllacos.put("sessions", sessions.class);
        enllacos.put("alumnes", assistencia.class);
        enllacos.put("tutoria", tutoria.class);
        enllacos.put("drive", documents.class);
        enllacos.put("guardia", fgh.class);
        enllacos.put("tutorial", tutorial.class);
        enllacos.put("servidor", dadesservidor.class);
        enllacos.put("wiki", wiki.class);
        enllacos.put("preguntas", preguntes.class);
        for (Map.Entry<String, Class<?>> e : enllacos.entrySet()) {
            m.seleccio(e.getKey());
            Intent i = seguent(m);
            assertEquals(e.getKey(), e.getValue().getName(), i.getComponent().getClassName());
            // Of all the links, only guardia also passes an extra, opcio=horari, to fgh.
            if (e.getKey().equals("guardia")) assertEquals("horari", i.getStringExtra("opcio"));
        }
    }

    private String paginaDe(String tipou, String ins) {
        // Changes the user type and centre in row 1, then opens a fresh menu so its page is
        // rebuilt from those values.
        db.execSQL("update dades set tipou=?, ins=? where id=1", new Object[]{tipou, ins});
        return pagina(obre().findViewById(R.id.webview_menu));
    }

    @Test
    public void menuPageForEachUserType() {
        entra("pere");
        // Type 0 in centre 1 gets resum, guardia and wiki, but wiki disappears in centre 2. Type 1
        // gets wiki and preguntas without resum, guardia or Emails, and type 2 gets Emails and
        // tutorial without wiki or resum.
        String professor = paginaDe("0", "1");
        assertTrue(professor.contains("'resum'") && professor.contains("'guardia'") && professor.contains("'wiki'"));
        assertFalse(paginaDe("0", "2").contains("'wiki'"));
        String alumne = paginaDe("1", "1");
        assertTrue(alumne.contains("'wiki'") && alumne.contains("'preguntas'"));
        assertFalse(alumne.contains("'resum'") || alumne.contains("'guardia'") || alumne.contains("Emails"));
        String familia = paginaDe("2", "1");
        assertTrue(familia.contains("Emails") && familia.contains("'tutorial'"));
        assertFalse(familia.contains("'wiki'") || familia.contains("'resum'"));
    }

    @Test
    public void signingTheEntryShowsAndKeepsServerAnswer() {
        entra("pere");
        // Counting the rows before the click makes the check require exactly one new signatura row
        // on the server.
        int abans = servidor.files("signatura", "usuari", "pere").size();
        menu m = obre();
        m.findViewById(R.id.fab_menu_fsignatura).performClick();
        espera();
        String resposta = ShadowToast.getTextOfLatestToast();
        assertTrue(resposta.startsWith("Entrada signada: "));
        assertEquals(abans + 1, servidor.files("signatura", "usuari", "pere").size());
        // The same answer must appear in the toast, in dataentrada, and in the regentrada
        // preferences under rentrada; a newly opened menu shows it too, read back from there.
        assertEquals(resposta, ((TextView) m.findViewById(R.id.dataentrada)).getText().toString());
        assertEquals(resposta, RuntimeEnvironment.getApplication().getSharedPreferences("regentrada", Context.MODE_PRIVATE).getString("rentrada", ""));
        assertEquals(resposta, ((TextView) obre().findViewById(R.id.dataentrada)).getText().toString());

        db.execSQL("delete from dades");
        entra("jordi");
        abans = servidor.files("signatura", "usuari", "jordi").size();
        // The second user signs through the signar key of seleccio instead of the button.
        obre().seleccio("signar");
        espera();
        assertEquals(abans + 1, servidor.files("signatura", "usuari", "jordi").size());
    }

    @Test
    public void incompleteLoginDataOpensDadesservidor() {
        // Row 1 has an address and a user but an empty ins and password, so menu opens
        // dadesservidor. Once ins is set, menu starts nothing, even though the password is still
        // empty.
        db.execSQL("insert into dades (id,ip,usuari,password,ins,nomusuari,foto) values (1,?,?,'','','','')", new Object[]{servidor.adreca(), "pere"});
        assertEquals(dadesservidor.class.getName(), seguent(obre()).getComponent().getClassName());
        db.execSQL("update dades set ins='1' where id=1");
        assertNull(seguent(obre()));
    }

    @Test
    public void drawerAndOptionsOpenTheirScreens() {
        entra("pere");
        Map<Integer, Class<?>> calaix = new LinkedHashMap<>();
        calaix.put(R.id.id_menu_agenda, agendae.class);
        calaix.put(R.id.id_menu_notificacions, notifi_grups.class);
        calaix.put(R.id.id_menu_expedient, assistencia.class);
        calaix.put(R.id.id_menu_documents, documents.class);
        calaix.put(R.id.id_menu_servidor, dadesservidor.class);
        // The cast inside the loop requires every listed screen to implement the navigation
        // listener.
        Class<?>[] pantalles = {menu.class, agendae.class, documents.class, documents_canvi.class, fgh.class, notifi_grups.class,
                notificacions.class, preguntes.class, resumdiari.class, sala.class, sessions.class, wiki.class};
        for (Class<?> p : pantalles) {
            Activity a = Robolectric.buildActivity(p.asSubclass(Activity.class)).setup().get();
            while (seguent(a) != null) ;
            for (Map.Entry<Integer, Class<?>> e : calaix.entrySet()) {
                ((NavigationView.OnNavigationItemSelectedListener) a).onNavigationItemSelected(new RoboMenuItem(e.getKey()));
                assertEquals(p.getName(), e.getValue().getName(), seguent(a).getComponent().getClassName());
            }
            // preguntes is checked for the drawer only, not for the settings item.
            if (p == preguntes.class) continue;
            a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
            assertEquals(p.getName(), menu.class.getName(), seguent(a).getComponent().getClassName());
        }
    }

    @Test
    public void dadesservidorShowsAndSavesLoginData() {
        entra("pere");
        dadesservidor d = Robolectric.buildActivity(dadesservidor.class).setup().get();
        String form = pagina(d.findViewById(R.id.webView_dadesservidor));
        // The form carries the stored address, user and password as value attributes; none of them
        // here has characters that HTML escaping would change.
        assertTrue(form.contains("value='" + servidor.adreca() + "'") && form.contains("value='pere'") && form.contains("value='pere123'"));
        // desar is called directly, as the page link would call it; it must overwrite row 1, start
        // menu and finish the form.
        d.desar("http://127.0.0.1:1", "2", "joan", "clau");
        assertEquals("http://127.0.0.1:1|2|joan|clau", consulta("select ip||'|'||ins||'|'||usuari||'|'||password from dades where id=1"));
        assertEquals(menu.class.getName(), seguent(d).getComponent().getClassName());
        assertTrue(d.isFinishing());
    }
}
