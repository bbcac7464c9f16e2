/*
 * Main menu screen shown after start-up, built around a WebView whose HTML links call back into
 * the activity through a JavaScript bridge to open the other screens. onCreate loads the server
 * address, credentials, centre code and user type from the local SQLite table dades, then
 * generates one of three HTML menus from the user type. Signing an entry, from the floating button
 * or the bridge, sends an HTTP request on a background task. The server's reply is shown on screen
 * and saved in shared preferences, so the next launch can show it again.
 */
package com.zaltenor.tdins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Acts as the navigation drawer listener, and its WebView exposes it to page scripts under the
 * name android.
 */
public class menu extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shows the generated HTML menu. Its transparent background lets the random background image
     * of layout show through.
     */
    private WebView wvHtml;

    private RelativeLayout layout;
    private FloatingActionButton fab_fghs;

    /**
     * Declared but never assigned in the shown code; onCreate opens the database through a
     * temporary helper instead.
     */
    private DBSQLiteHelper usdbh;
    /**
     * Schema version passed to DBSQLiteHelper together with nombre_db when the writable database
     * is opened.
     */
    private int version_db=4;
    private String nombre_db="tdins.db";
    private SQLiteDatabase db=null;
    /**
     * Filled by bdconsulta from row id 1 of dades. They stay null until it runs or if that row is
     * missing, and the signing URL and crearmenu read them afterwards.
     */
    private String ins, usuari, password, ip;

    /**
     * User type read by bdconsulta. 0 gives the teacher menu and keeps the floating button. 1 and
     * any other value select the two other layouts and hide the button.
     */
    private int tipou;

    /**
     * One Bundle kept for the activity's lifetime and reused each time the guardia option is
     * chosen, so keys put earlier stay in it.
     */
    private Bundle b_afegir=new Bundle();

    private TextView info;

    private TextView tagenda, talumnes, tservidor, tsgh, tdocuments, tparlem, ttutorial, ttutoria;

    /**
     * Preferences file regentrada, holding under rentrada the last text the signing request
     * returned.
     */
    private SharedPreferences tddades;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the steps below matters. Views must be found before canvifons and
        // bdconsulta use layout and fab_fghs. The database must be open before bdconsulta runs.
        // bdconsulta must set tipou and ins before crearmenu builds the HTML.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Connects the drawer to the toolbar's menu icon; syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Floating button that sends the entry signature. bdconsulta hides it for any user whose
        // tipou is not 0.
        fab_fghs=(FloatingActionButton) findViewById(R.id.fab_menu_fsignatura);

        fab_fghs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Built when the button is pressed, so it uses whatever bdconsulta loaded. Only
                // the user name and password are URL-encoded; ip and ins are inserted as they are,
                // with ip expected to hold the scheme and host.
                String url=ip + "/centre" + ins + "/android/guardiesdades.php?opcio=signarentrada&sins=" + ins + "&nombre=" + URLEncoder.encode(usuari) + "&clave=" + URLEncoder.encode(password);
                // comprobarConectividad already shows the same no-connection toast when it returns
                // false, so this branch shows a second one.
                if(comprobarConectividad(getApplicationContext())){
                    new registredades(menu.this).execute(url);
                }else{
                    Toast.makeText(menu.this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
                }
            }
        });

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        layout=(RelativeLayout) findViewById(R.id.layout_menu);
        info=(TextView) findViewById(R.id.dataentrada);
        wvHtml = (WebView)findViewById(R.id.webview_menu);
        wvHtml.setVerticalScrollBarEnabled(true);
        wvHtml.getSettings().setJavaScriptEnabled(true);
        // Makes this activity reachable from page scripts as window.android. On API 17 and later
        // only methods marked @JavascriptInterface, here seleccio, can be called.
        wvHtml.addJavascriptInterface(this, "android");
        wvHtml.setBackgroundColor(Color.TRANSPARENT);
        wvHtml.setWebViewClient(new WebViewClient());
        wvHtml.setWebChromeClient(new WebChromeClient());

        // Replaces the plain WebViewClient set just above. HTTP error responses reach this empty
        // override and are ignored, and links still load inside the WebView.
        wvHtml.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }
        });

        // Stores the string menu in the static field entrada.act_activa.
        entrada.act_activa="menu";

        canvifons();

        verifyStoragePermissions(this);

        // Opens or creates tdins.db at version 4 before any query.
        db=new DBSQLiteHelper(this, nombre_db, null, version_db).getWritableDatabase();

        tddades=getSharedPreferences("regentrada", Context.MODE_PRIVATE);

        if(db!=null){
            // bdconsulta returns how many of ip, user, password and centre are non-empty, from 0
            // to 4. With only ip and user set it returns 2, so the server-data screen opens on
            // top. This screen keeps building its menu with the partial values anyway.
            if(bdconsulta() < 3){
                startActivity(new Intent(this, dadesservidor.class));
            }

            // Restores the reply of the last successful signature, or a single space when none was
            // ever saved.
            info.setText(tddades.getString("rentrada", " "));
        }

        crearmenu();

    }

    /**
     * Called from the menu HTML's onclick handlers with a fixed key. Each key opens one screen,
     * and a key not listed does nothing. WebView calls bridge methods on its own background
     * thread, not the UI thread.
     */
    @JavascriptInterface
    public void seleccio(String opcio){


        switch(opcio){
            case "resum":
                startActivity(new Intent(this, resumdiari.class));
                break;
            case "notificacions":
                startActivity(new Intent(this, sala.class));
                break;
            //agendes
            case "agendes":
                startActivity(new Intent(this, agendae.class));
                break;
            //sessions
            case "sessions":
                startActivity(new Intent(this, sessions.class));
                break;
            //alumnes
            case "alumnes":
                startActivity(new Intent(this, assistencia.class));
                break;
            case "tutoria":
                startActivity(new Intent(this, tutoria.class));
                break;
            //drive
            case "drive":
                startActivity(new Intent(this, documents.class));
                break;
            //fer signatura
            case "signar":
                // Same request as the floating button. The break inside the if skips the toast
                // once the task is started.
                String url=ip + "/centre" + ins + "/android/guardiesdades.php?opcio=signarentrada&sins=" + ins + "&nombre=" + URLEncoder.encode(usuari) + "&clave=" + URLEncoder.encode(password);
                if(comprobarConectividad(getApplicationContext())){
                    new registredades(menu.this).execute(url);
                    break;
                }
                Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
                break;
            case "guardia":
                // fgh receives opcio=horari through the extras copied from the shared bundle.
                b_afegir.putString("opcio", "horari");
                Intent intent_guardia=new Intent(this, fgh.class);
                intent_guardia.putExtras(b_afegir);
                this.startActivity(intent_guardia);
                break;
            case "tutorial":
                startActivity(new Intent(this, tutorial.class));
                break;
            //dadesservidor
            case "servidor":
                startActivity(new Intent(this, dadesservidor.class));
                break;
            //wiki
            case "wiki":
                startActivity(new Intent(this, wiki.class));
                break;
            case "preguntas":
                startActivity(new Intent(this, preguntes.class));
                break;
        }//fiswitch

    }

    /**
     * Builds the whole menu as one HTML string and loads it into wvHtml. Each link runs
     * android.seleccio with a key that seleccio maps to a screen. The tipou branch decides which
     * links appear, and ins equal to 1 adds the wiki and preguntas links to the two layouts that
     * check it.
     */
    public void crearmenu(){

        if(tipou!=0) {//menu direcció+tutorialsGV

            // tipou values other than 0 and 1 take this layout, with Emails and Notificacions both
            // sending the notificacions key.
            if(tipou!=1) {
                // The middle cell of the first row is a one-pixel red column spanning six rows,
                // giving a vertical line between the two link columns.
                String result = "<table style='width:100%; height:100%; table-layout:fixed; word-wrap: break-word;' cellspacing='5' border='0' > ";

                result = result + "<tr>";
                result = result + "<td width='50%'>&nbsp;</td>";
                result = result + "<td style='background-color: #fd0115; width: 1px;' rowspan='6' ></td>";
                result = result + "<td width='50%'>&nbsp;</td>";

                result = result + "</tr><tr>";
                result = result + "<td>&nbsp;</td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('notificacions');\">Emails</a></td>";

                result = result + "</tr><tr>";
                result = result + "<td>&nbsp;</td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('notificacions');\">Notificacions</a></td>";

                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'></td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('agendes');\">Agendes</a></td>";

                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('sessions');\">Contingut matèries</a></td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('alumnes');\">Alumne: notes, incidències, preavaluacions, ...</a></td>";

                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('drive');\">Documents de centre</a></td>";
                result = result + "<td>&nbsp;</td>";

                result = result + "</tr><tr>";
                // A full-width row using the packaged p4.svg asset as a stretched background
                // image; its two breaks give the row its height.
                result = result + "<td style='background-image:url(file:///android_asset/p4.svg); background-repeat: no-repeat; background-size: 100%;' colspan='3'><br><br></td>";

                result = result + "<tr>";
                result = result + "<td>&nbsp;</td>";
                result = result + "<td style='background-color: #fd0115; width: 1px;' rowspan='4'></td>";
                result = result + "<td>&nbsp;</td>";

                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('tutorial');\">Tutorial</a></td>";
                result = result + "<td>&nbsp;</td>";

                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('servidor');\">Dades d`usuari i alumne: horari,...</a></td>";
                result = result + "<td>&nbsp;</td>";

                result = result + "</tr><tr>";
                result = result + "<td>&nbsp;</td>";
                result = result + "<td>&nbsp;</td>";

                result = result + "</tr>";
                result = result + "</table>";

                // Wraps the table in a full page whose head refers to the stylesheet and script
                // packaged in the app's assets.
                String codifica = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><link href='file:///android_asset/android.css'><script src='file:///android_asset/android.js'></script></head><body>" + result + "</body></html>";

                wvHtml.loadDataWithBaseURL("", codifica, "text/html", "UTF-8", "");
            } else {
                // Layout used when tipou is exactly 1.
                String result = "<table style='width:100%; height:100%; table-layout:fixed; word-wrap: break-word;' cellspacing='5' border='0' > ";

                result = result + "<tr>";
                result = result + "<td width='50%'>&nbsp;</td>";
                result = result + "<td style='background-color: #fd0115; width: 1px;' rowspan='6' ></td>";
                result = result + "<td width='50%'>&nbsp;</td>";

                result = result + "</tr><tr>";
                result = result + "<td>&nbsp;</td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('notificacions');\">Notificacions</a></td>";

                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('sessions');\">Sessions a l`aula</a></td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('agendes');\">Agendes</a></td>";

                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('drive');\">Drive</a></td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('alumnes');\">I am .....</a></td>";

                // This row's left cell holds the wiki and Prepara`t links only for centre 1; other
                // centres get an empty cell so the row keeps two columns.
                result = result + "</tr><tr>";
                //wiki
                if(ins.equals("1")){
                    result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('wiki');\">WIKI</a><br><br><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('preguntas');\">Prepara`t</a></td>";
                }else{
                    result = result + "<td>&nbsp;</td>";
                }
                result = result + "<td>&nbsp;</td>";


                result = result + "</tr><tr>";
                result = result + "<td style='text-align: right;'>&nbsp;</td>";
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('servidor');\">Dades d`usuari</a></td>";

                result = result + "</tr><tr>";
                result = result + "<td style='background-image:url(file:///android_asset/p4.svg); background-repeat: no-repeat; background-size: 100%;' colspan='3'><br><br></td>";

                result = result + "<tr>";
                result = result + "<td colspan='3'>&nbsp;</td>";

                result = result + "</tr><tr>";
                result = result + "<td colspan='3'>Informació rellevant: la direcció informa</td>";

                result = result + "</tr><tr>";
                result = result + "<td colspan='3'>&nbsp;</td>";

                result = result + "</tr>";
                result = result + "</table>";

                String codifica = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><link href='file:///android_asset/android.css'><script src='file:///android_asset/android.js'></script></head><body>" + result + "</body></html>";

                wvHtml.loadDataWithBaseURL("", codifica, "text/html", "UTF-8", "");

            }//fi tipus menu

        } else {//menu professorat

            // Teacher layout used when tipou is 0, the only case in which the floating signing
            // button stays visible.
            String result = "<table style='width:100%; height:100%; table-layout:fixed; word-wrap: break-word;' cellspacing='5' border='0' > ";

            result = result + "<tr>";
            result = result + "<td width='50%'>&nbsp;</td>";
            result = result + "<td style='background-color: #fd0115; width: 1px;' rowspan='6' ></td>";
            result = result + "<td width='50%'>&nbsp;</td>";

            // Same centre-1 check as the tipou 1 layout, placing the wiki links in the first
            // linked row.
            result = result + "</tr><tr>";
            /* 2 */
            //wiki
            if(ins.equals("1")){
                result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('wiki');\">WIKI</a><br><br><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('preguntas');\">Prepara`t</a></td>";
            }else{
                result = result + "<td>&nbsp;</td>";
            }
            result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('notificacions');\">Notificacions</a></td>";
            /* 3 */
            result = result + "</tr><tr>";
            result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('sessions');\">Sessions a l`aula</a></td>";
            result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('agendes');\">Agendes</a></td>";
            /* 4 */
            result = result + "</tr><tr>";
            result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('drive');\">Drive</a></td>";
            result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('alumnes');\">Alumnes: notes,...</a></td>";
            /* 5 */
            result = result + "</tr><tr>";
            result = result + "<td>&nbsp;</td>";
            result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('tutoria');\">Tutories</a></td>";
            /* 6 */
            result = result + "</tr><tr>";
            result = result + "<td style='text-align: right;'><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('resum');\">Resum diari</a></td>";
            result = result + "<td>&nbsp;</td>";

            result = result + "</tr><tr>";
            // Text only, drawn over p3.svg with no onclick; signing from this screen goes through
            // the floating button.
            result = result + "<td style='background-image:url(file:///android_asset/p3.svg); background-repeat: no-repeat; background-size: 100%; text-align: right;' colspan='3'><br /><br />\nFirmar <br /><br /></td>";

            result = result + "</tr><tr>";
            // The only link to the guardia option, which opens fgh with opcio=horari.
            result = result + "<td style='background-image:url(file:///android_asset/p4.svg); background-repeat: no-repeat; background-size: 100%;' colspan='3'>\n<a href='#' style='text-decoration:none;' onclick=\"android.seleccio('guardia');\"><span style='padding-left:10%'>Gu&agrave;rdies, horaris, ...</span></a><br><br><br></td>";

            result = result + "<tr>";
            result = result + "<td>&nbsp;</td>";
            result = result + "<td></td>";
            result = result + "<td><a href='#' style='text-decoration:none;' onclick=\"android.seleccio('servidor');\">Dades d`usuari</a></td>";

            result = result + "</tr><tr>";
            result = result + "<td colspan='3'>Informació rellevant: la direcció informa</td>";

            result = result + "</tr><tr>";
            result = result + "<td colspan='3'>&nbsp;</td>";

            result = result + "</tr>";
            result = result + "</table>";

            String codifica = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'><link href='file:///android_asset/android.css'><script src='file:///android_asset/android.js'></script></head><body>" + result + "</body></html>";

            wvHtml.loadDataWithBaseURL("", codifica, "text/html", "UTF-8", "");

        }

    }


    /**
     * Returns true only when there is an active network that reports connected. Otherwise it shows
     * the no-connection toast itself and returns false, so callers do not need their own message.
     */
    public boolean comprobarConectividad(Context context) {

        boolean connected = false;

        ConnectivityManager connec = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connec.getActiveNetworkInfo();
        if( activeNetworkInfo != null && activeNetworkInfo.isConnected()  ){
            connected = true;
        }else{
            Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
        }


        return connected;
    }

    //acceso a almacenamiento
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, with request code 1.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks only the read permission. If read is already granted nothing is requested, even
     * though write is listed in PERMISSIONS_STORAGE.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }


    /**
     * Reads row id 1 of dades into the connection fields and tipou. It returns a count of the text
     * fields that are non-null and non-empty, from 0 to 4. tipou is not counted.
     */
    public int bdconsulta(){
        int correcte=0;
        Cursor c = db.rawQuery("select ip,usuari,password,ins,tipou from dades where id='1'", null);
        // With no matching row the fields keep their previous values, tipou stays 0 and the count
        // is 0.
        if (c.moveToFirst()) {
            ip=c.getString(0);
            if (ip!=null && !ip.isEmpty())
                correcte++;
            usuari=c.getString(1);
            if (usuari!=null && !usuari.isEmpty())
                correcte++;
            password=c.getString(2);
            if (password!=null && !password.isEmpty())
                correcte++;
            ins=c.getString(3);
            if (ins!=null && !ins.isEmpty())
                correcte++;
            // getInt returns 0 for a NULL column, which is the teacher case and keeps the button
            // visible.
            tipou=c.getInt(4);
            if (tipou!=0)
                fab_fghs.hide();
        }//fiif
        c.close();
        return correcte;
    }

    //canviar el fons de pantalla
    public void canvifons(){
        // Fourteen background drawables, fondog0 to fondog13.
        int[] afondogs = {R.drawable.fondog0,R.drawable.fondog1,R.drawable.fondog2,R.drawable.fondog3,R.drawable.fondog4,
                R.drawable.fondog5,R.drawable.fondog6,R.drawable.fondog7,R.drawable.fondog8,R.drawable.fondog9,R.drawable.fondog10,
                R.drawable.fondog11,R.drawable.fondog12,R.drawable.fondog13};
        // nextInt(14) returns 0 to 13, so every index is valid and each image is equally likely on
        // each creation of the activity.
        int numero = new Random().nextInt(afondogs.length);
        layout.setBackgroundResource(afondogs[numero]);
    }

    /**
     * Shows the script message in a dialog that cannot be dismissed without pressing OK. OK
     * confirms the JsResult, and returning true marks the alert as handled.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(this)
                .setTitle("Mensaje")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();

        return true;
    }

    /**
     * Shows the error description in a dialog with a plain accept button that only closes it.
     */
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(description)
                .setPositiveButton("Aceptar", null)
                .setTitle("onReceivedError");
        alertDialog.show();
    }

    //fer evitar el boto enrera del movil
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Consumes the back key press here, so it never reaches the superclass key handling; other
        // keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise goes to the default back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item starts a new instance of this same menu screen on top of the
            // current one, then the superclass result is returned.
            startActivity(new Intent(this, menu.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Drawer items open the same screens as some HTML links, except notifications, which opens
        // notifi_grups here but sala from the web menu.
        switch (id) {
            case R.id.id_menu_agenda:
                startActivity(new Intent(this, agendae.class));
                break;
            case R.id.id_menu_documents:
                startActivity(new Intent(this, documents.class));
                break;
            case R.id.id_menu_expedient:
                startActivity(new Intent(this, assistencia.class));
                break;
            case R.id.id_menu_notificacions:
                startActivity(new Intent(this, notifi_grups.class));
                break;
            case R.id.id_menu_servidor:
                startActivity(new Intent(this, dadesservidor.class));
                break;
            default:
        }

        // The drawer is closed for every item, including unknown ids, and true keeps the item
        // shown as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Non-static inner task, so onPostExecute reaches the activity's info view and tddades
     * preferences directly. execute expects exactly one argument, the full request URL.
     */
    class registredades extends AsyncTask<String, Void, String> {

        Activity activity;

        public registredades (Activity act) {
            activity = act;
        }

        @Override
        protected void onPreExecute() {


        }
        @Override
        protected String doInBackground(String... params) {
            // Stays empty unless the server answers 200. A non-200 status, a bad URL or an I/O
            // error therefore all return an empty string.
            StringBuilder result = new StringBuilder();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(params[0]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);

                int respuesta = conn.getResponseCode();
                // Lines are appended with no separator, so a two-line body such as OK and a time
                // comes back as one joined string.
                if (respuesta == HttpURLConnection.HTTP_OK) {

                    InputStream in = new BufferedInputStream(conn.getInputStream());

                    BufferedReader bufer = new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = bufer.readLine()) != null) {
                        result.append(line);
                    }
                    bufer.close();

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the connection whether reading succeeded or threw.
                if (conn != null)
                    conn.disconnect();
            }

            return result.toString();
        }
        @Override
        protected void onPostExecute(String result) {
            // An empty string stands for any failure, including a 200 response with an empty body,
            // and nothing is saved.
            if (result.isEmpty()) {
                Toast.makeText(activity, "Problemes amb la connexió", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
            // Shows the server's text under the menu and saves it under rentrada with commit,
            // which writes synchronously. onCreate reads that key on the next launch to show the
            // same text.
            info.setText(result);
            SharedPreferences.Editor tdind =tddades.edit();
            tdind.putString("rentrada", result);
            tdind.commit();

        }
    }

}
