/*
 * Shows pages from a school server inside a WebView, sending the stored login with each request.
 * onCreate opens the local SQLite database and calls bdconsulta, which fills ip, usuari, password
 * and ins from the dades row with id 1. It then builds a URL to one of several PHP pages from
 * those fields, chosen by the "opcio" extra, and loads it when a network is connected, or a
 * bundled offline page otherwise. Four floating buttons rebuild the URL for another page and
 * reload the same way. The WebView hands JavaScript alerts and load errors to this activity's own
 * dialog methods, and the drawer and options menu open other activities.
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Random;

public class fgh extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener{
    /**
     * Last URL built, either by onCreate or by a button. It is read only right before loading.
     */
    private String url;
    private String html;
    private WebView wvHtml;
    //base de dades
    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;
    /**
     * Schema version and file name passed to DBSQLiteHelper when onCreate opens the database.
     */
    private int version_db = 4;
    private String nombre_db = "tdins.db";
    //dades base datos
    private String ip;
    private String usuari;
    private String password;
    private String ins;
    private RelativeLayout layout;
    private ProgressBar circularProgressBar;


    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fgh);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_menu_fgh);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fgh.this, menu.class);
                startActivity(intent);
            }
        });
        FloatingActionButton fabf= (FloatingActionButton) findViewById(R.id.button_fgh_f);
        fabf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built at click time from the fields loaded by bdconsulta. Only usuari and
                // password are URL-encoded, so a user "anna m" is sent as "anna+m", while ip and
                // ins go in exactly as stored.
                url = ip + "/centre" + ins + "/android/guardiesfirmes.php?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
                html = "<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>";
                if (comprobarConectividad(getApplicationContext())) {
                    // The local markup is loaded first and is then replaced by the remote page.
                    // When offline, comprobarConectividad has already shown a toast before the
                    // offline page loads.
                    wvHtml.loadData(html, "text/html", "utf-8");
                    wvHtml.loadUrl(url);
                } else {
                    wvHtml.loadUrl("file:///android_asset/connexio.html");
                }
            }
        });
        FloatingActionButton fabg= (FloatingActionButton) findViewById(R.id.button_fgh_g);
        fabg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same load pattern as the other buttons, but for the guard duty page.
                url = ip + "/centre" + ins + "/android/guardies2.php?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
                html = "<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>";
                if (comprobarConectividad(getApplicationContext())) {
                    wvHtml.loadData(html, "text/html", "utf-8");
                    wvHtml.loadUrl(url);
                } else {
                    wvHtml.loadUrl("file:///android_asset/connexio.html");
                }
            }
        });
        FloatingActionButton fabh= (FloatingActionButton) findViewById(R.id.button_fgh_h);
        fabh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same load pattern, for the timetable page that onCreate loads by default.
                url = ip + "/centre" + ins + "/android/horaris.php?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
                html = "<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>";
                if (comprobarConectividad(getApplicationContext())) {
                    wvHtml.loadData(html, "text/html", "utf-8");
                    wvHtml.loadUrl(url);
                } else {
                    wvHtml.loadUrl("file:///android_asset/connexio.html");
                }
            }
        });
        FloatingActionButton fabl= (FloatingActionButton) findViewById(R.id.button_fgh_l);
        fabl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same load pattern, for the list control page.
                url = ip + "/centre" + ins + "/android/controlllista.php?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
                html = "<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>";
                if (comprobarConectividad(getApplicationContext())) {
                    wvHtml.loadData(html, "text/html", "utf-8");
                    wvHtml.loadUrl(url);
                } else {
                    wvHtml.loadUrl("file:///android_asset/connexio.html");
                }
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        circularProgressBar = (ProgressBar) findViewById(R.id.progressBar_fgh);
        wvHtml = (WebView) findViewById(R.id.webView_fgh);
        wvHtml.setVerticalScrollBarEnabled(true);
        WebSettings settings = wvHtml.getSettings();
        settings.setJavaScriptEnabled(true);
        wvHtml.addJavascriptInterface(this,"android");
        wvHtml.setBackgroundColor(Color.TRANSPARENT);
        wvHtml.getSettings().setBuiltInZoomControls(true);
        wvHtml.getSettings().setDisplayZoomControls(false);
        wvHtml.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Resetting to 0 and then adding progress makes the bar show exactly the reported
                // percentage. It stays visible until a report of 100 hides it.
                circularProgressBar.setProgress(0);
                circularProgressBar.setVisibility(View.VISIBLE);
                circularProgressBar.incrementProgressBy(progress);
                if (progress == 100) {
                    circularProgressBar.setVisibility(View.GONE);
                }
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning the activity's result, which is true, stops the WebView from showing
                // its own alert dialog.
                return fgh.this.onJsAlert(view, url, message, result);
            }
        });
        wvHtml.setWebViewClient(new WebViewClient(){
            // HTTP error statuses are ignored, so the server's error page is simply displayed.
            // Only network-level failures reach the dialog below.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                fgh.this.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        layout = (RelativeLayout) findViewById(R.id.layout_fgh);
        // Must run after layout is assigned, because canvifons sets layout's background.
        canvifons();
        //conexion base datos
        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        // The database must be open, and bdconsulta must run, before any URL is built. The count
        // that bdconsulta returns is not used here.
        db = usdbh.getWritableDatabase();
        bdconsulta();

        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null){
            // "horari" selects horaris.php and "guardia" selects guardies2.php. Any other value is
            // matched by neither case, so url is not assigned here.
            String opcio = bundle.getString("opcio");

            switch (opcio){

                case "horari":
                    url = ip + "/centre" + ins + "/android/horaris.php?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
                    break;
                case "guardia":
                    url = ip + "/centre" + ins + "/android/guardies2.php?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
                    break;

            }
        }else{
            // With no extras at all, the timetable page is the default.
            url = ip + "/centre" + ins + "/android/horaris.php?ins="+ins+"&nombre="+URLEncoder.encode(usuari)+"&clave="+URLEncoder.encode(password);
        }
        // Applies to every branch above: the network is checked once, after url has been chosen.
        html = "<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>";
        if(comprobarConectividad(getApplicationContext())){
            wvHtml.loadData(html,"text/html","utf-8");
            wvHtml.loadUrl(url);
        }else
        {
            wvHtml.loadUrl("file:///android_asset/connexio.html");
        }

    }
    /**
     * Returns true only when an active network exists and reports itself connected. Otherwise it
     * also shows a long toast, so every offline call produces a visible message.
     */
    public boolean comprobarConectividad(Context context){
        boolean estado = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            estado = true;
        }else{
            Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
        }
        return estado;
    }
    public void canvifons (){
        // The array holds 14 backgrounds. nextInt(14) returns 0 to 13, so every draw is a valid
        // index.
        int[] fondos = { R.drawable.fondog0, R.drawable.fondog1, R.drawable.fondog2, R.drawable.fondog3, R.drawable.fondog4, R.drawable.fondog5
                , R.drawable.fondog6, R.drawable.fondog7, R.drawable.fondog8, R.drawable.fondog9, R.drawable.fondog10, R.drawable.fondog11, R.drawable.fondog12, R.drawable.fondog13 };
        Random r = new Random();
        int fondo_al = r.nextInt(fondos.length);
        layout.setBackgroundResource(fondos[fondo_al]);
    }
    /**
     * The dialog cannot be cancelled, and result.confirm() runs only on OK. The page's JavaScript
     * therefore stays paused on the alert until the user taps it. Returning true tells the WebView
     * that the alert has been handled.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Mensaje").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }).setCancelable(false).create().show();
        return true;
    }
    /**
     * Called by the WebViewClient set in onCreate, and not an override itself. It shows the error
     * description in a dialog with a single button.
     */
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setMessage(description);
        dlgAlert.setPositiveButton("Aceptar", null);
        dlgAlert.setTitle("onReceivedError");
        dlgAlert.show();
    }
    /**
     * Reads the row with id '1' and copies its columns in SELECT order: index 0 is ip and index 3
     * is ins. It returns how many of the four are not empty strings. The result is 0 when no row
     * exists; then the fields keep their earlier values. A null column still counts, because
     * "".equals(null) is false. Example: ip and ins set, usuari and password "" returns 2.
     */
    public int bdconsulta(){
        String consulta = "select ip,usuari,password,ins from dades where id='1'";
        Cursor c = db.rawQuery(consulta, null);
        int plens = 0;
        if(c.moveToFirst()){
            ip=c.getString(0);
            if(!"".equals(ip)) {
                plens++;
            }
            usuari=c.getString(1);
            if(!"".equals(usuari)) {
                plens++;
            }
            password=c.getString(2);
            if(!"".equals(password)) {
                plens++;
            }
            ins=c.getString(3);
            if(!"".equals(ins)) {
                plens++;
            }
        }
        // The cursor is closed whether or not a row was found.
        c.close();
        return plens;
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only otherwise leaves the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fgh, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item opens the menu activity, and the item is still passed to the
        // superclass.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, menu.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each known item starts its activity. Unknown ids skip the switch, and in every case the
        // drawer is closed and true is returned so the item counts as handled.
        switch(item.getItemId()){
            case R.id.id_menu_agenda:
                startActivity(new Intent(this, agendae.class));
                break;
            case R.id.id_menu_notificacions:
                startActivity(new Intent(this, notifi_grups.class));
                break;
            case R.id.id_menu_expedient:
                startActivity(new Intent(this, assistencia.class));
                break;
            case R.id.id_menu_documents:
                startActivity(new Intent(this, documents.class));
                break;
            case R.id.id_menu_servidor:
                startActivity(new Intent(this, dadesservidor.class));
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
