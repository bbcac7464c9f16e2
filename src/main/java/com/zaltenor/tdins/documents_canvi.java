/*
 * Keeps a local list of shared Google Drive folder links in the drivecompartit table and shows it
 * as generated HTML inside a WebView, alongside a drawer menu and two floating buttons. onCreate
 * opens the database, loads the server address and credentials from the dades table through
 * bdconsulta, and then drive_consulta builds the page. Links in that page call the
 * JavascriptInterface methods; those that write to the table then call recargar, which restarts
 * the activity so the page is rebuilt from the stored rows. The second button downloads a JSON
 * list in consultadrivecompartit and replaces the rows whose editable is '0'. The ip, usuari,
 * password and ins fields must be loaded before the download URL is built, and idactiu links
 * drive_consulta, driveactiu and drivemodificar.
 */
package com.zaltenor.tdins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class documents_canvi extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    //Variables web view i de messatges
    private WebView wv_documents_canvi;
    /**
     * Shared by the WebChromeClient progress callback and by the download task, so either one can
     * show or hide it.
     */
    private ProgressBar circularProgressBar;

    // General utilitzades en amplis espais de codi
    private String txtHtml;
    /**
     * Holds the id of the row whose actiu is 1. drive_consulta and driveactiu set it, and
     * drivemodificar uses it as its update target; it stays 0 when no row is flagged.
     */
    private int idactiu;
    /**
     * Used twice in the download URL: once inside the path segment and once as the ins query
     * parameter.
     */
    private String ins;

    //Variables referents a la connexió ip = direcció ip, usuari=usuari en curs, ins=codi de l'institut
    private String ip, usuari, password;

    //Layout principal sobre el que podem canviar el fons de pantalla
    private RelativeLayout layout;


    //Variables referents a la base de dades
    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;
    private int version_db = 4;
    private String nombre_db = "tdins.db";


    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents_canvi);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        FloatingActionButton fab = findViewById(R.id.fab_menu_documents_canvi);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(documents_canvi.this, menu.class);
                startActivity(i);
            }
        });

        FloatingActionButton fab2 = findViewById(R.id.button_documents_canvi);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With ins "7" the path becomes "/centre7/android/drivecompartit.php" under ip.
                // Usuari and password go through the single-argument URLEncoder.encode, which uses
                // the platform default charset.
                String php = ip + "/centre" + ins + "/android/drivecompartit.php?ins=" + ins + "&nombre=" + URLEncoder.encode(usuari) + "&clave=" + URLEncoder.encode(password);
                if (comprobarConectividad(getApplicationContext())) {
                    // Blanks the WebView while the download runs; on success the activity restarts
                    // and the list is redrawn.
                    wv_documents_canvi.loadData("<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>", "text/html", "utf-8");
                    new consultadrivecompartit(documents_canvi.this).execute(php);
                } else {
                    // comprobarConectividad has already shown its toast at this point, so this
                    // only swaps in the offline asset page.
                    wv_documents_canvi.loadUrl("file:///android_asset/connexio.html");
                }

            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        wv_documents_canvi = findViewById(R.id.webView_documents_canvi);
        wv_documents_canvi.setVerticalScrollBarEnabled(true);
        wv_documents_canvi.getSettings().setJavaScriptEnabled(true);
        // The name "android" must match the android.driveafegir, android.drivemodificar,
        // android.driveeliminar and android.driveactiu calls written into the HTML by
        // drive_consulta.
        wv_documents_canvi.addJavascriptInterface(this, "android");
        wv_documents_canvi.setBackgroundColor(Color.TRANSPARENT);
        wv_documents_canvi.getSettings().setBuiltInZoomControls(true); // enable zoom
        wv_documents_canvi.getSettings().setDisplayZoomControls(false);

        // A WebView keeps one client of each kind, so these two plain clients are replaced by the
        // ones set further down.
        wv_documents_canvi.setWebViewClient(new WebViewClient());
        wv_documents_canvi.setWebChromeClient(new WebChromeClient());

        circularProgressBar = findViewById(R.id.progressBar_documents_canvi);

        //Listener que controla l'emploi de la barre de progrés--------------
        wv_documents_canvi.setWebChromeClient(new WebChromeClient() {
            // Resetting to 0 and then incrementing by newProgress makes the bar show exactly
            // newProgress. For example, 40 gives 40, and at 100 the bar is hidden.
            public void onProgressChanged(WebView view, int newProgress) {
                circularProgressBar.setProgress(0);
                circularProgressBar.setVisibility(View.VISIBLE);
                circularProgressBar.incrementProgressBy(newProgress);
                if (newProgress == 100) {
                    circularProgressBar.setVisibility(View.GONE);
                }
            }
        });


        // Leaves onReceivedHttpError empty, so HTTP error responses for page resources produce no
        // message.
        wv_documents_canvi.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse resp) {
            }
        });


        //Canvi del fons de pantalla del layout principal, posant un fons diferent d'entre 14 disponibles
        layout = (RelativeLayout) findViewById(R.id.layout_documents_canvi);
        // Must run after layout is assigned, because canvifons sets the background on it.
        canvifons();

        //Conexió amb la base de dades
        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        // The database has to be open here because bdconsulta and drive_consulta both query it
        // right after.
        db = usdbh.getWritableDatabase();

        //Creem unes variables auxiliars amb les dades de la base de dades disponibles per
        //previ al a seu us al codi
        bdconsulta();
        // Order matters: bdconsulta fills ip, usuari, password and ins for the download button,
        // and drive_consulta renders the page and sets idactiu. The count returned by bdconsulta
        // is not used here.
        drive_consulta();

    }

    /**
     * Returns true only when there is an active network that reports itself connected. Otherwise
     * it shows a long toast and returns false.
     */
    public boolean comprobarConectividad(Context context) {
        boolean connected = false;
        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Comprueba si la red activa tiene conexión
        if (connec.getActiveNetworkInfo() != null
                && connec.getActiveNetworkInfo().isConnected()) {
            connected = true;
        } else {

            // not connected to the internet

            Toast.makeText(this, "Ooops ! No hi ha connexió a Internet",
                    Toast.LENGTH_LONG).show();

        }
        return connected;
    }

    //processament missatges jscript de la webview------------------------------
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Builds a dialog that cannot be cancelled and calls result.confirm() only from its OK
        // button. Returning true marks the alert as handled.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("Mensaje");
        b.setMessage(message);
        b.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
        b.setCancelable(false);
        b.create().show();
        return true;
    }

    //Missatges d'error-----
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Shows the WebView error description in a dialog titled onReceivedError, with a single
        // button that does nothing beyond closing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(description).setPositiveButton("Aceptar", null).setTitle("onReceivedError");
        builder.show();
    }

    public void canvifons() {
        int[] drawables = {R.drawable.fondog0, R.drawable.fondog1, R.drawable.fondog2, R.drawable.fondog3, R.drawable.fondog4, R.drawable.fondog5, R.drawable.fondog6, R.drawable.fondog7, R.drawable.fondog8, R.drawable.fondog9, R.drawable.fondog10, R.drawable.fondog11, R.drawable.fondog12, R.drawable.fondog13};
        Random rand = new Random();
        // nextInt(14) returns 0 to 13, so each of the 14 backgrounds is equally likely on every
        // start.
        int valor = rand.nextInt(drawables.length);
        layout.setBackgroundResource(drawables[valor]);
    }

    /**
     * Counts how many of the four columns in the dades row with id '1' differ from "". For
     * example, ip set and the rest empty gives 1. A null column still counts, and with no row the
     * fields stay null and the result is 0.
     */
    public int bdconsulta() {
        int plens = 0;

        Cursor c = db.rawQuery("select ip,usuari,password,ins from dades where id='1'", null);
        if (c.moveToFirst()) {
            //Recuperamos los datos de la consulta
            ip = c.getString(0);
            if (!"".equals(ip)) {
                plens++;
            }
            usuari = c.getString(1);
            if (!"".equals(usuari)) {
                plens++;
            }
            password = c.getString(2);
            if (!"".equals(password)) {
                plens++;
            }
            ins = c.getString(3);
            if (!"".equals(ins)) {
                plens++;
            }

        }
        c.close();
        return plens;
    }

    public void drive_consulta() {

        // Only the first row flagged actiu='1' fills the top form. j becomes 1 when such a row
        // exists, and that decides which links are offered.
        Cursor o = db.rawQuery("select nom,http,id from drivecompartit where actiu='1'", null);
        Integer j = 0;
        String nombre = "";
        String nhttp = "";
        if (o.moveToFirst()) {
            //Recuperamos los datos de la consulta
            j++;
            nombre = o.getString(0);
            nhttp = o.getString(1);
            idactiu = o.getInt(2);
        }
        o.close();
        // txtHtml is rebuilt from scratch on every call, so it never keeps content from an earlier
        // render.
        txtHtml = "<html><head><link href=\"file:///android_asset/android.css\"><script src=\"file:///android_asset/drive.js\"></script></head><body>";

        txtHtml += "<table width='100%' border='0'>";
        txtHtml += "<tr><td width='50%' style=\"background-image: url('file:///android_asset/p3.svg'); background-size:100%; background-repeat:no-repeat;\"><span style='font-size: 1em'><strong>GOOGLE DRIVE </strong></span><br></td><td> <span style='font-size: 0.7em'>carpetes compartides mitjançant un enllaç<br>només lectura</span></td></tr>";
        txtHtml += "</table>";

        txtHtml += "<table width='100%' border='0'>";
        txtHtml += "<tr><td colspan='2'><span style='font-size: 1em; color:rgb(0,0,255);'>Carpeta seleccionada</span><br><span style='font-size: 0.7em'>Podem: tornar enrera i veure el contingut, modificar les dades o podem afegir/compartir una nova carpeta</span><br></td></tr>";
        txtHtml += "<tr><td width='5%'>&nbsp;</td>";
        //Parte izquierda de la tabla (controles del registro)
        txtHtml += "<td><input type='text' placeholder='nom de l`enllaç' id='driveactiunom' style='width:100%; font-size: 0.8em' value='" + htmlText(nombre) + "'><br>";
        txtHtml += "<input type='text' placeholder='direcció URL de l`enllaç' id='driveactiuhttp' style='width:100%; font-size: 0.8em' value='" + htmlText(nhttp) + "'><br>";
        txtHtml += "</td></tr>";
        // The modificar link appears only when a flagged row was found, because drivemodificar
        // updates the row idactiu points to.
        if (j > 0) {
            txtHtml += "<tr><td colspan='2' align='right'><a href='#' onClick=\"nnom=driveactiunom.value; nhttp=driveactiuhttp.value; android.driveafegir(nnom,nhttp);\"><span style='font-size: 0.8em; color:rgb(255,0,0)'>afegir</span></a>";
            txtHtml += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
            txtHtml += "<a href='#' onClick=\"nnom=driveactiunom.value; nhttp=driveactiuhttp.value; android.drivemodificar(nnom,nhttp);\"><span style='font-size: 0.8em; color:rgb(255,0,0)'>modificar</span></a><br></td></tr>";
        } else {
            txtHtml += "<tr><td colspan='2' align='right'><a href='#' onClick=\"nnom=driveactiunom.value; nhttp=driveactiuhttp.value; android.driveafegir(nnom,nhttp); \"><span style='font-size: 0.8em; color:rgb(255,0,0)'>afegir</span></a><br></td></tr>";
        }
        txtHtml += "</table><br>";

        //Tabla del llistat de registros disponibles

        txtHtml += "<table id ='drivetabla' width='100%' border='0'>";
        txtHtml += "<tr><td colspan='2'><span style='font-size: 1em; color:rgb(0,0,255);'>Llistat de carpetes compartides</span><br><span style='font-size: 0.7em'>Recarrega, elimina o selecciona una carpeta</span><br><br></td></tr>";
        // Lists every row sorted by nom, including the flagged one, each with a delete icon and a
        // selectable name.
        Cursor c = db.rawQuery("select nom,http,id from drivecompartit order by nom", null);
        if (c.moveToFirst()) {

            //Recorremos el cursor hasta que no haya más registros
            do {
                //Recuperamos los datos de la consulta
                nombre = c.getString(0);
                nhttp = c.getString(1);

                Integer idr = c.getInt(2);
                txtHtml += "<tr><td width='10%'><a href='#' onClick=\"android.driveeliminar('" + idr + "');\"><img src='file:///android_asset/basura16.png' border='0'></a></td>";
                txtHtml += "<td><span style='font-size: 0.8em;'><a href='#' onClick=\"" + htmlText("jsdriveactiu('" + jsText(nombre) + "','" + jsText(nhttp) + "'); android.driveactiu(" + idr + ");") + "\">" + htmlText(nombre) + "</a></span><br></td></tr>";

            } while (c.moveToNext());

        }
        c.close();
        txtHtml += "</table></body></html>";
        wv_documents_canvi.loadDataWithBaseURL("file:///android_asset/drive.html", txtHtml, "text/html", "UTF-8", null);

    }

    private static String htmlText(String s) {
        // String.valueOf turns a null column into the text "null" before encoding.
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    private static String jsText(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (int k = 0; k < v.length(); k++) {
            char ch = v.charAt(k);
            if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&'
                    || ch < 0x20 || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public void driveeliminar(String id) {
        ContentValues nuevoRegistro = new ContentValues();
        Integer nactiu = 0;
        Integer r = 0;
        Cursor o = db.rawQuery("select actiu from drivecompartit where id=?", new String[]{id});
        if (o.moveToFirst()) {
            nactiu = o.getInt(0);
        }
        o.close();
        if (nactiu == 1) {
            // The row being deleted has actiu 1, so it can never be the one picked here. If no
            // other row exists, r stays 0 and nothing is flagged.
            o = db.rawQuery("select id,nom,http from drivecompartit where actiu='0'", null);
            if (o.moveToFirst()) {
                r = o.getInt(0);
            }
            o.close();
            if (r != 0) {
                nuevoRegistro.put("actiu", 1);
                db.update("drivecompartit", nuevoRegistro, "id='" + r + "'", null);
            }
        }
        db.delete("drivecompartit", "id=?", new String[]{id});
        recargar();
    }

    @JavascriptInterface
    public void drivemodificar(String nnom, String nhttp) {
        ContentValues nuevoRegistro = new ContentValues();
        nuevoRegistro.put("nom", nnom);
        nuevoRegistro.put("http", nhttp);
        db.update("drivecompartit", nuevoRegistro, "id='" + idactiu + "'", null);

        recargar();
    }


    @JavascriptInterface
    public void driveafegir(String nnom, String nhttp) {
        ContentValues nuevoRegistro = new ContentValues();

        //acciones antiguas
        nuevoRegistro.put("actiu", 0);
        // First clears actiu on every row with a positive id, so the insert below leaves the new
        // row as the only flagged one.
        db.update("drivecompartit", nuevoRegistro, "id > 0", null);

        nuevoRegistro.put("nom", nnom);
        nuevoRegistro.put("http", nhttp);
        // The same ContentValues is reused, so this put replaces the earlier actiu 0. The new row
        // is stored with editable 1, which keeps it out of the editable='0' delete done by the
        // download task.
        nuevoRegistro.put("actiu", 1);
        nuevoRegistro.put("editable", 1);
        db.insert("drivecompartit", null, nuevoRegistro);

        recargar();
    }

    @JavascriptInterface
    public void driveactiu(String id) {
        ContentValues nuevoRegistro = new ContentValues();
        nuevoRegistro.put("actiu", 0);
        db.update("drivecompartit", nuevoRegistro, "id > 0", null);
        nuevoRegistro.put("actiu", 1);
        db.update("drivecompartit", nuevoRegistro, "id=?", new String[]{id});
        idactiu = Integer.parseInt(id);

    }


    /**
     * Starting a fresh instance and then finishing this one reruns onCreate, which rebuilds the
     * HTML from the table.
     */
    public void recargar() {
        Intent recarrega = new Intent(this, documents_canvi.class);
        startActivity(recarrega);
        finish();
    }// recargar


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();

            Intent i = new Intent(this, documents.class);
            startActivity(i);
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.documents_canvi, menu);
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
            // The action_settings item opens the menu activity, and the event is still passed on
            // to super.
            Intent mimenu = new Intent(this, menu.class);
            startActivity(mimenu);

        }
        return super.onOptionsItemSelected(item);
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.id_menu_agenda:
                Intent agenda = new Intent(this, agendae.class);
                startActivity(agenda);
                break;
            case R.id.id_menu_expedient:
                Intent expedient = new Intent(this, assistencia.class);
                startActivity(expedient);
                break;
            case R.id.id_menu_servidor:
                Intent servidor = new Intent(this, dadesservidor.class);
                startActivity(servidor);
                break;
            case R.id.id_menu_notificacions:
                Intent notifi = new Intent(this, notifi_grups.class);
                startActivity(notifi);
                break;

            case R.id.id_menu_documents:
                Intent docs = new Intent(this, documents.class);
                startActivity(docs);
                break;

        }

        // The drawer closes after any item, including ids the switch does not match.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //classe que fa els connects amb el webservice en un fil separat---

    class consultadrivecompartit extends AsyncTask<String, Integer, String> {
        /**
         * Used in onPostExecute to start the reloaded activity; the final finish() belongs to the
         * enclosing instance.
         */
        Activity activity;
        /**
         * publishProgress is called once with 10 * n++ while n is still 0, so the bar shows 0 and
         * n becomes 1.
         */
        Integer n = 0;
        /**
         * Result codes: "1" means the server rows were replaced, "0" an empty array, "3" a non-200
         * status, an IOException or a JSONException. A MalformedURLException leaves "0", which
         * shows the no-data toast.
         */
        String nreg = "0";

        public consultadrivecompartit(Activity activity) {
            this.activity = activity;

        }

        @Override
        protected void onPreExecute() {


            circularProgressBar.setProgress(0);
            circularProgressBar.setMax(100);
            circularProgressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected void onProgressUpdate(Integer... valueParams) {

            circularProgressBar.setProgress(valueParams[0]);
        }

        @Override
        //Procediment que s'executa en fil independent
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;

            InputStream is = null;
            BufferedReader br = null;

            StringBuilder sb = new StringBuilder();
            ContentValues nuevoRegistro = new ContentValues();

            try {
                // Runs on a worker thread and writes to db from there, while onPreExecute,
                // onProgressUpdate and onPostExecute run on the UI thread.
                URL url = new URL(params[0]);
                // Create connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);

                publishProgress((10 * n++));
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    is = new BufferedInputStream(urlConnection.getInputStream());
                    br = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    // Lines are joined without separators, and the whole body must be a JSON array
                    // whose objects each have nom and http strings. A missing key throws a
                    // JSONException and gives "3".
                    JSONArray jArray = new JSONArray(sb.toString());
                    if (jArray.length() > 0) {
                        nreg = "1";

                        // Rows are deleted only when the array is non-empty, so an empty reply
                        // keeps the earlier server rows. Rows added by hand carry editable 1 and
                        // survive either way.
                        db.delete("drivecompartit", "editable='0'", null);

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject json_data = jArray.getJSONObject(i);
                            // The reused ContentValues holds only nom and http, so actiu and
                            // editable fall back to the table's column defaults for each inserted
                            // server row.
                            nuevoRegistro.put("nom", json_data.getString("nom"));
                            nuevoRegistro.put("http", json_data.getString("http"));
                            db.insert("drivecompartit", null, nuevoRegistro);
                        }
                    } else {
                        nreg = "0";

                    }
                } else {
                    nreg = "3";

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (IOException e) {
                nreg = "3";
                e.printStackTrace();
            } catch (JSONException e) {
                nreg = "3";
                e.printStackTrace();
            } finally {
                // Disconnects on every path, including after the caught exceptions.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return nreg;
        }

        @Override
        //Catea els valors obtinguts
        protected void onPostExecute(String s) {
            //Nos regeneramos en esta Activity cargando esta vez tb las variables globales ;)
            circularProgressBar.setVisibility(View.INVISIBLE);
            // A "1" result restarts the activity so drive_consulta shows the new rows. Any other
            // code leaves the current page and only shows a toast.
            switch (s) {
                case "1": {
                    Intent recarrega = new Intent(activity, documents_canvi.class);
                    activity.startActivity(recarrega);
                    finish();
                    break;
                }
                case "0":
                    Toast.makeText(activity, "No hi ha dades a la base de dades", Toast.LENGTH_SHORT).show();
                    break;
                case "3":
                    Toast.makeText(activity, "Problemes amb la connexió", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

}
