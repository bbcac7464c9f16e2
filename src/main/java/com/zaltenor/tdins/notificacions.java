/*
 * Shows a notification thread for one group as HTML in a WebView, built from the local SQLite
 * tables notificacions (one row per note) and notificacionstext (its text, joined on idn).
 * onCreate reads the connection data from table dades, marks the group's unread rows as read,
 * renders the page, and fetches every note from the server when it was started with extras. The
 * page's JavaScript calls back through the "android" interface to post a new note, reply to one,
 * or reopen the screen filtered on another group. Each outgoing change is written to the local
 * tables first and then sent to enviargcm.php as a GET request by enviarnota. The fields usuari,
 * ip, ins, idusuari and grup are filled in onCreate and read by every later callback.
 */
package com.zaltenor.tdins;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class notificacions extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private TextView info;

    /**
     * Root layout whose background canvifons picks at random; it must be looked up before
     * canvifons runs.
     */
    private RelativeLayout layout;
    /**
     * Writable database opened in onCreate and shared by every query, by the JavaScript callbacks
     * and by the background download.
     */
    SQLiteDatabase db;
    DBSQLiteHelper usdbh;
    Integer version_db=4;
    String nombre_db="tdins.db";
    /**
     * Only grup has an initial value (""); the others stay null until bdconsulta_dades reads the
     * dades row.
     */
    private String usuari,password,ip,ins,grup="";
    /**
     * Numeric user id from dades; it is the prefix of each new note's idn.
     */
    private Integer idusuari;
    WebView wvHtml;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificacions);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Opens the menu activity and leaves this one on the back stack.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_menu_notificacions);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mimenu=new Intent(notificacions.this,menu.class);
                startActivity(mimenu);
            }
        });

        FloatingActionButton fab_recarga = (FloatingActionButton)findViewById(R.id.fab_notifi_recarga);
        fab_recarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the idn for a new note as "idusuari/next local id". For example, user 7
                // with highest local id 12 gives "7/13". An empty table, or a failed query, keeps
                // id 1 and gives "7/1".
                int id=1;
                String idnota=String.valueOf(idusuari)+"/"+String.valueOf(id);
                try{
                    Cursor c = db.rawQuery("select id from notificacions order by id desc limit 1", null);
                    if(c.moveToFirst()){
                        id=c.getInt(0);
                        id++;
                        idnota=String.valueOf(idusuari)+"/"+String.valueOf(id);
                    }
                }
                catch(Exception e){
                }
                // The idn holds only digits and "/", so it can sit inside the single-quoted
                // JavaScript argument unescaped.
                wvHtml.loadUrl("javascript:notificacionova('"+idnota+"');");
            }});

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // Records this screen in the shared static entrada.act_activa.
        entrada.act_activa="notificacions";
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Each instance loads into its own view.
        wvHtml = (WebView) findViewById(R.id.webView_nota);
        wvHtml.setVerticalScrollBarEnabled(true);
        // JavaScript must be on for the generated page and its asset script. The activity is
        // exposed as "android", so the page can call the methods marked @JavascriptInterface, such
        // as android.notifi_filtre in the rendered author links.
        wvHtml.getSettings().setJavaScriptEnabled(true);
        wvHtml.addJavascriptInterface(this, "android");
        wvHtml.setBackgroundColor(Color.TRANSPARENT);
        wvHtml.getSettings().setBuiltInZoomControls(true);
        wvHtml.getSettings().setDisplayZoomControls(false);
        // Page alerts are routed to a native dialog through onJsAlert below.
        wvHtml.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return notificacions.this.onJsAlert(view, url, message, result);
            }
        });
        // HTTP error responses are ignored; other load failures are shown in a dialog by
        // onReceivedError.
        wvHtml.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                notificacions.this.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        layout = (RelativeLayout) findViewById(R.id.layout_notificacions);
        // Depends on layout having been found just above.
        canvifons();
        usdbh = new DBSQLiteHelper(this, nombre_db, null,version_db);
        db = usdbh.getWritableDatabase();
        // Order matters here: bdconsulta_dades loads usuari, ip and ins, which bdconsulta_lectura
        // then uses. An intent extra "grup" overrides entrada.grup_actiu, becomes it, and fetches
        // the user's notes.
        if (db != null){
            grup=entrada.grup_actiu;
            Bundle parametres = this.getIntent().getExtras();
            if(parametres !=null){
                grup = parametres.getString("grup");
                entrada.grup_actiu=grup;
            }
            bdconsulta_dades();//carrega ip,usuari,password,ins,idusuari
            // Only a start with extras, such as the one from notifi_filtre, triggers a server
            // download. The task runs in the background, so the page below is first built from the
            // old local rows. When the download finishes, the task starts a fresh instance without
            // extras, so that instance does not download again.
            if(parametres !=null)new consultanotificacions(this).execute(usuari,password,ip,ins);
            // Unread rows are marked read before the page is built, so the thread shows the
            // updated state.
            bdconsulta_lectura(grup);
            bdconsulta(grup);
        }
    }

    /**
     * nextInt(14) yields 0 to 13, so each of the fourteen backgrounds is equally likely.
     */
    public void canvifons(){
        int fondos[]={R.drawable.fondog0,R.drawable.fondog1,R.drawable.fondog2,R.drawable.fondog3,R.drawable.fondog4,R.drawable.fondog5,R.drawable.fondog6,R.drawable.fondog7,R.drawable.fondog8,R.drawable.fondog9,R.drawable.fondog10,R.drawable.fondog11,R.drawable.fondog12,R.drawable.fondog13};
        Random aleatorio = new Random();
        int azar = aleatorio.nextInt(fondos.length);
        layout.setBackgroundResource(fondos[azar]);
    }

    /**
     * Returning true tells the WebView the alert is handled here. The dialog cannot be cancelled,
     * so the only way to close it is OK, which calls result.confirm() and lets the page's script
     * continue.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(this).setTitle("Mensaje").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        }).setCancelable(false).create().show();
        return true;
    }

    /**
     * Shows the WebView's error description in a plain dialog; the page is left as it is.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Handle the error
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(description).setPositiveButton("Aceptar",null);
        builder.setTitle("onReceivedError");
        builder.show();
    }

    /**
     * Every unread row in the group not written by this user is marked read, and the server is
     * told. idns ends with "_", for example "7/13_8/2_".
     */
    public void bdconsulta_lectura(String grup){
        String url="";
        ContentValues valors = new ContentValues();
        String idns="";
        if(grup!=""){
            // Notes written by this user are excluded by comparing autor with the stored user
            // name, not with the numeric id.
            Cursor c = db.rawQuery("select id,idn from notificacions WHERE lectura='0' AND autor!=? AND grup=?", new String[]{String.valueOf(usuari), String.valueOf(grup)});
            while(c.moveToNext()){
                Integer idfila=c.getInt(0);
                idns+=c.getString(1)+"_";
                //AL BD INTERN MARCAR LECTURA A 1
                valors.put("lectura",1);
                // Each row is updated by its local id; the same ContentValues holding only
                // lectura=1 is reused for every row.
                db.update("notificacions",valors,"id='"+idfila+"'",null);
            }
            // The request goes out even when no row matched, and then carries an empty idn list.
            url=ip+"/centre"+ins+"/android/enviargcm.php?opcio=clectura&ins="+ins+"&idn="+idns;
            // Fire-and-forget: the returned status code is never read.
            new enviarnota().execute(url);
        }
    }

    /**
     * Rebuilds the whole page from local rows, in id order, optionally limited to one group. Each
     * note becomes its own table. Received notes sit on the left with the date, a clickable author
     * and the type label. Sent notes and replies sit on the right with s/r/l status markers.
     */
    public void bdconsulta(String grup){
        String filtregrup="";
        String[] filtreargs=null;
        // With no group, filtreargs stays null and the query has no placeholders.
        if(grup!=""){filtregrup="WHERE grup=?";filtreargs=new String[]{String.valueOf(grup)};}
        // tagpre is 1 only for type "falta", which adds a "respondre" link under a received note.
        Integer tagpre=0;
        String respostes="", estils="", cuerpo="",html="",bt_res="",texto="",tipus="";
        // Column indexes used below: 0 id, 1 idn, 2 data, 3 autor, 4 idautor, 5 tipus, 6 bupos, 7
        // respondre, 8 cenviada, 9 crebuda, 10 clectura.
        Cursor c = db.rawQuery("select id,idn,data,autor,idautor,tipus,bupos,respondre,cenviada,crebuda,clectura from notificacions " +filtregrup+" order by id", filtreargs);
        if (c.moveToFirst()) {
            do {
                // A type not listed here gets no label, colour or reply link.
                switch (c.getString(5)){
                    case "informacio":tagpre=0;
                        estils="#eef0ee;";
                        tipus="informació";
                        break;
                    case "notapares":tagpre=0;
                        estils="#fff0ee;";
                        tipus="notapares";
                        break;
                    case "incidencia":
                        tagpre=0;
                        estils="#eef0ff;";
                        tipus="incidència";
                        break;
                    case "expulsio":
                        tagpre=0;
                        estils="#00f0ee;";
                        tipus="expulsió";
                        break;
                    case "falta":
                        tagpre=1;
                        estils="#ccf0ee;";
                        tipus="assistència";
                        break;
                    default:tagpre=0;
                        estils="";
                        tipus="";
                        break;
                }
                // For outgoing notes, each of the s, r and l markers starts red and turns green
                // when cenviada, crebuda or clectura respectively equals 1. The span ids are the
                // marker letter followed by the idn.
                if(c.getString(6).equals("enviada")||c.getString(6).equals("resposta")){
                    String css_r="color:red;";
                    String css_s="color:red;";
                    String css_l="color:red;";
                    if(c.getInt(8)==1)css_s="color:#00c500;";
                    if(c.getInt(9)==1)css_r="color:#00c500;";
                    if(c.getInt(10)==1)css_l="color:#00c500;";
                    respostes+="<span id='s"+escHtml(c.getString(1))+"' style='"+css_s+"'>s</span>";
                    respostes+="<span id='r"+escHtml(c.getString(1))+"' style='"+css_r+"'>r</span>";
                    respostes+="<span id='l"+escHtml(c.getString(1))+"' style='"+css_l+"'>l</span>";
                }
                // A note without a text row shows no text.
                Cursor c2 = db.rawQuery("select texto from notificacionstext WHERE idn=?", new String[]{String.valueOf(c.getString(1))});
                texto=c2.moveToFirst()?c2.getString(0):"";
                // An author link calls android.notifi_filtre with the author's name. Received
                // notes are stored with grup set to their author (see consultanotificacions), so
                // the link reopens the screen on that author's thread.
                if(c.getString(6).equals("rebuda")){
                    html="<tr><td width='80%' style='border-radius: 15px; background-color: "+estils+"'><span style='font-size:70%'>"+escHtml(c.getString(2))+" - <a style='text-decoration:none;' href=\"#\" onclick=\"android.notifi_filtre('"+escJs(c.getString(3))+"');\">"+escHtml(c.getString(3))+"</a></span>";
                    html+="<br><span style='font-size:70%'>"+tipus+"</span>";
                    // The reply link calls the page function notifi_justificar with idn, local id
                    // and type. Each value goes through escJs because it sits inside an attribute
                    // delimited by double quotes.
                    if(tagpre==1)bt_res="<tr><td align='right' colspan='3'><span id='fj"+escHtml(c.getString(0))+"'><a href='#' onclick=\"notifi_justificar('"+escJs(c.getString(1))+"','"+escJs(c.getString(0))+"','"+escJs(c.getString(5))+"');\" style='font-size:70%; text-decoration: none;'>respondre</a></span></td></tr>";
                    html+="<br><span style='font-size:80%'>"+escHtml(texto)+"</span></td><td></td><td width='15%'></td></tr>";
                }
                else{html="<tr><td width='15%'></td><td></td><td width='80%' style='border-radius: 15px; text-align:right;'><span style='font-size:80%;'>"+escHtml(texto)+" "+escHtml(c.getString(2))+" "+respostes+"</span></td></tr>";
                }
                cuerpo+="<table width='100%' cellpadding='5' border='0' style='table-layout:fixed; word-wrap: break-word;'>"+html+bt_res+"</table>";
                // Both are reset for every row so that markers and reply links do not carry over
                // to the next note; the other variables are reassigned on each pass.
                respostes="";
                bt_res="";
            } while (c.moveToNext());
        }
        // The page loads android.css and android.js from the app assets and calls finpag() once
        // loaded. The group name is HTML-escaped before it is shown as the heading.
        String webhtml="<html><head><link rel=\"stylesheet\" href=\"file:///android_asset/android.css\"><script src=\"file:///android_asset/android.js\"></script></head><body onload=\"finpag();\">"+escHtml(grup)+"<hr><table width='100%' border='0' id='table_notifi' style='table-layout:fixed; word-wrap: break-word;'><tr><td>"+cuerpo+"</td></tr></table></body></html>";
        wvHtml.loadDataWithBaseURL("",webhtml, "text/html", "UTF-8", "");
    }

    /**
     * String.valueOf turns null into the text "null", so a null column value is shown as that word
     * instead of throwing.
     */
    private static String escHtml(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    private static String escJs(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : String.valueOf(s).toCharArray()) {
            if (ch == '\\' || ch == '\'' || ch == '"') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == '\u2028' || ch == '\u2029') {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return TextUtils.htmlEncode(sb.toString());
    }

//------------------------------webview-------------------------------------------------
    @JavascriptInterface
    public void notifi_respondre(String id,String idn, String nota) {
        String url="";
        Integer enviada=0;
        ContentValues valors = new ContentValues();
        ContentValues valors_respostes = new ContentValues();
        ContentValues valors_text = new ContentValues();
        valors_respostes.put("respondre",enviada);
        // The row id from the page is placed directly inside the WHERE clause.
        db.update("notificacions",valors_respostes,"id='"+id+"'",null);
        Cursor c1 = db.rawQuery("select autor,idautor,grup,tipus,idgrup from notificacions WHERE id='"+id+"'", null);
        String destina="";
        Integer iddestina= 0;
        String grup="";
        String idgrup="";
        String tipus="";
        // If no row has that id, the reply is stored with an empty destination, group and type and
        // with iddestina 0.
        if(c1.moveToFirst()){
            destina=c1.getString(0);
            iddestina=c1.getInt(1);
            grup=c1.getString(2);
            tipus=c1.getString(3);
            idgrup=c1.getString(4);
        }
        // The timestamp has hours:minutes and day/month, with no year, and the local time zone.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm dd/MM");
        String android_data = df.format(new Date());
        valors.put("idn", idn);
        valors.put("data",android_data);
        valors.put("autor",usuari);
        valors.put("idautor",idusuari);
        valors.put("tipus",tipus);
        valors.put("bupos","resposta");
        valors.put("destina",destina);
        valors.put("iddestina",iddestina);
        valors.put("grup",grup);
        valors.put("idgrup",idgrup);
        // All delivery flags start at 0, so the new reply renders with three red markers.
        valors.put("cenviada",0);
        valors.put("crebuda",0);
        valors.put("clectura",0);
        valors.put("respondre",0);
        db.insert("notificacions",null,valors);
        valors_text.put("texto",nota);
        valors_text.put("idn",idn);
        db.insert("notificacionstext",null,valors_text);
        try {
            // UTF-8 is always supported in Java, so the catch is not reached and both values end
            // up URL-encoded.
            nota=URLEncoder.encode(nota, "UTF-8");
            grup=URLEncoder.encode(grup, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // destina carries the group currently shown (the field this.grup), while grup carries the
        // original row's group. idn, idgrup and tipus are sent unencoded.
        url=ip+"/centre"+ins+"/android/enviargcm.php?opcio=resposta&ins="+ins+"&idn="+idn+"&destina="+URLEncoder.encode(this.grup)+"&idgrup="+idgrup+"&nota="+nota+"&iddestina="+iddestina+"&tipus="+tipus+"&idautor="+idusuari+"&grup="+grup+"&bupos=resposta";
        new enviarnota().execute(url);
    }

    @JavascriptInterface
    public void notifi_nova(String idn ,String nota) {
        String url="";
        Integer total=0,opcio =0;
        ContentValues valors = new ContentValues();
        ContentValues valors_text = new ContentValues();
        // The group's opcio has the form "prefix_number"; the number after "_" becomes iddestina.
        // For example, "g_12" gives 12; a group without a row, or an opcio without a number, gives 0.
        // A non-numeric second part throws NumberFormatException.
        Cursor c1 = db.rawQuery("select opcio from notificacionsgrups WHERE grup=?", new String[]{String.valueOf(grup)});
        String idgrup="";
        if(c1.moveToFirst()){
            idgrup=c1.getString(0);
        }else idgrup="_";
        String[] str = idgrup.split("_");
        Integer iddestina=str.length>1?Integer.parseInt(str[1]):0;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm dd/MM");
        String android_data = df.format(new Date());
        valors.put("data",android_data);
        valors.put("autor",usuari);
        valors.put("idautor",idusuari);
        // destina and grup are both the current group; idgrup keeps the whole opcio string.
        valors.put("destina",grup);
        valors.put("iddestina",iddestina);
        valors.put("idgrup",idgrup);
        valors.put("grup",grup);
        valors.put("tipus","informacio");
        valors.put("bupos","enviada");
        valors.put("idn", idn);
        valors.put("cenviada",0);
        valors.put("crebuda",0);
        valors.put("clectura",0);
        valors.put("respondre",0);
        db.insert("notificacions",null,valors);
        valors_text.put("texto",nota);
        valors_text.put("idn",idn);
        db.insert("notificacionstext",null,valors_text);
        // An encoded copy is used so that the grup field, still needed for rendering, keeps its
        // plain value.
        String grupx="";
        try {
            nota=URLEncoder.encode(nota, "UTF-8");
            grupx=URLEncoder.encode(grup, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // idgrup is sent as the raw opcio string without encoding.
        url=ip+"/centre"+ins+"/android/enviargcm.php?opcio=nova&ins="+ins+"&idn="+idn+"&destina="+grupx+"&idgrup="+idgrup+"&nota="+nota+"&iddestina="+iddestina+"&tipus=informacio&idautor="+idusuari+"&grup="+grupx+"&bupos=enviada";
        new enviarnota().execute(url);
    }

    @JavascriptInterface
    public void notifi_filtre(String grup) {
        Bundle b = new Bundle();
        b.putString("grup",grup);
        Intent notificefiltres=new Intent(this,notificacions.class);
        notificefiltres.putExtras(b);
        startActivity(notificefiltres);
    }


    /**
     * Expects a row with id 1 in dades. It fills ip, usuari, password, ins and idusuari. It
     * returns false, with a toast, when ip, usuari or password is empty or when there is no
     * database.
     */
    public boolean bdconsulta_dades(){
        boolean complet=false;
        if (db != null){
            Cursor c = db.rawQuery("select ip,usuari,password,ins,idusuari from dades where id='1'", null);
            c.moveToFirst();
            //0ip,1usuari,2password,3ins 4idusuari
            ip=c.getString(0);
            usuari=c.getString(1);
            password=c.getString(2);
            ins=c.getString(3);
            idusuari =c.getInt(4);
            complet=true;
            if("".equals(ip)||"".equals(usuari)||"".equals(password)){Toast.makeText(this, "Dades de connexió incompletes", Toast.LENGTH_SHORT).show();complet=false;}
        }else Toast.makeText(this, "Problemes de connexió amb la base de dades", Toast.LENGTH_SHORT).show();
        return complet;
    }

    /**
     * Downloads the user's notes from notificacions.php and stores them locally, counting them in
     * nreg. It then starts a fresh instance of the screen. The fields hold the note parsed most
     * recently.
     */
    class consultanotificacions extends AsyncTask<String, Void, String> {
        Integer nreg = 0;
        Activity activity = null;
        String data="",destina="",autor="",idn="",nota="",tipus="";
        /**
         * This idusuari shadows the activity's field, so parsing a note never changes the user id
         * used elsewhere.
         */
        Integer datanum=0,idautor=0,idusuari=0;
        Integer respondre=0;
        public consultanotificacions(Activity activity){
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download starts.
            Toast.makeText(activity, "Inici: recuperació notificacions", Toast.LENGTH_SHORT).show();
            return;
        }

        @Override
        protected String doInBackground(String... params) {
            // Parameters arrive as usuari, password, ip, ins. The path uses the activity's ins
            // field, and the query uses params[3], which onCreate sets to the same value.
            String ip = params[2];
            StringBuilder result = new StringBuilder();
            ContentValues valors = new ContentValues();
            ContentValues valors_text = new ContentValues();
            String url = ip+"/centre"+ins+"/android/notificacions.php?nombre="+URLEncoder.encode(params[0])+"&clave="+URLEncoder.encode(params[1])+"&ins="+params[3];
            try {
                // All spaces are stripped from the whole URL; the encoded query values hold none.
                url=url.replaceAll(" ", "");
                HttpURLConnection client = (HttpURLConnection) new URL(url).openConnection();
                client.setDoInput(true);
                // Only HTTP 200 is read; any other status leaves nreg at 0 and the local tables
                // unchanged.
                if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedInputStream inputStream = new BufferedInputStream(client.getInputStream());
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }
                    // Lines are joined without separators and the whole body must be one JSON
                    // array.
                    JSONArray js = new JSONArray(result.toString());
                    // Local notes are wiped only when more than one note arrives. With exactly
                    // one, it is added to the existing rows; with none, nothing changes.
                    if(js.length()>1){
                        db.execSQL("delete from notificacions WHERE id > 0");
                        db.execSQL("delete from notificacionstext WHERE id > 0");
                    }

                    for(int i=0;i<js.length();i++){
                        // nreg is counted before parsing, so if the third element lacks a key,
                        // nreg is 3, the first two stay inserted and the loop stops.
                        nreg++;
                        JSONObject jo=js.getJSONObject(i);
                        datanum = jo.getInt("datanum");
                        data = jo.getString("datastring");
                        destina = jo.getString("destina");
                        nota = jo.getString("nota");
                        autor = jo.getString("autor");
                        idautor = jo.getInt("idautor");
                        idn = jo.getString("idn");
                        idusuari = jo.getInt("idusuari");
                        tipus = jo.getString("tipus");
                        // The same ContentValues are reused, and every key is overwritten on each
                        // pass. Each fetched note is stored with respondre 1, in the author's group.
                        valors.put("data",data);
                        valors.put("grup",autor);
                        valors.put("idgrup","");
                        valors.put("bupos","rebuda");
                        valors.put("autor",autor);
                        valors.put("destina",destina);
                        valors.put("idautor",idautor);
                        valors.put("idn",idn);
                        valors.put("tipus",tipus);
                        valors.put("respondre",1);
                        // Delivery and read flags are not set here, so they take whatever defaults
                        // the table defines.
                        db.insert("notificacions",null,valors);
                        valors_text.put("idn",idn);
                        valors_text.put("texto",nota);
                        db.insert("notificacionstext",null,valors_text);
                    }
                }

            } catch (MalformedURLException e) {  e.printStackTrace();
            } catch (IOException e) {  e.printStackTrace();
            } catch (JSONException e) {e.printStackTrace();
            }
            // The count reaches onPostExecute as text.
            return String.valueOf(nreg);
        }

        @Override
        protected void onPostExecute(String nreg) {
            Toast.makeText(this.activity, "Notificacions recuperades:"+nreg, Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent(activity,notificacions.class));
        }
    }
    /**
     * Sends a GET request and returns the HTTP status, or 0 when the connection fails.
     */
    class enviarnota extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Integer resposta=0;
            try {
                HttpURLConnection client = (HttpURLConnection) new URL(params[0]).openConnection();
                // Asking for the response code is what actually performs the request.
                resposta=client.getResponseCode();
                client.disconnect();
            } catch (IOException e) {  e.printStackTrace();
            }
            return resposta;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 45 re-renders the current group from the local tables without marking
        // anything read or downloading.
        if (requestCode == 45)
        { //recarregar notificacions
            bdconsulta(grup);
        }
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
        getMenuInflater().inflate(R.menu.notificacions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Settings opens the same menu activity as the floating button.
        if (id == R.id.action_settings) {
            Intent mimenu=new Intent(this,menu.class);
            startActivity(mimenu);
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each drawer entry starts its own activity on top of this one; unknown items start
        // nothing. The drawer is closed in every case, and returning true marks the item as
        // selected.
        switch (item.getItemId()){
            case R.id.id_menu_agenda:
                startActivity(new Intent(this,agendae.class));
                break;
            case R.id.id_menu_documents:
                startActivity(new Intent(this,documents.class));
                break;
            case R.id.id_menu_expedient:
                startActivity(new Intent(this,assistencia.class));
                break;
            case R.id.id_menu_notificacions:
                startActivity(new Intent(this,notifi_grups.class));
                break;
            case R.id.id_menu_servidor:
                startActivity(new Intent(this,dadesservidor.class));
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
