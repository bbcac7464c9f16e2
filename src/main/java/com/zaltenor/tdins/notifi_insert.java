/*
 * Shows a narrow, dialog-sized window whose WebView loads a server page for writing a
 * notification, built from connection details stored in row 1 of the local SQLite table dades.
 * onCreate opens the database, picks a random background, sizes the window and reads the
 * credentials before building the page address. If the device is offline, a bundled local page is
 * shown instead. The page's JavaScript calls back through notifinova, which stores the
 * notification in the local tables notificacions and notificacionstext, or through tancarnota;
 * both close the activity.
 */
package com.zaltenor.tdins;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Random;

public class notifi_insert extends AppCompatActivity {

    private String ip;
    private String usuari;
    private String password;
    private String ins;
    private String destina = "";

    private RelativeLayout layout;
    private WebView wv_notifi;

    private DBSQLiteHelper usdbh;
    private SQLiteDatabase db;

    private int version_db = 4;
    private String nombre_db = "tdins.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifi_insert);

        layout = (RelativeLayout)findViewById(R.id.layout_notifiinsert);
        wv_notifi = (WebView)findViewById(R.id.webView_notificacio);
        wv_notifi.setVerticalScrollBarEnabled(true);
        wv_notifi.getSettings().setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface can be called from the page's JavaScript, as
        // androidnotifi.notifinova and androidnotifi.tancarnota.
        wv_notifi.addJavascriptInterface(this,"androidnotifi");
        wv_notifi.getSettings().setBuiltInZoomControls(true);
        wv_notifi.getSettings().setDisplayZoomControls(false);
        wv_notifi.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }
        });

        usdbh = new DBSQLiteHelper(this,nombre_db,null,version_db);
        // The database stays open for the activity's life, since notifinova writes to it later.
        db = usdbh.getWritableDatabase();

        entrada.act_activa = "notifi_insert";

        canvifons();
        reduccio();
        // If the credentials are missing, no page is loaded and the WebView stays blank.
        if (!bdconsulta()) return;

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // If the extras lack "destina", getString returns null, and String.valueOf below then
            // sends the literal text "null".
            destina = extras.getString("destina");
        }
        // The address has the form ip + "/centre" + ins + "/android/notificacio.php", with ins,
        // usuari, password and destina as query parameters. The three text values are URL-encoded,
        // so spaces or ampersands in them cannot break the query.
        String ruta = ip + "/centre" + ins + "/android/notificacio.php?ins=" + ins + "&usuari=" + URLEncoder.encode(usuari) +
                "&password=" + URLEncoder.encode(password) + "&destina=" + URLEncoder.encode(String.valueOf(destina));
        if (comprobarConectividad(getApplicationContext())){
            wv_notifi.loadData("<html><head><style> src: url('file:///android_asset/android.css')</style></head></html>","text/html","utf-8");
            wv_notifi.loadUrl(ruta);
        } else {
            wv_notifi.loadUrl("file:///android_asset/connexio.html");
        }
    }


    @Override
    protected void onDestroy() {
        // Closing the helper also closes the db obtained from it in onCreate.
        usdbh.close();
        super.onDestroy();
    }

    public boolean comprobarConectividad(Context context) {
        // Permite comprobar si existe conexión a Internet.
        boolean connected = false;
        ConnectivityManager connec= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() ) {
            connected = true;
        } else {
            Toast toast = Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG);
            toast.show();
        }
        return connected;
    }

    public void reduccio(){
        DisplayMetrics medidas = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(medidas);
        int ancho = medidas.widthPixels;
        int alto = medidas.heightPixels;
        // The window takes 95% of the screen width and 35% of its height. For example, a 1080×1920
        // screen gives 1026×672 pixels, with fractions dropped by the int cast.
        getWindow().setLayout((int)(ancho*0.95),(int)(alto*0.35));
    }

    public void canvifons(){  /*Mètode que prepara el "Random" que canvia el fons al iniciar una Activity*/
        int[] background = {R.drawable.fondog0,R.drawable.fondog1,R.drawable.fondog2,
                R.drawable.fondog3,R.drawable.fondog4,R.drawable.fondog5,
                R.drawable.fondog6,R.drawable.fondog7,R.drawable.fondog8,
                R.drawable.fondog9,R.drawable.fondog10,R.drawable.fondog11,
                R.drawable.fondog12,R.drawable.fondog13};
        Random rand = new Random();
        // nextInt(14) yields 0 to 13, so every one of the 14 backgrounds can be picked.
        int nfons = rand.nextInt(background.length);
        layout.setBackgroundResource(background[nfons]);
    }

    public boolean bdconsulta(){
        if (db!=null){
            String [] resultat;
            String sql = "select ip,usuari,password,ins from dades where id='1'";
            Cursor dades = db.rawQuery(sql,null);
            // This expects a row with id 1 to exist, because the result of moveToFirst is not
            // checked before the columns are read.
            dades.moveToFirst();
            resultat = new String[] {dades.getString(0),dades.getString(1),dades.getString(2),dades.getString(3)};
            dades.close();
            ip= resultat[0];
            usuari= resultat[1];
            password = resultat[2];
            ins = resultat[3];
            // Only ip, usuari and password are checked for empty; ins is not.
            if ("".equals(ip) || "".equals(usuari) || "".equals(password)) {
                Toast toast = Toast.makeText(this, "Dades de connexió incompletes", Toast.LENGTH_SHORT);
                toast.show();
                return false;
            } else {
                return true;
            }
        } else {
            Toast toast = Toast.makeText(this, "Problemes de connexió amb la base de dades", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
    }

    @JavascriptInterface
    public void notifinova(String myautor, String mydestina, String mydata, String mynota){  /**Mètode que rep del javascript les dades
     * de la notificació i les desa a la BD local.
     * */
        ContentValues nota = new ContentValues();
        Integer idautor = 1;
        // This takes the first 10 digits of the current time in milliseconds. For a 13-digit value
        // such as 1234567890123, that gives 1234567890, which is whole seconds.
        Integer datanum = Integer.valueOf((new Date().getTime()+"").substring(0,10));
        nota.put("autor",URLEncoder.encode(myautor));
        nota.put("idautor",idautor);
        nota.put("data",mydata);
        // idn is the key that links this row to its text row in notificacionstext. Two notes saved
        // within the same second would share it.
        nota.put("idn",String.valueOf(datanum));
        nota.put("destina",mydestina);
        nota.put("grup",mydestina);
        nota.put("idgrup","");
        nota.put("tipus","informacio");
        nota.put("bupos","enviada");
        db.insert("notificacions",null,nota);
        ContentValues text = new ContentValues();
        text.put("idn",String.valueOf(datanum));
        text.put("texto",mynota);
        db.insert("notificacionstext",null,text);
        // The window closes right after both inserts.
        finish();
    }

    @JavascriptInterface
    public void tancarnota(){
        finish();
    }
}
