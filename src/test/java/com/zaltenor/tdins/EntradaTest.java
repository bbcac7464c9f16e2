/*
 * Checks the login screen entrada against the test server from Prova and the local dades table.
 * The tests cover a first start, login by user and password or by account, the errors each shows,
 * a start while already logged in, and starts from a notification that carries a message. Each
 * test builds a fresh entrada and then checks widget visibility or text, the database rows through
 * consulta, and the next started activity through seguent.
 */
package com.zaltenor.tdins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EntradaTest extends Prova {

    /**
     * Fills both fields and clicks the button with id sign_out_button, the one that sends this
     * login, then calls espera before any result is read.
     */
    private entrada logIn(String usuari, String password) {
        entrada a = Robolectric.buildActivity(entrada.class).setup().get();
        ((EditText) a.findViewById(R.id.usuarin)).setText(usuari);
        ((EditText) a.findViewById(R.id.passwordn)).setText(password);
        a.findViewById(R.id.sign_out_button).performClick();
        espera();
        return a;
    }

    private static String status(entrada a) {
        return ((TextView) a.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void firstStartCreatesEmptyRowAndShowsLogin() {
        entrada a = Robolectric.buildActivity(entrada.class).setup().get();
        // All four columns must be non-null empty strings, because in SQLite a null in any of them
        // would make the whole concatenation null rather than empty.
        assertEquals("", consulta("select usuari||ip||password||ins from dades where id=1"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_out_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.usuarin).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sign_out_and_disconnect).getVisibility());
    }

    @Test
    public void loginWithPasswordStoresUserAndOpensMenu() {
        entrada a = logIn("pere", "pere123");
        assertEquals(menu.class.getName(), seguent(a).getComponent().getClassName());
        // The expected row holds idusuari 31, tipou 0, ins 1 and, as ip, the same address that
        // ipserver was pointed at.
        assertEquals("pere|31|0|1|" + servidor.adreca(), consulta("select usuari||'|'||idusuari||'|'||tipou||'|'||ins||'|'||ip from dades where id=1"));
    }

    @Test
    public void loginSendsReservedCharactersEncoded() {
        // The password holds an ampersand and a space; the server returns id 40 only if it gets
        // the whole password, so both characters must be URL-encoded.
        logIn("jordi", "jo&rdi 7");
        assertEquals("jordi|40", consulta("select usuari||'|'||idusuari from dades where id=1"));
    }

    @Test
    public void loginAnswersWrongPasswordAndHttpError() {
        entrada a = logIn("pere", "dolenta");
        // A wrong password shows the status message and the sign_out_and_disconnect view, starts
        // no screen, and leaves usuari empty.
        assertTrue(status(a).startsWith("Compte de correu no vàlid"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_out_and_disconnect).getVisibility());
        assertNull(seguent(a));
        assertEquals("", consulta("select usuari from dades where id=1"));

        // Pointing ipserver at a path the server does not serve gives the connection message
        // instead of the wrong-account one.
        entrada.ipserver = servidor.adreca() + "/cap";
        assertEquals("Problemes amb la connexio", status(logIn("pere", "pere123")));
    }

    @Test
    public void loginWithGoogleAccount() {
        entrada a = Robolectric.buildActivity(entrada.class).setup().get();
        a.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        // The account flow is simulated by answering the first activity started for a result with
        // RESULT_OK and an email extra; the stored user name comes from that address, not from the
        // form.
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("email", "anna.vila@escola.example"));
        espera();
        assertEquals(menu.class.getName(), seguent(a).getComponent().getClassName());
        assertEquals("anna", consulta("select usuari from dades where id=1"));
    }

    @Test
    public void googleResultWithoutAccountShowsLoginAgain() {
        entrada a = Robolectric.buildActivity(entrada.class).setup().get();
        a.findViewById(R.id.sign_in_button).performClick();
        // A cancelled result with an empty intent stores nothing, and the login prompt and sign-in
        // button are shown again.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        espera();
        assertEquals("", consulta("select usuari from dades where id=1"));
        assertTrue(((TextView) a.findViewById(R.id.detail)).getText().toString().startsWith("Inicia sessió"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void startWhenLoggedInSendsTokenAndOpensMenu() {
        entra("pere");
        // Counting the matching token rows before the start makes the assertion check exactly one
        // new row, whatever earlier runs left on the server.
        int tokens = servidor.files("token", "usuari", "pere", "idfire", FirebaseInstanceId.getInstance().getToken()).size();
        entrada a = Robolectric.buildActivity(entrada.class).setup().get();
        assertEquals("Registre actualitzat per a serra puig, pere", ShadowToast.getTextOfLatestToast());
        assertEquals(menu.class.getName(), seguent(a).getComponent().getClassName());
        assertEquals(tokens + 1, servidor.files("token", "usuari", "pere", "idfire", FirebaseInstanceId.getInstance().getToken()).size());

        // Emptying dades lets entra write a fresh row for a second user, whose full name then
        // appears in the toast.
        db.execSQL("delete from dades");
        entra("jordi");
        Robolectric.buildActivity(entrada.class).setup();
        assertEquals("Registre actualitzat per a puig mas, jordi", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The extras carry a notification: room 5, a message id, an author of the form
     * part_tipus_part, and the text. As the next tests show, x_0_y yields a room named x with
     * tipus 0, and x_1_y yields a room named y with tipus 1.
     */
    private entrada desDeNotificacio(String tipus, String idtext, String autor) {
        Intent i = new Intent().putExtra("tipus", tipus).putExtra("idsala", "5").putExtra("idtext", idtext)
                .putExtra("autor", autor).putExtra("msg", "Bon dia");
        return Robolectric.buildActivity(entrada.class, i).setup().get();
    }

    @Test
    public void startFromNotificationStoresMessageAndOpensRoom() {
        entra("pere");
        entrada a = desDeNotificacio("informacio", "1700000000000", "anna_0_tutoria");
        assertEquals("anna|0", consulta("select nomsala||'|'||tipus from salanom where idsala='5'"));
        // The message is stored as incoming (mi=1), with the tipus extra as tipusm and the
        // author's first part as nomusuari.
        assertEquals("Bon dia|1|informacio|anna", consulta("select text||'|'||mi||'|'||tipusm||'|'||nomusuari from salatext where id='1700000000000'"));
        assertEquals("1", consulta("select er from salaregistre where idtext='1700000000000'"));
        Intent sala = seguent(a);
        assertEquals(sala_notificacions.class.getName(), sala.getComponent().getClassName());
        assertEquals("5", sala.getStringExtra("idsala"));
    }

    @Test
    public void notificationRoomNameByTypeAndReceipts() {
        entra("pere");
        desDeNotificacio("falta", "1700000000001", "anna_1_2n ESO A");
        assertEquals("2n ESO A|1", consulta("select nomsala||'|'||tipus from salanom where idsala='5'"));
        // crespostar and then crespostal on the same id set receptor and then rllegit to 1, one at
        // a time; these receipt types lead to menu, not to the room.
        desDeNotificacio("crespostar", "1700000000001", "anna_1_2n ESO A");
        assertEquals("1|0", consulta("select receptor||'|'||rllegit from salaregistre where idtext='1700000000001'"));
        entrada a = desDeNotificacio("crespostal", "1700000000001", "anna_1_2n ESO A");
        assertEquals("1", consulta("select rllegit from salaregistre where idtext='1700000000001'"));
        assertEquals(menu.class.getName(), seguent(a).getComponent().getClassName());
    }
}
