/*
 * Shared base for the app's Robolectric tests. prepara runs before each test: it resets the app's
 * static state, runs AsyncTask work in place and opens the local database. The helpers log a user
 * in, query the database and read what a WebView or activity was last given.
 */
package com.zaltenor.tdins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Map;

import server.Servidor;

/** What every test shares: the server stand-in in-process, a fresh database, tasks run in place. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prova {
    /**
     * Created on first use and kept static, so later tests share one server and its recorded
     * requests. For that reason tests count records before and after rather than assuming none.
     */
    static Servidor servidor;
    SQLiteDatabase db;

    @Before
    public void prepara() throws Exception {
        if (servidor == null) servidor = new Servidor(0, "stubs/server/dades.txt");
        // The app keeps these values in static fields that earlier tests change, so they are reset
        // each time.
        entrada.ipserver = servidor.adreca();
        entrada.act_activa = "entrada";
        entrada.grup_actiu = "";
        FirebaseAuth.getInstance().signOut();
        // AsyncTask bodies run on the calling thread instead of a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the app's LocalBroadcastManager outlives each test's application: start with no receivers
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = new DBSQLiteHelper(RuntimeEnvironment.getApplication(), "tdins.db", null, 4).getWritableDatabase();
    }

    /** The dades row that a login of this user of the server's data stores. */
    Map<String, String> entra(String usuari) {
        // get(0) fails when the server data has no such user.
        Map<String, String> u = servidor.files("usuari", "usuari", usuari).get(0);
        ContentValues v = new ContentValues();
        // The row always has id 1, which the tests' "where id=1" updates rely on; switching user
        // needs "delete from dades" first.
        v.put("id", 1);
        for (String camp : new String[]{"usuari", "password", "ins", "nomusuari", "foto", "idusuari", "tipou"}) v.put(camp, u.get(camp));
        v.put("ip", servidor.adreca());
        db.insert("dades", null, v);
        return u;
    }

    String consulta(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        // First column of the first row as text, or null when there is no row.
        return c.moveToFirst() ? c.getString(0) : null;
    }

    static String pagina(WebView wv) {
        return shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    static String url(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    static Intent seguent(Activity a) {
        // Each call takes the next started intent off Robolectric's queue, so a second call gives
        // the following one.
        return shadowOf(a).getNextStartedActivity();
    }

    static void senseXarxa() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void espera() {
        // Runs what is queued on the main looper, such as posted work and broadcasts delivered by
        // LocalBroadcastManager.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
