/*
 * Sends a refreshed Firebase registration token to the school server. onTokenRefresh fetches the
 * token and hands it to sendRegistrationToServer. That method reads the saved server address and
 * login from row 1 of the dades table through bdconsulta. Only when those are present does it
 * request insusuari.php with opcio=canviregistrefire.
 */
package com.zaltenor.tdins;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    private String ip,usuari,password,ins;
    private int version_db=4;
    private String nombre_db="tdins.db";
    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {
        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        db = usdbh.getWritableDatabase();
        // bdconsulta fills ip, usuari, password and ins from the database, so the helper can be
        // closed before the network call.
        boolean dades = bdconsulta();
        usdbh.close();
        if (!dades) return;
        HttpURLConnection urlConnection=null;
        String php= ip+"/centre"+ins+"/android/"+"insusuari.php?opcio=canviregistrefire&ins="+ins+"&password="+URLEncoder.encode(password)+"&usuari="+URLEncoder.encode(usuari)+"&idfire="+refreshedToken;
        // Removes every space from the assembled URL, so blanks stored in ip or ins do not end up
        // in the request.
        php = php.replaceAll(" ", "");
        URL url;
        try {
            url = new URL(php);
            urlConnection = (HttpURLConnection)url.openConnection();
            // getResponseCode is what actually sends the GET request; the status is ignored and
            // errors are only printed.
            urlConnection.getResponseCode();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }  catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean bdconsulta() {
        if(db!=null){
            Cursor c=db.rawQuery("select ip,usuari,password,ins from dades where id='1'", null);
            if (!c.moveToFirst()) {
                c.close();
                return false;
            }
            ip=c.getString(0);
            usuari=c.getString(1);
            password=c.getString(2);
            ins=c.getString(3);
            c.close();
            // Returns true only when ip, usuari and password are all non-empty; ins is read but
            // not checked.
            return (!"".equals(ip))&&(!"".equals(usuari))&&(!"".equals(password));
        }else {
            return false;
        }
    }


}
