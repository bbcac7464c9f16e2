/*
 * Robolectric tests of the Firebase push service, the token refresh service and
 * notifi_broadcastreceiver. push starts MyFirebaseMessagingService with a messaging intent for
 * room 6 and idles the looper. What the service stores and whether it posts a notification depend
 * on tipus and entrada.act_activa. The receiver tests send local broadcasts whose opcio selects
 * either a receipt to the server or a JavaScript update of the open room's WebView.
 */
package com.zaltenor.tdins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ServeisTest extends Prova {

    private void push(String tipus, String idtext) {
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("tipus", tipus).putExtra("idsala", "6")
                .putExtra("idtext", idtext).putExtra("autor", "vila roca, anna_0_x").putExtra("msg", "Demà no vinc");
        Robolectric.buildService(MyFirebaseMessagingService.class, i).create().startCommand(0, 1);
        espera();
    }

    private int notificacions() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts every notification posted through the shadowed NotificationManager.
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void pushMessageIsStoredAndNotified() {
        // For an unknown room, the service creates the room named after the author up to its _0_x
        // suffix. It stores the text as received (mi 1) and unread, sets er 1 and posts one
        // notification.
        entra("pere");
        push("informacio", "1700000000200");
        assertEquals("vila roca, anna", consulta("select nomsala from salanom where idsala='6'"));
        assertEquals("Demà no vinc|1|0", consulta("select text||'|'||mi||'|'||llegit from salatext where id='1700000000200'"));
        assertEquals("1", consulta("select er from salaregistre where idtext='1700000000200'"));
        assertEquals(1, notificacions());
    }

    @Test
    public void pushIntoOpenRoomAndReceiptsUpdateMarks() {
        entra("pere");
        // With the room screen marked active, no notification is posted and the room id becomes
        // the active group.
        entrada.act_activa = "sala_notificacions";
        push("correu", "1700000000201");
        assertEquals(0, notificacions());
        assertEquals("6", entrada.grup_actiu);

        ContentValues propi = new ContentValues();
        propi.put("idsala", "6");
        propi.put("idtext", "1700000000202");
        // An own registry row is seeded with only idsala and idtext; crebuda sets receptor, and
        // clectura then sets rllegit.
        db.insert("salaregistre", null, propi);
        push("crebuda", "1700000000202");
        assertEquals("1|0", consulta("select receptor||'|'||rllegit from salaregistre where idtext='1700000000202'"));
        push("clectura", "1700000000202");
        assertEquals("1|1", consulta("select receptor||'|'||rllegit from salaregistre where idtext='1700000000202'"));
    }

    @Test
    public void tokenRefreshSendsTokenToServer() {
        Intent refresc = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // The first refresh runs with no login row. Once a user is stored, each refresh adds one
        // token record for that user, counted before and after because the shared server keeps
        // earlier records.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresc).create().startCommand(0, 1);
        entra("anna");
        String token = FirebaseInstanceId.getInstance().getToken();
        int abans = servidor.files("token", "usuari", "anna", "idfire", token).size();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresc).create().startCommand(0, 1);
        assertEquals(abans + 1, servidor.files("token", "usuari", "anna", "idfire", token).size());

        db.execSQL("delete from dades");
        entra("jordi");
        abans = servidor.files("token", "usuari", "jordi", "idfire", token).size();
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresc).create().startCommand(0, 1);
        assertEquals(abans + 1, servidor.files("token", "usuari", "jordi", "idfire", token).size());
    }

    @Test
    public void receiverSendsReceiptsAndDrawsInOpenRoom() {
        entra("pere");
        // entrada is built so its receiver is registered; after it is destroyed at the end, no
        // receipt must go out. Room 5 is opened so its static wvHtml receives the updates.
        ActivityController<entrada> e = Robolectric.buildActivity(entrada.class).setup();
        Robolectric.buildActivity(sala_notificacions.class, new Intent().putExtra("idsala", "5")).setup();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());

        // notarebudar sends a crebuda receipt carrying the logged user's id 31.
        lbm.sendBroadcast(new Intent("notificacions").putExtra("opcio", "notarebudar").putExtra("idsala", "5").putExtra("idtext", "1700000000300"));
        espera();
        assertEquals(1, servidor.files("crebuda", "idtext", "1700000000300", "idusuari", "31").size());

        ContentValues text = new ContentValues();
        text.put("id", "1700000000301");
        text.put("idsala", "5");
        text.put("text", "Arribo tard");
        text.put("nomusuari", "anna");
        text.put("mi", 1);
        text.put("tipusm", "informacio");
        text.put("data", "");
        db.insert("salatext", null, text);
        // notarebudarl reads the stored text, appends a row to the room table through JavaScript
        // and sends a clectura receipt.
        lbm.sendBroadcast(new Intent("notificacions").putExtra("opcio", "notarebudarl").putExtra("idsala", "5").putExtra("idtext", "1700000000301"));
        espera();
        assertTrue(url(sala_notificacions.wvHtml).contains("getElementById('table_notifi').insertRow(rowCount)"));
        assertTrue(url(sala_notificacions.wvHtml).contains("Arribo tard"));
        assertEquals(1, servidor.files("clectura", "idtext", "1700000000301").size());
        // onReceive called directly on a new receiver, outside the broadcast manager, must also
        // work.
        new notifi_broadcastreceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("notificacions")
                .putExtra("opcio", "notarebudarl").putExtra("idsala", "5").putExtra("idtext", "1700000000301"));
        assertTrue(url(sala_notificacions.wvHtml).contains("Arribo tard"));

        // respostar turns the r mark of the given text green; respostal recolours the element
        // whose id ends in that text id.
        lbm.sendBroadcast(new Intent("notificacions").putExtra("opcio", "respostar").putExtra("idtext", "1700000000302"));
        espera();
        assertTrue(url(sala_notificacions.wvHtml).contains("getElementById('r1700000000302').style.color='#00c500'"));
        lbm.sendBroadcast(new Intent("notificacions").putExtra("opcio", "respostal").putExtra("idtext", "1700000000303"));
        espera();
        assertTrue(url(sala_notificacions.wvHtml).contains("1700000000303').style.color='#00c500'"));

        e.destroy();
        lbm.sendBroadcast(new Intent("notificacions").putExtra("opcio", "notarebudar").putExtra("idsala", "5").putExtra("idtext", "1700000000304"));
        espera();
        assertEquals(0, servidor.files("crebuda", "idtext", "1700000000304").size());
    }
}
