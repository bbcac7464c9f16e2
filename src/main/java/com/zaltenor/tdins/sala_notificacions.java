/*
 * Shows one chat room's messages as an HTML table in a WebView and lets the user send new ones.
 * The room id comes from the idsala extra or else from entrada.grup_actiu, and is written back
 * there, so both screens share the current room. onCreate reads the server settings from row 1 of
 * dades, marks incoming messages read and sends a clectura request for each unread one, then
 * builds the page from salanom, salatext and salaregistre. enviar, called from the page through
 * the android bridge, stores an own message locally and sends it. The missatge task then marks it
 * as received by the server and redraws the page.
 */
package com.zaltenor.tdins;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class sala_notificacions extends AppCompatActivity {

    /**
     * Being static, this field holds the WebView of the most recently created instance of this
     * screen.
     */
    static WebView wvHtml;

    private String ip, ins, idusuari, nomusuari;
    private String idsala = "";

    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;
    private int version_db = 4;
    private String nombre_db = "tdins.db";

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sala_notificacions);

        wvHtml = (WebView) findViewById(R.id.webView_sala_notificacions);
        wvHtml.getSettings().setJavaScriptEnabled(true);
        wvHtml.addJavascriptInterface(this, "android");
        wvHtml.setWebViewClient(new WebViewClient());

        entrada.act_activa = "sala_notificacions";
        idsala = entrada.grup_actiu;
        Bundle extras = getIntent().getExtras();
        // The extra wins over grup_actiu; storing the chosen id back means a later open without
        // the extra returns to this same room.
        if (extras != null && extras.getString("idsala") != null) {
            idsala = extras.getString("idsala");
        }
        entrada.grup_actiu = idsala;

        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        db = usdbh.getWritableDatabase();

        // bdconsulta must come first, because the receipt URLs built in bdconsulta_lectura need
        // ip, ins and idusuari.
        bdconsulta();
        bdconsulta_lectura();
        crearpagina();
    }

    public void bdconsulta() {
        Cursor c = db.rawQuery("select ip,ins,idusuari,nomusuari from dades where id='1'", null);
        if (c.moveToFirst()) {
            ip = c.getString(0);
            ins = c.getString(1);
            idusuari = c.getString(2);
            nomusuari = c.getString(3);
        }
    }

    // marca llegits els missatges rebuts i envia la confirmació de lectura de cadascun
    public void bdconsulta_lectura() {
        // Only incoming (mi=1), still unread rows of this room get a request, and each request
        // runs as its own task.
        Cursor c = db.rawQuery("select id from salatext where idsala=? and mi=1 and llegit=0", new String[]{idsala});
        while (c.moveToNext()) {
            // These tasks get a single parameter, so missatge neither touches salaregistre nor
            // redraws the page for them.
            new missatge().execute(ip + "/centre" + ins + "/android/enviargcm2.php?opcio=clectura&ins=" + ins + "&idtext=" + c.getString(0) + "&idsala=" + idsala + "&idusuari=" + idusuari);
        }
        ContentValues valors = new ContentValues();
        valors.put("llegit", 1);
        // Every incoming message of the room is marked read here, whatever the outcome of the
        // requests queued above.
        db.update("salatext", valors, "idsala=? and mi=1", new String[]{idsala});
    }

    public void crearpagina() {
        // Message ids are millisecond times, as enviar creates them; they are shown as day/month
        // and hour:minute in the device's default time zone.
        SimpleDateFormat fdata = new SimpleDateFormat("dd/MM HH:mm");
        String nomsala = "";
        int tipus = 0;
        // A room with no salanom row gets an empty title and tipus 0, so sender names are not
        // added to the times.
        Cursor c = db.rawQuery("select nomsala,tipus from salanom where idsala=?", new String[]{idsala});
        if (c.moveToFirst()) {
            nomsala = c.getString(0);
            tipus = c.getInt(1);
        }
        String pag = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>" +
                "<link href='file:///android_asset/android.css'><script src='file:///android_asset/android.js'></script></head>" +
                "<body onload=\"finpag();\"><strong>" + htmlText(nomsala) + "</strong><hr>" +
                "<table width='100%' border='0' id='table_notifi' style='table-layout:fixed; word-wrap: break-word;'>";
        // The left join keeps messages that have no salaregistre row; their three status columns
        // are null, and getInt on a null SQLite value gives 0, so marca shows them red.
        c = db.rawQuery("select t.id,t.nomusuari,t.text,t.mi,r.servidor,r.receptor,r.rllegit from salatext t " +
                "left join salaregistre r on r.idtext=t.id where t.idsala=? order by t.id", new String[]{idsala});
        while (c.moveToNext()) {
            String id = c.getString(0);
            // Long.parseLong needs every id to be a numeric millisecond time; a non-numeric id
            // throws, and the page is not built.
            String data = fdata.format(new Date(Long.parseLong(id)));
            String missatge = "<br><span style='font-size:1em'>" + htmlText(c.getString(2)) + "</span>";
            String fila;
            // An incoming message (mi=1) becomes a grey bubble on the left with a 15% gap on the
            // right; only in a tipus 1 room is the sender's name added after the time.
            if (c.getInt(3) == 1) {
                if (tipus == 1) data += " - " + htmlText(c.getString(1));
                fila = "<td style='border-radius: 15px; background-color: #eef0ee;'><span style='font-size:0.8em; color:rgb(120,120,120);'>" +
                        data + "</span>" + missatge + "</td><td></td><td width='15%'></td>";
            } else {
                // An own message is right-aligned and followed by three marks, s, r and l, which
                // show the servidor, receptor and rllegit columns in that order.
                fila = "<td width='15%'></td><td></td><td style='border-radius: 15px; text-align:right;'><span style='font-size:0.8em; color:rgb(120,120,120);'>" +
                        data + "</span>" + missatge + " " + marca("s", id, c.getInt(4)) + marca("r", id, c.getInt(5)) + marca("l", id, c.getInt(6)) + "</td>";
            }
            pag += "<tr><td><table width='100%' cellpadding='5' border='0'><tr>" + fila + "</tr></table></td></tr>";
        }
        // The input and link at the bottom pass the typed text to enviar through the bridge.
        pag += "</table><hr><input type='text' id='text_sala' style='width:80%'> " +
                "<a href='#' onclick=\"android.enviar(document.getElementById('text_sala').value);\">envia</a></body></html>";
        wvHtml.loadDataWithBaseURL("", pag, "text/html", "UTF-8", "");
    }

    private static String marca(String lletra, String id, int fet) {
        // The span id joins the letter and the message id, e.g. s1700000000000; the mark is green
        // only when fet is 1 and red for any other value, null columns included.
        return "<span id='" + lletra + htmlText(id) + "' style='color:" + (fet == 1 ? "#00c500" : "red") + ";'>" + lletra + "</span>";
    }

    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    @JavascriptInterface
    public void enviar(String text) {
        // The id is the current time in ms, the same value crearpagina later formats as the
        // message time; two sends within one millisecond would get the same id.
        String id = String.valueOf(new Date().getTime());
        ContentValues valorstext = new ContentValues();
        valorstext.put("id", id);
        valorstext.put("idsala", idsala);
        valorstext.put("text", text);
        valorstext.put("nomusuari", nomusuari);
        valorstext.put("mi", 0);
        valorstext.put("tipusm", "informacio");
        valorstext.put("data", "");
        // The own copy is stored with mi=0, and its salaregistre row starts with er 0 and no
        // delivery status set.
        db.insert("salatext", null, valorstext);
        ContentValues valorsregistre = new ContentValues();
        valorsregistre.put("idsala", idsala);
        valorsregistre.put("idtext", id);
        valorsregistre.put("er", 0);
        db.insert("salaregistre", null, valorsregistre);

        String textserv = "";
        // Only the text is URL-encoded; UTF-8 is always supported, so the catch branch, which
        // would leave textserv empty, is not reached.
        try {textserv = URLEncoder.encode(text, "UTF-8");} catch (UnsupportedEncodingException e) {e.printStackTrace();}
        // The second parameter, the message id, tells missatge that this is an own message: the
        // task will set servidor for it and redraw the page.
        new missatge().execute(ip + "/centre" + ins + "/android/enviargcm2.php?opcio=nova&ins=" + ins + "&idtext=" + id + "&idsala=" + idsala + "&idusuari=" + idusuari + "&text=" + textserv, id);
    }

    // fa la petició; per a un missatge propi (params[1] = idtext) marca servidor quan el servidor l'ha rebut i el mostra
    class missatge extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean rebut = false;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                // Only an HTTP 200 answer counts as received; an IOException is printed and leaves
                // rebut false.
                rebut = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The update runs on the background thread, using the activity's open db.
            if (rebut && params.length > 1) {
                ContentValues valors = new ContentValues();
                valors.put("servidor", 1);
                db.update("salaregistre", valors, "idtext=?", new String[]{params[1]});
            }
            // The result says whether this was an own message, not whether the request succeeded,
            // so the page is redrawn even after a failed send and shows the new message with red
            // marks.
            return params.length > 1;
        }

        @Override
        protected void onPostExecute(Boolean propi) {
            // onPostExecute runs on the main thread, which is where crearpagina may touch the
            // WebView.
            if (propi) crearpagina();
        }
    }
}
