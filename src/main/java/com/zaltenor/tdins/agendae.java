/*
 * Shows the user's agenda, a web page served by the school server, inside a WebView with a
 * navigation drawer leading to the app's other screens. onCreate reads the server address, login
 * and user type from row 1 of the dades table through bdconsulta, which also picks the agenda
 * script by user type. It then builds the page URL with the login in the query string. With a
 * network connected that URL is loaded; without one a bundled offline page is shown. Page alerts
 * and load errors become native dialogs, and a progress bar tracks loading.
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
import android.support.v7.app.AlertDialog;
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

public class agendae extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private WebView wv_agenda;
    /**
     * Script name chosen in bdconsulta from tipou; it is set only for tipou 0, 1 or 2.
     */
    private String php;
    private String ip, usuari, password, ins;
    private int tipou;
    private int version_db=4;
    private String nombre_db="tdins.db";
    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;
    private RelativeLayout layout;
    private ProgressBar circularProgressBar;
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agendae);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // The floating button opens the menu screen, the same as the settings action.
        FloatingActionButton fabmenu = (FloatingActionButton) findViewById(R.id.fab_menu_agendae);
        fabmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ne = new Intent(agendae.this, menu.class);
                startActivity(ne);
            }
        });
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //Obtemos una referencia al control ProgressBar
        circularProgressBar = (ProgressBar) findViewById(R.id.progressBar_agendae);
        //WEBVIEW CONTENIDOR
        wv_agenda = (WebView) findViewById(R.id.webView_agendae);
        wv_agenda.setVerticalScrollBarEnabled(true);
        wv_agenda.getSettings().setJavaScriptEnabled(true);
        // Registers this activity as a JavaScript object named "android" for the loaded pages.
        wv_agenda.addJavascriptInterface(this, "android");
        // The transparent background lets the random image set on layout show behind the page.
        wv_agenda.setBackgroundColor(Color.TRANSPARENT);

        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        wv_agenda.getSettings().setBuiltInZoomControls(true);
        wv_agenda.getSettings().setDisplayZoomControls(false);
        //FONS ALEATORI
        layout=(RelativeLayout) findViewById(R.id.layout_agendae);
        canvifons();
        //WEBCHROMECLIENT
        wv_agenda.setWebChromeClient(new WebChromeClient() {
            // Resetting to 0 and then adding newProgress leaves the bar at exactly newProgress: a
            // value of 40 gives 40. At 100 the bar is hidden, and the next progress event shows it
            // again.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //Actualizamos el porcentaje del progreso
                circularProgressBar.setProgress(0);
                circularProgressBar.setVisibility(View.VISIBLE);
                circularProgressBar.incrementProgressBy(newProgress);
                if(newProgress==100) {
                    circularProgressBar.setVisibility(View.GONE);
                }
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Delegates to the activity's own onJsAlert so the page's alert appears as a
                // native dialog.
                return agendae.this.onJsAlert(view, url, message, result);
            }
        });
        //MENSAJES ERROR
        wv_agenda.setWebViewClient(new WebViewClient() {

            // HTTP error responses are ignored; only failures reported through onReceivedError
            // produce a dialog.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                agendae.this.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        //BD
        usdbh=new DBSQLiteHelper(this, nombre_db, null, version_db);
        db=usdbh.getWritableDatabase();
        // Must run before the URL is built, since it fills ip, ins, usuari, password and php.
        bdconsulta();
        // Example: ip "S", ins "5" and tipou 2 give
        // S/centre5/android/agendausuaripares.php?ins=5&nombre=...&clave=...; only the user name
        // and password are URL-encoded.
        String urlFile = ip+"/centre"+ins+"/android/"+php+"?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
        //WEBVIEW CARREGAR
        if(comprobarConectividad(getApplicationContext())) {
            wv_agenda.loadData("<html><head><style> src: url(" +
                    "'file:///android_asset/android.css'" +
                    ")" +
                    "</style></head></html>", "text/html", "utf-8");
            wv_agenda.loadUrl(urlFile);
        }else{
            // Without a connection the bundled connexio.html asset is shown and no server request
            // is made.
            wv_agenda.loadUrl("file:///android_asset/connexio.html");
        }
    }
    public boolean comprobarConectividad(Context context) {
        boolean connected = false;
        // Reports connected only when an active network exists and is connected; otherwise it
        // shows a toast and returns false.
        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = connec.getActiveNetworkInfo();

        if (info != null && info.isConnected())
            connected = true;
        else
            Toast.makeText(this, "Ooops ! No hi ha connexió a Internet",Toast.LENGTH_LONG).show();
        return connected;
    }
    public void canvifons() {
        int[] fons = {R.drawable.fondog0,
                R.drawable.fondog1,
                R.drawable.fondog2,
                R.drawable.fondog3,
                R.drawable.fondog4,
                R.drawable.fondog5,
                R.drawable.fondog6,
                R.drawable.fondog7,
                R.drawable.fondog8,
                R.drawable.fondog9,
                R.drawable.fondog10,
                R.drawable.fondog11,
                R.drawable.fondog12,
                R.drawable.fondog13,};
        Random elegir = new Random();
        // nextInt(14) gives an index from 0 to 13, so each of the fourteen backgrounds is equally
        // likely each time the screen is created.
        int nfons = elegir.nextInt(fons.length);
        layout.setBackgroundResource(fons[nfons]);
    }
    public boolean onJsAlert(WebView view, String url, String message,
                             final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back presses and outside touches cannot dismiss the dialog, so the page's script stays
        // paused until OK calls result.confirm().
        builder.setTitle("Mensaje").setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setCancelable(false).create().show();
        // Returning true tells the WebView the alert was handled here, so it shows no dialog of
        // its own.
        return true;
    }
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shows the error description with an Aceptar button that only closes the dialog.
        builder.setMessage(description).setPositiveButton("Aceptar", null);
        builder.setTitle("onReceivedError");
        builder.show();
    }//onReceivedError
    public int bdconsulta(){
        // Counts how many of ip, usuari, password and ins are non-empty, from 0 to 4; with no row
        // for id 1 nothing is assigned and 0 is returned.
        int consulta=0;
        Cursor c=db.rawQuery("select ip,usuari,password,ins,tipou from dades where id='1'", null);
        if (c.moveToFirst()) {
            ip=c.getString(0);
            if(!"".equals(ip)){
                consulta++;
            }
            usuari=c.getString(1);
            if(!"".equals(usuari)){
                consulta++;
            }
            password=c.getString(2);
            if(!"".equals(password)){
                consulta++;
            }
            ins=c.getString(3);
            if(!"".equals(ins)){
                consulta++;
            }
            tipou=c.getInt(4);
            // User types 0 and 1 share agendausuari.php and type 2 uses agendausuaripares.php; any
            // other value leaves php unchanged.
            switch (tipou){
                case 0:
                    php="agendausuari.php";
                    break;
                case 1:
                    php="agendausuari.php";
                    break;
                case 2:
                    php="agendausuaripares.php";
                    break;
            }
        }
        c.close();
        return consulta;
    }
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only when the drawer is already closed does it leave
        // the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.agendae, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action opens the menu screen, and the item is still passed on to the
            // superclass.
            Intent ne = new Intent(this, menu.class);
            startActivity(ne);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        switch (id) {
            case R.id.id_menu_agenda:
                // Choosing the agenda entry starts a new agendae on top of this one rather than
                // reusing it.
                Intent intent0 = new Intent(this, agendae.class);
                startActivity(intent0);
                break;
            case R.id.id_menu_notificacions:
                Intent intent1 = new Intent(this, notifi_grups.class);
                startActivity(intent1);
                break;
            case R.id.id_menu_documents:
                Intent intent2 = new Intent(this, documents.class);
                startActivity(intent2);
                break;
            case R.id.id_menu_expedient:
                Intent intent3 = new Intent(this, assistencia.class);
                startActivity(intent3);
                break;
            case R.id.id_menu_servidor:
                Intent intent4 = new Intent(this, dadesservidor.class);
                startActivity(intent4);
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after any choice, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
