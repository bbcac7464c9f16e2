/*
 * Robolectric tests for the notes screens: the group list (notifi_grups), one group's notes
 * (notificacions) and the compose window (notifi_insert). Each test logs a server user in with
 * entra and seeds the local notificacions and notificacionstext tables through nota. It then
 * builds an activity and checks the database, the HTML or URL given to its WebView, the intent it
 * starts and the records the server got. obre passes the group only through the static
 * entrada.grup_actiu, while other tests pass it as a "grup" extra.
 */
package com.zaltenor.tdins;

import static org.junit.Assert.*;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotesTest extends Prova {

    private static final String ANNA = "vila roca, anna";

    /**
     * Seeds one note with a fixed date, author id 52 and recipient. The text row is added only
     * when text is not null, so notes with no text row (77/1, 52/32) can be tested.
     */
    private void nota(String idn, String grup, String autor, String tipus, String bupos, String text) {
        db.execSQL("insert into notificacions (idn,idgrup,grup,data,autor,idautor,destina,tipus,bupos) values (?,'',?,'09:00 17/12',?,52,'serra puig, pere',?,?)",
                new Object[]{idn, grup, autor, tipus, bupos});
        if (text != null) db.execSQL("insert into notificacionstext (idn,texto) values (?,?)", new Object[]{idn, text});
    }

    /**
     * The static must be set before build, because setup runs onCreate; no intent extra is given.
     */
    private notificacions obre(String grup) {
        entrada.grup_actiu = grup;
        return Robolectric.buildActivity(notificacions.class).setup().get();
    }

    @Test
    public void groupsFetchedListedOpenedAndDeleted() {
        entra("pere");
        nota("52/7", ANNA, ANNA, "informacio", "rebuda", "Ja he acabat");
        notifi_grups g = Robolectric.buildActivity(notifi_grups.class).setup().get();
        assertEquals("alumne_52", consulta("select opcio from notificacionsgrups where grup=?", ANNA));
        assertEquals("pares_77", consulta("select opcio from notificacionsgrups where grup='família vila roca'"));
        db.execSQL("delete from dades");
        entra("jordi");
        Robolectric.buildActivity(notifi_grups.class).setup();
        assertEquals(ANNA, consulta("select group_concat(grup) from notificacionsgrups"));
        String llista = pagina(g.findViewById(R.id.webView_notifi_grups));
        assertTrue(llista.contains("<option value='" + ANNA + "'>") && llista.contains("Ja he acabat"));
        // Choosing a group starts notificacions with the group as the "grup" extra. Deleting it
        // removes both the group's notes and their text rows.
        g.notifi_grups(ANNA);
        Intent i = seguent(g);
        assertEquals(notificacions.class.getName(), i.getComponent().getClassName());
        assertEquals(ANNA, i.getStringExtra("grup"));
        g.delete_grup(ANNA);
        assertEquals("0", consulta("select count(*) from notificacions where grup=?", ANNA));
        assertEquals("0", consulta("select count(*) from notificacionstext where idn='52/7'"));
    }

    @Test
    public void groupListShowsUnreadCountAndOnlyItsOwnText() {
        entra("pere");
        nota("77/1", "família vila roca", "família vila roca", "informacio", "rebuda", null);
        nota("52/1", ANNA, ANNA, "informacio", "rebuda", "Primera");
        nota("52/2", ANNA, ANNA, "falta", "rebuda", "Segona");
        nota("31/1", ANNA, "pere", "informacio", "enviada", "Resposta");
        db.execSQL("update notificacions set lectura=1 where idn in ('52/1','77/1')");
        String llista = pagina(Robolectric.buildActivity(notifi_grups.class).setup().get().findViewById(R.id.webView_notifi_grups));
        String[] grups = llista.split("<div id='idg");
        assertTrue(grups[1].contains(">" + ANNA + "<") && grups[1].contains("Resposta") && grups[1].contains("font-size:70%'>1</span>"));
        assertTrue(grups[2].contains("família vila roca") && !grups[2].contains("Resposta") && grups[2].contains("font-size:70%'></span>"));
    }

    @Test
    public void openingGroupFetchesUsersNotesShowsAndMarksThemRead() {
        entra("pere");
        int lectures = servidor.files("lectura", "idn", "52/1").size();
        notificacions n = Robolectric.buildActivity(notificacions.class, new Intent().putExtra("grup", ANNA)).setup().get();
        assertEquals("rebuda|1|1", consulta("select bupos||'|'||respondre||'|'||lectura from notificacions where idn='52/1' and grup=?", ANNA));
        assertEquals("Demà porto el treball", consulta("select texto from notificacionstext where idn='52/1'"));
        assertTrue(pagina(n.findViewById(R.id.webView_nota)).contains("Demà porto el treball"));
        assertEquals(lectures + 1, servidor.files("lectura", "idn", "52/1").size());
        assertEquals(ANNA, entrada.grup_actiu);
        Intent reobre = seguent(n);
        assertEquals(notificacions.class.getName(), reobre.getComponent().getClassName());
        assertNull(reobre.getExtras());
    }

    @Test
    public void everyUnreadNoteOfGroupIsMarkedRead() {
        entra("pere");
        nota("52/21", ANNA, ANNA, "informacio", "rebuda", "u");
        nota("52/22", ANNA, ANNA, "informacio", "rebuda", "dos");
        obre(ANNA);
        assertEquals("1,1", consulta("select group_concat(lectura) from notificacions"));
        assertEquals(1, servidor.files("lectura", "idn", "52/22").size());
    }

    @Test
    public void noteRowsDoNotInheritPreviousTextOrType() {
        entra("pere");
        nota("52/31", ANNA, ANNA, "falta", "rebuda", "Primera");
        nota("52/32", ANNA, ANNA, "altre", "rebuda", null);
        String[] files = pagina(obre(ANNA).findViewById(R.id.webView_nota)).split("<table width='100%' cellpadding='5'");
        assertTrue(files[1].contains("Primera") && files[1].contains("assistència") && files[1].contains("notifi_justificar("));
        assertFalse(files[2].contains("Primera") || files[2].contains("assistència") || files[2].contains("notifi_justificar("));
    }

    @Test
    public void newNoteAndReplyAreStoredAndSent() {
        entra("pere");
        db.execSQL("insert into notificacionsgrups (grup,opcio) values (?,'alumne_52')", new Object[]{ANNA});
        nota("52/41", ANNA, ANNA, "falta", "rebuda", "Falta d'ahir");
        notificacions n = obre(ANNA);
        n.findViewById(R.id.fab_notifi_recarga).performClick();
        // The new id is "31/" plus max(id)+1: with one local row that gives 31/2. The last check
        // repeats this rule after more inserts.
        assertEquals("javascript:notificacionova('31/2');", url((WebView) n.findViewById(R.id.webView_nota)));

        // The alumne_52 option of the group gives iddestina 52, both in the stored sent note and
        // in the server record.
        n.notifi_nova("31/92", "Porta el llibre");
        assertEquals("enviada|52|Porta el llibre", consulta("select bupos||'|'||iddestina||'|'||texto from notificacions n join notificacionstext t on t.idn=n.idn where n.idn='31/92'"));
        assertEquals("Porta el llibre|52|serra puig, pere", text(servidor.files("nota", "idn", "31/92").get(0)));

        // The regex captures the two quoted arguments of the first notifi_justificar call, which
        // are passed to notifi_respondre in reverse order.
        Matcher resposta = Pattern.compile("notifi_justificar\\('([^']*)','([^']*)'").matcher(pagina(n.findViewById(R.id.webView_nota)));
        assertTrue(resposta.find());
        n.notifi_respondre(resposta.group(2), resposta.group(1), "Estava malalt");
        // Replying clears respondre on the received row and adds a resposta row with the same idn,
        // addressed back to the group.
        assertEquals("0", consulta("select respondre from notificacions where idn='52/41' and bupos='rebuda'"));
        assertEquals("resposta|" + ANNA + "|52", consulta("select bupos||'|'||destina||'|'||iddestina from notificacions where idn='52/41' and bupos='resposta'"));
        assertEquals("Estava malalt|52|serra puig, pere", text(servidor.files("nota", "idn", "52/41").get(0)));

        n.notifi_filtre(ANNA);
        assertEquals(ANNA, seguent(n).getStringExtra("grup"));

        // A group with no notificacionsgrups row gives iddestina 0.
        notificacions altra = obre("puig mas, jordi");
        altra.notifi_nova("31/93", "Hola");
        assertEquals("0|Hola", consulta("select iddestina||'|'||texto from notificacions n join notificacionstext t on t.idn=n.idn where n.idn='31/93'"));
        n.findViewById(R.id.fab_notifi_recarga).performClick();
        assertEquals("javascript:notificacionova('31/" + (Integer.parseInt(consulta("select max(id) from notificacions")) + 1) + "');",
                url((WebView) n.findViewById(R.id.webView_nota)));
    }

    @Test
    public void incompleteLoginDataWarns() {
        entra("pere");
        db.execSQL("update dades set password='' where id=1");
        // An empty password makes bdconsulta_dades return false and show a toast.
        assertFalse(obre(ANNA).bdconsulta_dades());
        assertEquals("Dades de connexió incompletes", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Joins a server record's note text, recipient id and author with bars, for one-line
     * comparisons.
     */
    private static String text(java.util.Map<String, String> nota) {
        return nota.get("nota") + "|" + nota.get("iddestina") + "|" + nota.get("autor");
    }

    @Test
    public void composeWindowStoresNoteAndCloses() {
        entra("pere");
        notifi_insert ni = Robolectric.buildActivity(notifi_insert.class, new Intent().putExtra("destina", ANNA)).setup().get();
        // The URL carries the recipient form-encoded: the comma becomes %2C and spaces become +.
        assertEquals(servidor.adreca() + "/centre1/android/notificacio.php?ins=1&usuari=pere&password=pere123&destina=vila+roca%2C+anna",
                url((WebView) ni.findViewById(R.id.webView_notificacio)));
        // Storing saves a sent informacio note in the recipient's group and closes the window;
        // tancarnota also closes a window opened with no extras.
        ni.notifinova("serra puig, pere", ANNA, "10:00 17/12", "Recordeu la sortida");
        assertEquals(ANNA + "|enviada|informacio|Recordeu la sortida",
                consulta("select grup||'|'||bupos||'|'||tipus||'|'||texto from notificacions n join notificacionstext t on t.idn=n.idn"));
        assertTrue(ni.isFinishing());
        notifi_insert altra = Robolectric.buildActivity(notifi_insert.class).setup().get();
        altra.tancarnota();
        assertTrue(altra.isFinishing());

        db.execSQL("delete from dades");
        entra("jordi");
        ni = Robolectric.buildActivity(notifi_insert.class, new Intent().putExtra("destina", ANNA)).setup().get();
        // This user's password holds reserved characters, which must reach the URL encoded.
        assertTrue(url((WebView) ni.findViewById(R.id.webView_notificacio)).contains("&usuari=jordi&password=jo%26rdi+7&"));
    }
}
