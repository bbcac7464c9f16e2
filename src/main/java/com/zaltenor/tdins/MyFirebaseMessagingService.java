/*
 * Handles incoming Firebase data messages for the chat rooms (salas) and mirrors them into the
 * local database. Each message carries idsala, idtext, tipus and autor, and new texts also carry
 * msg. An unknown room is first registered in salanom, then tipus decides whether a new text is
 * stored or an existing one is marked as received or read. entrada.act_activa decides how the app
 * is told: a local "notificacions" broadcast with an opcio code, plus a system notification when
 * the user is not on sala_notificacions.
 */
package com.zaltenor.tdins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    DBSQLiteHelper usdbh;
    SQLiteDatabase db;
    Integer version_db=4;
    String nombre_db="tdins.db";
    /**
     * Created once in onCreate and reused for every message; these broadcasts stay inside the
     * app's process.
     */
    private LocalBroadcastManager broadcaster;
    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        usdbh=new DBSQLiteHelper(this, nombre_db, null, version_db);
        db=usdbh.getWritableDatabase();
        if(db!=null){
            ContentValues valorsregistre = new ContentValues();
            ContentValues valorstext = new ContentValues();
            ContentValues valorssala = new ContentValues();
            String idsala = remoteMessage.getData().get("idsala");
            String idtext = remoteMessage.getData().get("idtext");
            String tipus = remoteMessage.getData().get("tipus");
            String autor = remoteMessage.getData().get("autor");

            String sql="select id from salanom where idsala=?";
            // Looks up the local row for the room; idsalabdid stays 0 when the room has not been
            // seen, which triggers the insert below.
            Cursor c=db.rawQuery(sql,new String[]{String.valueOf(idsala)});
            Integer idsalabdid;
            if (c.moveToFirst()) {
                idsalabdid=c.getInt(0);
            }else{
                idsalabdid=0;
            }
            c.close();
            // autor arriba com "nom_tipus_nomsala"
            String[] trossaparell=autor.split("_");
            String tipussala="0";
            // Example: autor "Anna_1_Grup3" splits into ["Anna","1","Grup3"]; a room of tipus "1"
            // is named after the third part (Grup3), any other tipus after the first part (Anna).
            // An autor without "_" is kept whole and the room gets tipus "0".
            if(idsalabdid<1){
                if(trossaparell.length>1){
                    tipussala=trossaparell[1];
                    if(tipussala.equals("1")){
                        autor=trossaparell[2];
                    }else{
                        autor=trossaparell[0];
                    }
                }
                valorssala.put("idsala",idsala);
                valorssala.put("nomsala",autor);
                valorssala.put("tipus",tipussala);
                db.insert("salanom",null,valorssala);
            }

            // Values of tipus not listed in any case leave the database untouched.
            switch (tipus) {
                case "falta":
                case "informacio":
                case "correu":
                case "notapares":
                case "incidencia":
                case "expulsio":
                    // A new incoming text gets a salaregistre row keyed by the server's idtext,
                    // with er set to 1 and the servidor, receptor and rllegit flags at 0.
                    valorsregistre.put("idtext",idtext);
                    valorsregistre.put("idsala",idsala);
                    valorsregistre.put("er","1");
                    valorsregistre.put("servidor","0");
                    valorsregistre.put("receptor","0");
                    valorsregistre.put("rllegit","0");
                    db.insert("salaregistre",null,valorsregistre);
                    valorstext.put("text",remoteMessage.getData().get("msg"));
                    valorstext.put("id",idtext);
                    valorstext.put("idsala",idsala);
                    valorstext.put("mi","1");
                    valorstext.put("tipusm",tipus);
                    // nomusuari takes the first part of autor, so the sender's name is kept even
                    // when the room was named after the third part; data is stored empty.
                    valorstext.put("nomusuari",trossaparell[0]);
                    valorstext.put("data","");

                    db.insert("salatext",null,valorstext);
                    // Records the room that just received a text in entrada.grup_actiu, which the
                    // rest of the app shares.
                    entrada.grup_actiu=idsala;
                    // When sala_notificacions is the active screen it receives opcio
                    // "notarebudarl" and no system notification is posted; otherwise listeners get
                    // "notarebudar" and the user sees a notification with the msg text.
                    if(entrada.act_activa=="sala_notificacions"){
                        Intent intent2 = new Intent("notificacions");
                        intent2.putExtra("opcio","notarebudarl");
                        intent2.putExtra("idsala",idsala);
                        intent2.putExtra("idtext",idtext);
                        broadcaster.sendBroadcast(intent2);
                    }else{
                        Intent intent = new Intent("notificacions");
                        intent.putExtra("opcio", "notarebudar");
                        intent.putExtra("idsala", idsala);
                        intent.putExtra("idtext", idtext);
                        broadcaster.sendBroadcast(intent);
                        sendNotification(remoteMessage.getData().get("msg"));
                    }
                    break;
                case "crebuda":
                    // A receipt sets receptor to 1 on every salaregistre row with this idtext; the
                    // screen is told only if sala_notificacions is active.
                    valorsregistre.put("receptor",1);
                    db.update("salaregistre",valorsregistre,"idtext=?",new String[]{String.valueOf(idtext)});
                    if(entrada.act_activa=="sala_notificacions"){
                        Intent intent2 = new Intent("notificacions");
                        intent2.putExtra("opcio","respostar");
                        intent2.putExtra("idsala",idsala);
                        intent2.putExtra("idtext",idtext);
                        broadcaster.sendBroadcast(intent2);
                    }
                    break;
                case "clectura":
                    // A read confirmation also counts as receipt, so both receptor and rllegit
                    // become 1.
                    valorsregistre.put("receptor",1);
                    valorsregistre.put("rllegit",1);
                    db.update("salaregistre",valorsregistre,"idtext=?",new String[]{String.valueOf(idtext)});
                    if(entrada.act_activa=="sala_notificacions"){
                        Intent intent2 = new Intent("notificacions");
                        intent2.putExtra("opcio","respostal");
                        intent2.putExtra("idsala",idsala);
                        intent2.putExtra("idtext",idtext);
                        broadcaster.sendBroadcast(intent2);
                    }
                    break;
            }
            // The helper is closed only after all inserts and updates for this message.
            usdbh.close();
        }
    }

    private void sendNotification(String messageBody) {
        String NOTIFICATION_CHANNEL_ID = "default";
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
            // From Android 8.0 on, notifications need a channel, so the "default" channel is
            // registered before each post.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Task",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Task Channel");
                notificationManager.createNotificationChannel(notificationChannel);
            }
            // Tapping the notification opens sala_notificacions, and setAutoCancel removes it
            // afterwards.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,0,new Intent(this,sala_notificacions.class),0);
            Notification notification = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_tdins)
                    .setContentTitle("TD= ")
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{0, 500})
                    .setContentIntent(pendingIntent)
                    .setGroup("TD")
                    .build();
            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1,notification);

        }


    }
}
