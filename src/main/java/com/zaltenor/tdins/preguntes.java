/*
 * Shows a server-generated questions page inside a WebView over a random background, using
 * connection details read from the local SQLite table dades. onCreate sets up the toolbar, drawer
 * and floating button, opens the database, then calls bdconsulta to fill ip, usuari, password, ins
 * and php before it builds the URL. If comprobarConectividad finds no connected network, a bundled
 * asset page is loaded instead of the server URL. The WebView's JavaScript alerts and legacy load
 * errors are passed back to this activity's onJsAlert and onReceivedError, which show dialogs. The
 * database helper opened in onCreate is closed in onDestroy.
 */
package com.zaltenor.tdins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Random;

public class preguntes extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private WebView wv_preguntes;
    private ProgressBar circularProgressBar;
    private RelativeLayout layout;

    /**
     * Only bdconsulta sets these. php already holds its own query string starting with '?', so the
     * URL adds the remaining parameters with '&'.
     */
    private String usuari, password, ins,php,ip;
    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;
    /**
     * The same file name and version are used in resumdiari, so both activities open the same
     * database file.
     */
    private int version_db=4;
    /**
     * User type from the fifth selected column. bdconsulta maps 0 to the professor variant of php
     * and 1 to the alumne variant.
     */
    private int tipou;
    private String nombre_db="tdins.db";

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preguntes);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_menu_preguntes);
        // torna al menu principal
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu activity is started without finish(), so this activity stays on the
                // back stack under it.
                Intent mimenu = new Intent(preguntes.this, menu.class);
                preguntes.this.startActivity(mimenu);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        circularProgressBar = (ProgressBar) findViewById(R.id.progressBar_preguntes);
        wv_preguntes = (WebView) findViewById(R.id.webView_preguntes);
        // mostra scroll vertical
        wv_preguntes.setVerticalScrollBarEnabled(true);
        // activa JavaScript
        wv_preguntes.getSettings().setJavaScriptEnabled(true);
        // Activa el puente para que la página se comunique con el dispositivo
        wv_preguntes.addJavascriptInterface(this, "android");
        // fons transparent
        wv_preguntes.setBackgroundColor(Color.TRANSPARENT);
        // activa zoom
            wv_preguntes.getSettings().setBuiltInZoomControls(true);
            wv_preguntes.getSettings().setDisplayZoomControls(false);
        wv_preguntes.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // barra circular de carga
                circularProgressBar.setProgress(0);
                circularProgressBar.setVisibility(View.VISIBLE);
                circularProgressBar.incrementProgressBy(progress);
                if(progress == 100) {
                    circularProgressBar.setVisibility(View.GONE);
                }
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Passes the alert to the activity's method, which returns true, so the page waits
                // until result.confirm() is called.
                return preguntes.this.onJsAlert(view, url, message, result);
            }
        });
        wv_preguntes.setWebViewClient(new WebViewClient() {
            // The body is empty, so HTTP error responses show nothing. Only the four-argument
            // onReceivedError below opens a dialog.
            @Override
            public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                preguntes.this.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        layout= (RelativeLayout)findViewById(R.id.layout_preguntes);
        // apre amb fons daleatori
        canvifons();
        // crea objecte i obre la base de dades
        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        // db must be open before bdconsulta, because that method queries it directly.
        db = usdbh.getWritableDatabase();
        // obtinc connexio, usuari, password i ins
        bdconsulta();
        // construieixo la url
        String url=ip+"/centre"+ins+"/android/"+php+
                "&ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
        Boolean confirmacion = comprobarConectividad(getApplicationContext());
        if(confirmacion) {
            // carrega css
            wv_preguntes.loadData("<html><head><style> " +
                    "src: url('file:///android_asset/android.css')" +
                    "</style></head></html>", "text/html", "utf-8");

            wv_preguntes.loadUrl(url);
        }else{
            // With no network, a page bundled in the app's assets is shown instead of the server
            // page.
            wv_preguntes.loadUrl("file:///android_asset/connexio.html");
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the helper created in onCreate. db is not used after this point.
        usdbh.close();
        super.onDestroy();
    }

    /**
     * Returns true only when there is an active network that reports itself connected. In every
     * other case it shows a toast through the activity and returns compruebaRed, which stays
     * false.
     */
    public boolean comprobarConectividad (Context context){
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean compruebaRed = false;

        NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else
            Toast.makeText(this, "Ooops ! No hi ha connexió a Internet",
                    Toast.LENGTH_LONG).show();

        return compruebaRed;
    }

    public void canvifons() {
        int [] lista = {R.drawable.fondog0,R.drawable.fondog1,R.drawable.fondog2,R.drawable.fondog3,R.drawable.fondog4,R.drawable.fondog5,R.drawable.fondog6,R.drawable.fondog7,
                R.drawable.fondog8,R.drawable.fondog9,R.drawable.fondog10,R.drawable.fondog11,R.drawable.fondog12,R.drawable.fondog13};
        Random r = new Random();
        // nextInt(14) returns 0 to 13, so the index always falls inside the 14 backgrounds.
        int valoraleatorio=r.nextInt(lista.length);
        layout.setBackgroundResource(lista[valoraleatorio]);
    }

    /**
     * Reads the row whose id is '1'. It returns how many of ip, usuari, password and ins are not
     * the empty string, from 0 to 4, and onCreate ignores that count. With no row, the fields keep
     * their current values and it returns 0. A null column counts as non-empty, because
     * "".equals(null) is false.
     */
    public int bdconsulta(){
        Cursor c=db.rawQuery("select ip,usuari,password,ins,tipou from dades where id='1'",null);
        int res=0;
        if(c.moveToFirst()) {
            ip = c.getString(0);
            if(!"".equals(ip)) res++;
            usuari = c.getString(1);
            if(!"".equals(usuari)) res++;
            password=c.getString(2);
            if(!"".equals(password)) res++;
            ins=c.getString(3);
            if(!"".equals(ins)) res++;
            tipou=c.getInt(4);
            // Only 0 and 1 assign php. Any other tipou leaves php with its current value.
            switch(tipou){
                case 0:
                    php="preguntes.php?opcio=professor";
                    break;
                case 1:
                    php="preguntes.php?opcio=alumne";
                    break;
            }
        }
        // The cursor is closed whether or not a row was found.
        c.close();
        return res;
    }

    /** Mostra el missatge d'una alerta en un dialeg. */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the only way to close it is OK. That calls
        // result.confirm() and lets the page script continue.
        alertDialog.setTitle("Mensaje").setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();
        // Returning true tells the WebView that this method handles the alert.
        return true;
    }

    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        android.support.v7.app.AlertDialog.Builder alerta = new android.support.v7.app.AlertDialog.Builder(this);
        // Shows the WebView's error description with a button that has no listener, so pressing it
        // only closes the dialog.
        alerta.setMessage(description).setPositiveButton("Aceptar", null).setTitle("onReceivedError");
        alerta.show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Only when the drawer is closed does it leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.preguntes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each listed item starts its activity without finishing this one. Any other id only
        // closes the drawer.
        switch(id){
            case R.id.id_menu_agenda:
                Intent agenda = new Intent(this, agendae.class);
                this.startActivity(agenda);
                break;
            case R.id.id_menu_expedient:
                Intent assi = new Intent(this, assistencia.class);
                this.startActivity(assi);
                break;
            case R.id.id_menu_notificacions:
                Intent notifi = new Intent(this, notifi_grups.class);
                this.startActivity(notifi);
                break;
            case R.id.id_menu_documents:
                Intent docs = new Intent(this, documents.class);
                this.startActivity(docs);
                break;
            case R.id.id_menu_servidor:
                Intent servidor = new Intent(this, dadesservidor.class);
                this.startActivity(servidor);
                break;
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the navigation view.
        return true;
    }
}
