/*
 * Shows the message-group screen inside a WebView and lets the page's JavaScript drive the app
 * through a bridge named "android". onCreate reads the connection settings from the local SQLite
 * table dades. It then either loads the server's contacts page or builds an HTML list of groups
 * from the local tables salanom, salaregistre and salatext. Bridge calls start other activities,
 * delete local rows, or send fire-and-forget GET requests through the sales AsyncTask. bdconsulta
 * must fill ip, ins and idusuari before crearmenu or any bridge method builds a URL.
 */
package com.zaltenor.tdins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class sala extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled by bdconsulta from row id 1 of dades. Every server URL is ip followed by "/centre" +
     * ins + "/android/..."; for example, ins "5" gives a path ending in
     * "/centre5/android/salagestio.php". idusuari goes out as idautor.
     */
    private String ip, usuari, password, ins, idusuari;
    private int tipou;
    /**
     * Chooses what crearmenu renders. The default is the local group list; the "opcio" extra set
     * by seleccio replaces it.
     */
    private String opciomenu = "llistatsales";

    private WebView wv_sala;
    private RelativeLayout layout;
    private FloatingActionButton fab_sala;
    private ProgressBar circularProgressBar;

    private int version_db = 4;
    private String nombre_db = "tdins.db";
    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sala);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab_sala = (FloatingActionButton) findViewById(R.id.fab_menu_sala);
        fab_sala.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(sala.this, menu.class);
                startActivity(intent);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Extras come from seleccio, which restarts this activity with "opcio" set to "contactes"
        // or "llistatsales".
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            opciomenu=extras.getString("opcio");
        }

        entrada.act_activa="sala";

        circularProgressBar=(ProgressBar)findViewById(R.id.progressBar_sala);
        wv_sala=(WebView)findViewById(R.id.webView_sala);
        wv_sala.setVerticalScrollBarEnabled(true); // barres de desplasamanent vertical
        WebSettings webSettings = wv_sala.getSettings();
        webSettings.setJavaScriptEnabled(true);
        wv_sala.addJavascriptInterface(this, "android");  // exposa aquesta activitat a JavaScript com a "android"
        wv_sala.setBackgroundColor(Color.TRANSPARENT);
        wv_sala.getSettings().setBuiltInZoomControls(true);
        wv_sala.getSettings().setDisplayZoomControls(false);

        wv_sala.setWebChromeClient(new WebChromeClient() {
            // The bar is reset to 0 and then advanced by the reported value, so it shows the
            // current percentage rather than a running sum. It is hidden once loading reaches 100.
            public void onProgressChanged(WebView view, int progress) {
                circularProgressBar.setProgress(0);
                circularProgressBar.setVisibility(View.VISIBLE);
                circularProgressBar.incrementProgressBy(progress);
                if (progress==100) circularProgressBar.setVisibility(View.GONE);
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return sala.this.onJsAlert(view, url, message, result);
            }
        });

        wv_sala.setWebViewClient(new WebViewClient() {
            // HTTP error responses are ignored here; only failures reported through
            // onReceivedError produce a dialog.
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {        }
            // only the school's server reaches the page's bridge: links elsewhere are not followed
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !url.startsWith(ip + "/");
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Forwards load failures to the activity's own onReceivedError, which shows the
                // description in a dialog.
                sala.this.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        layout = (RelativeLayout)findViewById(R.id.layout_sala);

        // Must run after layout is looked up, because canvifons sets layout's background.
        canvifons();

        // ********************************************************************************
        // bases de dades

        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        // The database has to be open before bdconsulta queries it. bdconsulta in turn has to run
        // before crearmenu, or ip, ins and idusuari would be concatenated into URLs as the text
        // "null".
        db = usdbh.getWritableDatabase();

        bdconsulta();

        crearmenu();


    }

    // ********************************************
    // mètodes cridats des de JavaScript
    // opcions del menú

    @JavascriptInterface
    public void seleccio(String destino, String idsala, String tipus) {
        Bundle b = new Bundle();
        switch (destino) {
            case "contactes" :
                b.putString("opcio", "contactes");
                Intent intent2 = new Intent(this, sala.class);
                intent2.putExtras(b);
                startActivity(intent2);
                break;
            case "llistatsales" :
                b.putString("opcio", "llistatsales");
                Intent intent3 = new Intent(this, sala.class);
                intent3.putExtras(b);
                startActivity(intent3);
                break;
            case "sala":
                // vull idsala i tipus
                b.putString("idsala", idsala);
                b.putString("tipus", tipus);
                Intent intent = new Intent(this, sala_notificacions.class);
                intent.putExtras(b);
                startActivity(intent);
                break;

        }

    }

    public void crearmenu () {
        // Formats day/month and hour:minute, the timestamp shown beside each group.
        SimpleDateFormat fdata = new SimpleDateFormat("dd/MM HH:mm");
        String pag = "";
        switch (opciomenu) {
            case "contactes":
                String url = ip+"/centre"+ins+"/android/salacontactes.php?idautor="+idusuari;
                wv_sala.loadData("<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>", "text/html", "utf-8");

                // Contacts view comes from the server, with the current user's id passed as
                // idautor. This load replaces the inline markup loaded just above.
                wv_sala.loadUrl(url);
                break;

            case "llistatsales":
                // Header table whose "contactes" link calls back into seleccio to switch to the
                // contacts view.
                pag += "<table width='100%;' style='background-image:url(file:///android_asset/p3.svg); background-size:100% 200%; " +
                        "background-color:rgb(240,240,240); " +
                        "background-repeat: no-repeat; -moz-border-radius:20px; -webkit-border-radius:20px; border-radius:20px; " +
                        "height:100%; " +
                        "table-layout:fixed; word-wrap: break-word;' " +
                        "cellspacing='3' border='0' > ";
                pag += "<tr>";
                pag += "<td width='5%'>&nbsp;</td>";
                pag += "<td width='70%' style='font-weight:bold; color:rgb(189,46,46); font-size:1.2em;'>Notificacions: " +
                        "<span style='color:rgb(193,130,16);'>grups</span><br><br></td>";
                pag += "<td width='25%'>";

                pag += "<a href='#' style='text-decoration:none;' " +
                        "onclick=\"android.seleccio('contactes','','');\">" +
                        "<span style='color:rgb(255,0,0); font-size:0.8em;'>" +
                        "contactes</span></a>";

                pag += "</td>";
                pag += "</tr>";
                pag += "</table><br>";
                pag += "<table width='100%' cellpadding='2' border='0' style='table-layout:fixed; word-wrap: break-word;'>";
                pag += "<tr><td> \n";
                // One row per group, newest salanom id first. When the table is empty the loop is
                // skipped and only the header and empty wrapper are shown.
                Cursor c1 = db.rawQuery("select DISTINCT idsala,nomsala,tipus from salanom order by id desc", null);
                Integer idcsala,tipocsala;
                String ncsala="";
                String dataultim="";
                String estatultim="";
                String textultim="";

                if (c1.moveToFirst()) {
                    do {
                        // Reset for each group, so a group with no messages does not show the
                        // previous group's date, status or text.
                        dataultim=""; estatultim=""; textultim="";
                        idcsala=c1.getInt(0);
                        ncsala=c1.getString(1);
                        tipocsala=c1.getInt(2);

                        // Picks the single highest idtext for the group, its latest record. idtext
                        // also serves as the key into salatext and as a millisecond timestamp
                        // below.
                        Cursor c2 = db.rawQuery("select DISTINCT idtext,er,servidor,receptor,rllegit from salaregistre where idsala='"+idcsala+"' order by idtext desc limit 1", null);

                        if (c2.moveToFirst()) {
                            // data de l'últim missatge
                            try {
                                // idtext is read as milliseconds since the epoch. If it does not
                                // parse, the exception is swallowed and dataultim stays empty.
                                Date date = new Date(Long.parseLong(c2.getString(0)));
                                dataultim = fdata.format(date);
                            } catch (Exception e) {
                            }

                            // estat de l'últim missatge
                            estatultim="";

                            // When er is 0, three letters are built: s, r and l, from servidor,
                            // receptor and rllegit. Each is green if its column is 1, otherwise
                            // red. For example, servidor 1, receptor 0, rllegit 0 gives a green s
                            // followed by a red r and a red l. Any other er shows only l.
                            if (c2.getInt(1)==0) {
                                if (c2.getInt(2)==1) estatultim+="<span style='color:#00c500;'>s</span>";
                                else estatultim+="<span style='color:red;'>s</span>";

                                if (c2.getInt(3)==1) estatultim+="<span style='color:#00c500;'>r</span>";
                                else estatultim+="<span style='color:red;'>r</span>";

                                if (c2.getInt(4)==1) estatultim+="<span style='color:#00c500;'>l</span>";
                                else estatultim+="<span style='color:red;'>l</span>";

                            } else {
                                if (c2.getInt(4)==1) estatultim+="<span style='color:#00c500;'>l</span>";
                                else estatultim+="<span style='color:red;'>l</span>";
                            }

                            // Fetches the text of that latest record. For groups of tipus 1 the
                            // status letters are dropped, but only when the text row exists.
                            Cursor c3 = db.rawQuery("select text,nomusuari,mi from salatext where id='"+c2.getString(0)+"'", null);
                            if (c3.moveToFirst()) {
                                textultim=c3.getString(0);
                                if (tipocsala==1) estatultim="";
                            }
                            c3.close();
                        }
                        c2.close();

                        // The div id is "idg" plus the group id; for example, idsala 12 gives
                        // "idg12". The delete link passes it to the page's hidelayer so the block
                        // disappears without a reload.
                        String idgru="idg"+Integer.toString(idcsala);

                        pag += "<div id='"+idgru+"'><table width='100%' cellpadding='2' border='0' style='background-color:rgb(250,250,250); -moz-border-radius:10px; -webkit-border-radius:10px; border-radius:10px;'>";
                        // The group name is HTML-escaped. Its link passes idsala and tipus to
                        // seleccio, which opens sala_notificacions.
                        pag += "<tr><td style='border-radius: 15px; background-color:'><span style='font-size:90%'><a style='text-decoration:none;' href=\"#\" onclick=\"android.seleccio('sala','"+idcsala+"','"+tipocsala+"');\">"+htmlText(ncsala)+"</a></span></td>";
                        // The trash icon first hides the group's div in the page, then asks
                        // delete_grup to remove the group's local rows.
                        pag += "<td align='right' width='30%'><span style='font-size:60%; color:rgb(200,200,200);'>"+dataultim+"</span>" +
                                "<a style='text-decoration:none;' href=\"#\" onclick=\"hidelayer('"+idgru+"'); android.delete_grup('"+idcsala+"');\"> " +
                                "<img src='file:///android_asset/basura16.png' border='0'></a></td></tr>";
                        pag += "<tr><td colspan='2'><span style='font-size:90%'>"+htmlText(textultim)+" "+estatultim+"</span> </td></tr> ";
                        pag += "<tr><td colspan='2'></td></tr>";
                        pag += "</table></div>";
                    } while(c1.moveToNext());
                }
                c1.close();
                pag += "</td></tr></table>";

                // Wraps the list in a document that loads the stylesheet and android.js from the
                // app's assets, which supply page-side functions such as hidelayer.
                String text="<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
                        "<link href='file:///android_asset/android.css'>" +
                        "<script src='file:///android_asset/android.js'></script></head><body>";
                text += "<table width='100%' border='0'><tr><td>";
                text+=pag;
                text+="</td></tr></table></body></html>";


                wv_sala.loadDataWithBaseURL("", text, "text/html", "UTF-8", "");
        }
    }

    /**
     * String.valueOf turns a null column into the text "null" before encoding, so a missing name
     * shows as "null" instead of throwing. htmlEncode escapes characters such as angle brackets,
     * ampersands and quotes.
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Creates a group. The row is stored locally first, then its name is sent to the server in the
     * background, and sala_notificacions opens without waiting for the server's reply.
     */
    @JavascriptInterface
    public void salanova(String idsala, String nomsala, String tipus) {
        // guardo la sala en la base de dades
        ContentValues newRegistro = new ContentValues();
        Bundle b = new Bundle();

        newRegistro.put("idsala", idsala);
        newRegistro.put("nomsala",nomsala);
        newRegistro.put("tipus",tipus);
        db.insert("salanom", null, newRegistro);

        // comuniquem el nom de la sala al servidor
        String nomsalaserv="";
        // Only the name is URL-encoded; for example, "Grup A" becomes "Grup+A". idsala is inserted
        // into the URL as given. If encoding threw, an empty name would be sent.
        try {nomsalaserv=URLEncoder.encode(nomsala, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}

        String urlcrida=ip+"/centre"+ins+"/android/salagestio.php?opcio=nomsala&idsala="+idsala+"&nomsala="+nomsalaserv+"&pep=1";

        new sales(this).execute(urlcrida);


        // Only idsala goes into the bundle here, while seleccio also passes tipus.
        b.putString("idsala",idsala);
        Intent intent = new Intent(this, sala_notificacions.class);
        intent.putExtras(b);
        startActivity(intent);

    }

    @JavascriptInterface
    public void delete_grup(String idsala) {
        String deletesql="delete from salanom WHERE idsala=?";
        db.execSQL(deletesql, new Object[]{idsala});


        deletesql="delete from salatext WHERE idsala=?";
        db.execSQL(deletesql, new Object[]{idsala});

        deletesql="delete from salaregistre WHERE idsala=?";
        db.execSQL(deletesql, new Object[]{idsala});

    }

    @JavascriptInterface
    public void salafiltre(String opcio) {
        // The filter option is appended to the contacts URL without encoding.
        final String urlcrida=ip+"/centre"+ins+"/android/salacontactes.php?opcio="+opcio;

        // WebView methods have to run on the UI thread, and bridge methods are called on a WebView
        // background thread, so the load is posted. The bridge methods that only start activities
        // or tasks do not post.
        runOnUiThread(new Runnable() {
            public void run() {
                wv_sala.loadUrl(urlcrida);
            }
        });

    }

    @JavascriptInterface
    public void salausuari(String idsala,String codi) {
        String urlcrida=ip+"/centre"+ins+"/android/salagestio.php";
        urlcrida+="?opcio=nova&idsala="+idsala+"&idautor="+idusuari+"&codi=usuari_"+codi;

        new sales(this).execute(urlcrida);

}

    @JavascriptInterface
    public void salamateria(String idsala,String codi) {
        String urlcrida=ip+"/centre"+ins+"/android/salagestio.php";
        urlcrida+="?opcio=nova&idsala="+idsala+"&idautor="+idusuari+"&codi=materia_"+codi;

        new sales(this).execute(urlcrida);

    }

    @JavascriptInterface
    public void salaambit(String idsala,String codi) {
        String urlcrida=ip+"/centre"+ins+"/android/salagestio.php";
        urlcrida+="?opcio=nova&idsala="+idsala+"&idautor="+idusuari+"&codi=grup_"+codi;

        new sales(this).execute(urlcrida);
    }

    /**
     * Performs one request to the URL given as the first argument, off the UI thread. The reply is
     * returned to onPostExecute, which ignores it, so callers never learn the outcome.
     */
    class sales extends AsyncTask<String, Void, String> {// fa la petició a la URL indicada
        String respserver="";
        Activity activity;
        public sales(Activity activity) {
            this.activity = activity;
        }


        @Override
        protected String doInBackground(String... enviar) {
            StringBuilder responseOutput = new StringBuilder();
            HttpURLConnection conn=null;
            try {
                URL url = new URL(enviar[0]);
                conn=(HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // getResponseCode sends the request and waits for the status. Only a 200 status
                // has its body read.
                int response_code = conn.getResponseCode();
                if(response_code == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
                    BufferedReader br = new BufferedReader(new InputStreamReader(input));
                    String line = "";
                    // readLine strips line breaks, so a multi-line body comes back joined into one
                    // string.
                    while ((line = br.readLine()) != null) {
                        responseOutput.append(line);
                    }
                    br.close();
                    respserver= responseOutput.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is closed on success and on failure alike. A failure leaves
                // respserver as its initial empty string.
                if (conn != null) conn.disconnect();
            }

            return respserver;
        }

        @Override
        protected void onPostExecute(String o) {
        }
    }


    public void canvifons() {
        // One of these 14 backgrounds is chosen at random each time the activity is created.
        // nextInt(14) returns 0 through 13, so every index is valid.
        int[] imagen = new int[14];
        imagen[0]= R.drawable.fondog0;
        imagen[1]= R.drawable.fondog1;
        imagen[2]= R.drawable.fondog2;
        imagen[3]= R.drawable.fondog3;
        imagen[4]= R.drawable.fondog4;
        imagen[5]= R.drawable.fondog5;
        imagen[6]= R.drawable.fondog6;
        imagen[7]= R.drawable.fondog7;
        imagen[8]= R.drawable.fondog8;
        imagen[9]= R.drawable.fondog9;
        imagen[10]= R.drawable.fondog10;
        imagen[11]= R.drawable.fondog11;
        imagen[12]= R.drawable.fondog12;
        imagen[13]= R.drawable.fondog13;
        int r;
        Random rnd = new Random();
        r=rnd.nextInt(imagen.length);
        layout.setBackgroundResource(imagen[r]);

    }

    // *********************************************************************
    // mètodes propis

    public int bdconsulta() {
        int urlbase, usuarib, passwordb, insb;

        urlbase=0;
        usuarib=0;
        passwordb=0;
        insb=0;

        Cursor c = db.rawQuery("select ip,usuari,password,ins,tipou,idusuari from dades where id='1'", null);
        if (c.moveToFirst()) {
            ip = c.getString(0);
            if (!"".equals(ip)) urlbase=1;
            usuari = c.getString(1);
            if (!"".equals(usuari)) usuarib=1;
            password = c.getString(2);
            if (!"".equals(password)) passwordb=1;
            ins = c.getString(3);
            if (!"".equals(ins)) insb=1;
            tipou=c.getInt(4);
            idusuari=c.getString(5);
        }
        c.close();
        return (urlbase+usuarib+passwordb+insb);
    }

    /**
     * Replaces the WebView's default alert with a modal dialog that cannot be dismissed by back or
     * outside taps. result.confirm is what lets the page's script continue past alert(). Returning
     * true tells the WebView the alert was handled.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(this)
                .setTitle("Mensaje")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
     * Shows the WebView's error description in a dialog, with the callback name as its title.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage(description).setPositiveButton("Aceptar", null).setTitle("onReceivedError");
        ad.show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sala, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, menu.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        switch(item.getItemId()) {
            case R.id.id_menu_agenda : {
                Intent intent1 = new Intent(this, agendae.class);
                startActivity(intent1);
                break;
            }
            case R.id.id_menu_documents : {
                Intent intent1 = new Intent(this, documents.class);
                startActivity(intent1);
                break;
            }
            case R.id.id_menu_expedient : {
                Intent intent1 = new Intent(this, assistencia.class);
                startActivity(intent1);
                break;
            }
            case R.id.id_menu_notificacions : {
                Intent intent1 = new Intent(this, notifi_grups.class);
                startActivity(intent1);
                break;
            }
            case R.id.id_menu_servidor : {
                Intent intent1 = new Intent(this, dadesservidor.class);
                startActivity(intent1);
                break;
            }
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
