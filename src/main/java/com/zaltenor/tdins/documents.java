/*
 * Shows a shared documents folder inside an embedded WebView, surrounded by a toolbar, a
 * navigation drawer and two floating buttons. onCreate wires the views, then opens the local
 * SQLite database and calls bdconsulta, which replaces the default url with the active address
 * stored in table drivecompartit. If no active row exists, bdconsulta opens documents_canvi and
 * finishes this activity. When a network is connected the address is loaded; otherwise a bundled
 * offline page is shown. The database helper opened in onCreate is closed in onDestroy.
 */
package com.zaltenor.tdins;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class documents extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;
    /**
     * Version and file name passed to DBSQLiteHelper in onCreate.
     */
    private int version_db = 4;
    private String nombre_db = "tdins.db";

    /**
     * Default address, overwritten by bdconsulta whenever an active row is found.
     */
    private String url = "https://drive.google.com/drive/folders/EXAMPLE_FOLDER_ID";

    private ProgressBar circularProgressBar;
    private WebView wv_documents;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_menu_documents);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent a = new Intent(documents.this, menu.class);
                startActivity(a);
            }
        });

        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.button_documents);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after starting documents_canvi leaves this activity off the back
                // stack, so coming back means a fresh onCreate that reads the database again.
                Intent a = new Intent(documents.this, documents_canvi.class);
                startActivity(a);
                finish();
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        //Barra Progres circular
        circularProgressBar=(ProgressBar)findViewById(R.id.progressBar_documents);


        wv_documents = (WebView) findViewById(R.id.webView_documents);
        wv_documents.setWebViewClient(new WebViewClient());
        wv_documents.setVerticalScrollBarEnabled(true);
        wv_documents.getSettings().setJavaScriptEnabled(true);
        wv_documents.setBackgroundColor(Color.TRANSPARENT);
        wv_documents.getSettings().setBuiltInZoomControls(true);
        wv_documents.getSettings().setDisplayZoomControls(false);
        // Progress callbacks drive the circular bar while pages load.
        wv_documents.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Resetting to 0 before incrementing makes the bar show the current value rather
                // than a running sum: with callbacks of 40 then 70 it shows 70, not 110.
                circularProgressBar.setProgress(0);
                circularProgressBar.setVisibility(View.VISIBLE);
                circularProgressBar.incrementProgressBy(progress);
                // The bar is hidden only when a load reports 100.
                if (progress == 100) {
                    circularProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // Replaces the client set earlier, since a WebView keeps a single WebViewClient; the empty
        // override leaves HTTP error responses unhandled by the activity.
        wv_documents.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }

        });


        // db must be opened before bdconsulta runs, because that method queries it directly.
        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        db = usdbh.getWritableDatabase();
        // Runs before the connectivity check so the address loaded below is the one read from the
        // database.
        bdconsulta();

        // comprobarConectividad also shows a toast when offline, so the user is told why the local
        // page appears.
        if(comprobarConectividad(getApplicationContext())) {
            wv_documents.loadData("<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>", "text/html","utf-8");
            wv_documents.loadUrl(url);
        }else{
            // Offline fallback page bundled in the app assets.
            wv_documents.loadUrl("file:///android_asset/connexio.html");
        }

    }
    @Override
    protected void onDestroy() {
        // Releases the helper opened in onCreate.
        usdbh.close();
        super.onDestroy();
    }

    //Mètode comprobar si hi ha connectivitat
    public boolean comprobarConectividad(Context context){
        boolean connected = false;
        ConnectivityManager connectManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when there is no active network, hence the null
        // check before isConnected.
        NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            connected = true;

        }else{
            // The toast is a side effect of every failed check, not only the one in onCreate.
            Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
        }
        return connected;
    }

    public void bdconsulta(){
        // Only rows flagged actiu='1' count as the current shared folder; column 0 of the result
        // is http.
        String strSQL = "select http from drivecompartit where actiu='1'";
        Cursor c = db.rawQuery(strSQL, null);
        boolean trobat = false;

        // moveToFirst takes just the first matching row, so if several rows are active, only one
        // of them is used.
        if (c.moveToFirst()){
            url = c.getString(0);

            trobat = true;
        }
        // The cursor is closed before any navigation so it is not left open if the activity
        // finishes.
        c.close();

        // No active address: the user is sent to documents_canvi to choose one.
        if (!trobat) {
            Intent a = new Intent(documents.this, documents_canvi.class);
            startActivity(a);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first and only otherwise leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.documents, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item opens the menu activity, and the result still goes through the
            // superclass.
            Intent i = new Intent(this, menu.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.id_menu_agenda) {
            Intent i = new Intent(this, agendae.class);
            startActivity(i);
        }else if (id == R.id.id_menu_expedient) {
            Intent i = new Intent(this, assistencia.class);
            startActivity(i);
        }else if (id == R.id.id_menu_servidor) {
            Intent i = new Intent(this, dadesservidor.class);
            startActivity(i);
        }else if (id == R.id.id_menu_documents) {
            // Choosing documents from the drawer starts another instance of this activity on top
            // of the current one.
            Intent i = new Intent(this, documents.class);
            startActivity(i);
        }else if (id == R.id.id_menu_notificacions) {
            Intent i = new Intent(this, notifi_grups.class);
            startActivity(i);
        }


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer is closed for every item, and returning true marks the selection as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
