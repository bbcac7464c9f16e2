/*
 * Robolectric tests of the chat rooms: the room list and contacts page of sala, and the open room
 * in sala_notificacions. missatge and sala seed salanom, salatext and salaregistre directly. The
 * registry's servidor, receptor and rllegit flags drive the s, r and l marks, drawn green when set
 * and red when not. Checks read the HTML given to the WebView, the local tables and the records
 * the server got.
 */
package com.zaltenor.tdins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class SalesTest extends Prova {

    /**
     * The int parameter servidor hides the inherited server field inside this method. mi is
     * written both as the text's mi and as the registry's er.
     */
    private void missatge(String idsala, String id, int mi, String text, int servidor, int receptor, int rllegit) {
        db.execSQL("insert into salatext (id,idsala,text,nomusuari,mi,tipusm,data) values (?,?,?,'anna',?,'informacio','')", new Object[]{id, idsala, text, mi});
        db.execSQL("insert into salaregistre (idsala,idtext,er,servidor,receptor,rllegit) values (?,?,?,?,?,?)", new Object[]{idsala, id, mi, servidor, receptor, rllegit});
    }

    private void sala(String idsala, String nom) {
        db.execSQL("insert into salanom (idsala,nomsala,tipus) values (?,?,0)", new Object[]{idsala, nom});
    }

    @Test
    public void roomListShowsLastMessageDateAndMarks() {
        entra("pere");
        sala("2", "Buida");
        sala("3", "Claustre");
        missatge("3", "1700000000400", 0, "Hi sou tots?", 1, 1, 0);
        sala s = Robolectric.buildActivity(sala.class).setup().get();
        String llista = pagina(s.findViewById(R.id.webView_sala));
        String buida = llista.substring(llista.indexOf(">Buida</a>"));
        assertFalse(buida.contains("Hi sou tots?") || buida.contains("color:red;") || buida.contains(new SimpleDateFormat("dd/MM").format(new Date(1700000000400L))));
        assertTrue(llista.contains(">Claustre</a>") && llista.contains("Hi sou tots?"));
        assertTrue(llista.contains(new SimpleDateFormat("dd/MM HH:mm").format(new Date(1700000000400L))));
        assertTrue(llista.contains("<span style='color:#00c500;'>s</span><span style='color:#00c500;'>r</span><span style='color:red;'>l</span>"));
        // seleccio opens a room by id in sala_notificacions, or reopens sala with opcio=contactes.
        s.seleccio("sala", "3", "0");
        Intent i = seguent(s);
        assertEquals(sala_notificacions.class.getName(), i.getComponent().getClassName());
        assertEquals("3", i.getStringExtra("idsala"));
        s.seleccio("contactes", "", "");
        assertEquals("contactes", seguent(s).getStringExtra("opcio"));
    }

    @Test
    public void contactsNewRoomMembersAndDelete() {
        entra("pere");
        sala s = Robolectric.buildActivity(sala.class, new Intent().putExtra("opcio", "contactes")).setup().get();
        // The contacts page is first called with the logged user's id (31), then with the chosen
        // filter. The WebViewClient returns false for server URLs, keeping them in the WebView,
        // and true for another host.
        assertEquals(servidor.adreca() + "/centre1/android/salacontactes.php?idautor=31", url((WebView) s.findViewById(R.id.webView_sala)));
        s.salafiltre("materia");
        assertEquals(servidor.adreca() + "/centre1/android/salacontactes.php?opcio=materia", url((WebView) s.findViewById(R.id.webView_sala)));
        WebView wv = s.findViewById(R.id.webView_sala);
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, servidor.adreca() + "/centre1/android/salacontactes.php?opcio=usuari"));
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://altre.example/contactes.php"));
        // A new room is stored locally and on the server, then opened. Each member call sends a
        // record coded usuari_, materia_ or, for salaambit, grup_. Deleting the room empties all
        // three local tables.
        s.salanova("9", "vila roca, anna", "0");
        assertEquals("vila roca, anna", consulta("select nomsala from salanom where idsala='9'"));
        assertEquals("vila roca, anna", servidor.files("sala", "idsala", "9").get(0).get("nomsala"));
        assertEquals("9", seguent(s).getStringExtra("idsala"));
        s.salausuari("9", "52");
        s.salamateria("9", "12");
        s.salaambit("9", "3");
        String codis = "";
        for (Map<String, String> m : servidor.files("membre", "idsala", "9", "idautor", "31")) codis += m.get("codi") + " ";
        assertEquals("usuari_52 materia_12 grup_3 ", codis);
        missatge("9", "1700000000410", 1, "Hola", 0, 0, 0);
        s.delete_grup("9");
        assertEquals("0", consulta("select (select count(*) from salanom)+(select count(*) from salatext)+(select count(*) from salaregistre)"));
    }

    @Test
    public void openRoomShowsMarksReadsAndWrites() {
        entra("pere");
        sala("4", "vila roca, anna");
        missatge("4", "1700000000500", 1, "Bon dia", 0, 0, 0);
        missatge("4", "1700000000501", 0, "Hola <b>", 1, 0, 0);
        // GregorianCalendar counts months from 0, so 10 is November. Dates are formatted in the
        // default time zone on both sides.
        long tarda = new GregorianCalendar(2023, 10, 14, 15, 0).getTimeInMillis();
        missatge("4", String.valueOf(tarda), 1, "Bona tarda", 0, 0, 0);
        sala_notificacions s = Robolectric.buildActivity(sala_notificacions.class, new Intent().putExtra("idsala", "4")).setup().get();
        // Opening room 4 records it as the active screen and draws into the static wvHtml.
        // Messages appear older id first, with markup escaped. Own marks carry ids s<id> and r<id>
        // so receipts can recolour them. The unread received message is marked llegit, and a
        // clectura record reaches the server.
        assertSame("sala_notificacions", entrada.act_activa);
        String pag = pagina(sala_notificacions.wvHtml);
        assertTrue(pag.contains("id='table_notifi'") && pag.indexOf("Bon dia") < pag.indexOf("Hola &lt;b&gt;"));
        assertTrue(pag.contains("<span id='s1700000000501' style='color:#00c500;'>s</span><span id='r1700000000501' style='color:red;'>r</span>"));
        assertTrue(pag.contains(new SimpleDateFormat("dd/MM HH:mm").format(new Date(tarda)) + "</span><br><span style='font-size:1em'>Bona tarda"));
        assertEquals("1", consulta("select llegit from salatext where id='1700000000500'"));
        assertEquals(1, servidor.files("clectura", "idtext", "1700000000500", "idsala", "4").size());

        s.enviar("Què fem demà?");
        // espera runs posted work before the checks. The new own message has servidor 1 and er 0,
        // the server got its text with the user's id, and the page shows it with a green s mark.
        espera();
        String id = consulta("select id from salatext where text='Què fem demà?' and mi=0");
        assertEquals("1|0", consulta("select servidor||'|'||er from salaregistre where idtext=?", id));
        assertEquals("Què fem demà?|31", servidor.files("missatge", "idtext", id).get(0).get("text") + "|" + servidor.files("missatge", "idtext", id).get(0).get("idusuari"));
        pag = pagina(sala_notificacions.wvHtml);
        assertTrue(pag.contains("Què fem demà?") && pag.contains("<span id='s" + id + "' style='color:#00c500;'>"));
    }
}
