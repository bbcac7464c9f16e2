/*
 * Shows the stored login data (server address, centre code, user and password) as an editable HTML
 * form in a WebView and saves it back. onCreate opens tdins.db at version 4 through DBSQLiteHelper
 * and then calls bdconsulta, which reads row 1 of dades and writes each value into an input's
 * value attribute. The form's link calls desar through the JavaScript bridge named android. desar
 * updates that same row, starts menu and finishes this screen.
 */
package com.zaltenor.tdins;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class dadesservidor extends AppCompatActivity {

    private WebView wv_dades;

    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;
    private int version_db = 4;
    private String nombre_db = "tdins.db";

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dadesservidor);

        wv_dades = (WebView) findViewById(R.id.webView_dadesservidor);
        wv_dades.getSettings().setJavaScriptEnabled(true);
        // The page sees this activity as window.android; only methods marked @JavascriptInterface,
        // here only desar, can be called from its script.
        wv_dades.addJavascriptInterface(this, "android");
        wv_dades.setWebViewClient(new WebViewClient());

        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        db = usdbh.getWritableDatabase();

        bdconsulta();
    }

    public void bdconsulta() {
        String ip = "", ins = "", usuari = "", password = "";
        Cursor c = db.rawQuery("select ip,ins,usuari,password from dades where id='1'", null);
        // If row 1 is missing, all four values stay empty strings and the form shows only its
        // placeholders.
        if (c.moveToFirst()) {
            ip = c.getString(0);
            ins = c.getString(1);
            usuari = c.getString(2);
            password = c.getString(3);
        }
        String txtHtml = "<html><head><link href=\"file:///android_asset/android.css\"></head><body>";
        txtHtml += "<span style='font-size: 1em; color:rgb(0,0,255);'>Dades d`usuari</span><br><br>";
        // Each value is HTML-escaped, so a quote or < in it cannot end the value attribute early;
        // because of String.valueOf in htmlText, a null column shows as the four letters null.
        txtHtml += "<input type='text' placeholder='servidor' id='dadesip' style='width:100%' value='" + htmlText(ip) + "'><br>";
        txtHtml += "<input type='text' placeholder='codi del centre' id='dadesins' style='width:100%' value='" + htmlText(ins) + "'><br>";
        txtHtml += "<input type='text' placeholder='usuari' id='dadesusuari' style='width:100%' value='" + htmlText(usuari) + "'><br>";
        txtHtml += "<input type='password' placeholder='contrasenya' id='dadespassword' style='width:100%' value='" + htmlText(password) + "'><br><br>";
        // The link reads the four inputs by their element ids at the moment of the click and
        // passes their current text to desar.
        txtHtml += "<a href='#' onClick=\"android.desar(dadesip.value, dadesins.value, dadesusuari.value, dadespassword.value);\"><span style='color:rgb(255,0,0)'>desar</span></a>";
        txtHtml += "</body></html>";
        wv_dades.loadDataWithBaseURL("file:///android_asset/dades.html", txtHtml, "text/html", "UTF-8", null);
    }

    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    @JavascriptInterface
    public void desar(String ip, String ins, String usuari, String password) {
        ContentValues registro = new ContentValues();
        registro.put("ip", ip);
        registro.put("ins", ins);
        registro.put("usuari", usuari);
        registro.put("password", password);
        // Only the row with id 1 is updated; if no such row exists nothing is written, and the
        // screen still moves on to menu.
        db.update("dades", registro, "id=?", new String[]{"1"});

        startActivity(new Intent(this, menu.class));
        // finish takes this form off the back stack, so pressing back in menu does not return to
        // it.
        finish();
    }
}
