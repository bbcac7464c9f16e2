/*
 * Shows the notification groups screen: a toolbar-and-drawer activity whose content is HTML built
 * from the local tdins.db and drawn in a WebView. On creation it reads the server settings row and
 * starts the grups task. That task downloads the group list into notificacionsgrups and, when
 * done, calls consultagrups to render a contact picker plus one card per conversation group from
 * notificacions. The page calls back through the "android" JavaScript interface: picking a group
 * opens the notificacions activity for it, and a card's trash icon deletes that group's
 * notifications and texts from the database.
 */
package com.zaltenor.tdins;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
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

public class notifi_grups extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
{
    private String destina = "";

    private String push = "";
    private String usuari;
    private String ip;
    private String ins;
    private String password;

    /**
     * Shown while the grups task runs and while the WebView loads; it is assigned after the chrome
     * client is set, and that client reports progress only once a page loads.
     */
    private ProgressBar circularProgressBar;
    private RelativeLayout layout;

    DBSQLiteHelper usdbh;
    SQLiteDatabase db,dbn;

    Integer version_db = 4; String nombre_db = "tdins.db";

    @SuppressLint("JavascriptInterface")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifi_grups);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_menu_notifi_grups);

        // The floating button and the settings action both open the menu screen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(notifi_grups.this,menu.class);
                startActivity(intent);
            }
        });

        entrada.act_activa="notifi_grups";

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        wvHtml =(WebView) findViewById(R.id.webView_notifi_grups);

        wvHtml.setVerticalScrollBarEnabled(true);
        wvHtml.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach this activity as window.android; from API level 17 only the
        // @JavascriptInterface methods delete_grup and notifi_grups can be called.
        wvHtml.addJavascriptInterface(this, "android");

        wvHtml.setBackgroundColor(Color.TRANSPARENT);
        wvHtml.getSettings().setBuiltInZoomControls(true);
        wvHtml.getSettings().setDisplayZoomControls(false);

        wvHtml.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {

            }
        });

        wvHtml.setWebChromeClient(new WebChromeClient()
        {
            // setProgress(0) followed by incrementProgressBy(progreso) leaves the bar at progreso;
            // a report of 40, for example, shows 40 of 100.
            @Override
            public void onProgressChanged(WebView view, int progreso)
            {
                // Los valores posibles del parámetro progreso son del 0 al 100. Al valor 100 lo consideraremos como finalizado.

                notifi_grups.this.circularProgressBar.setProgress(0);
                notifi_grups.this.circularProgressBar.setVisibility(View.VISIBLE);

                // Incrementamos el progreso
                notifi_grups.this.circularProgressBar.incrementProgressBy(progreso);

                // At 100 the page is complete and the bar is removed from the layout.
                if (progreso == 100)
                {
                    notifi_grups.this.circularProgressBar.setVisibility(View.GONE);
                }
            }
        });

        // layout has to be found before canvifons, which sets its background.
        circularProgressBar =(ProgressBar) findViewById(R.id.grups_progressBar);
        layout = (RelativeLayout) findViewById(R.id.layout_notifi_grups);

        canvifons();

        usdbh = new DBSQLiteHelper(this, nombre_db, null, version_db);
        db = usdbh.getWritableDatabase();

        // Settings must load after the database opens and before execute, which passes usuari,
        // password, ip and ins as params 0 to 3.
        bdconsulta();

        grups n = new grups(this);

        n.execute(usuari,password,ip,ins);
    }

    public void canvifons()
    {
        // nextInt(f.length) returns 0 to 13, so each of the 14 backgrounds is equally likely and
        // the index is always valid.
        int[] f = {R.drawable.fondog0,R.drawable.fondog1,R.drawable.fondog2,R.drawable.fondog3,R.drawable.fondog4,R.drawable.fondog5,R.drawable.fondog6,R.drawable.fondog7,R.drawable.fondog8,R.drawable.fondog9,R.drawable.fondog10,R.drawable.fondog11,R.drawable.fondog12,R.drawable.fondog13};

        Random r = new Random();
        int c=r.nextInt(f.length);

        layout.setBackgroundResource(f[c]);
    }

    /**
     * Shows the page's alert text in a non-cancelable dialog and confirms the JsResult only when
     * OK is pressed; returning true reports the alert as handled.
     */
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        new AlertDialog.Builder(this)
                .setTitle("Mensaje")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        }).setCancelable(false)
                .create()
                .show();
        return true;
    }

    @SuppressWarnings("unused")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        // Shows the error description in a dialog titled onReceivedError, whose single Aceptar
        // button just dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(description)
                .setPositiveButton("Aceptar", null).setTitle("onReceivedError");

        builder.show();
    }

    /**
     * Loads the settings row with id 1 into the fields and returns how many of ip, usuari,
     * password and ins are not the empty string, from 0 to 4; with ip and usuari set and password
     * and ins empty, for example, it returns 2. With no row, the fields are left as they were and
     * 0 is returned.
     */
    public int bdconsulta()
    {
        String consulta="select ip,usuari,password,ins from dades where id='1'";
        Cursor dadesCursor=db.rawQuery(consulta, null);

        Integer plens=0;

        if (dadesCursor.moveToFirst())
        {
            ip = dadesCursor.getString(0);

            if (!"".equals(ip))
            {
                plens++;
            }

            usuari = dadesCursor.getString(1);

            if (!"".equals(usuari))
            {
                plens++;
            }

            password = dadesCursor.getString(2);

            if (!"".equals(password))
            {
                plens++;
            }

            ins = dadesCursor.getString(3);

            if (!"".equals(ins))
            {
                plens++;
            }
        }
        dadesCursor.close();
        return plens;
    }

    public void consultagrups()
    {
        // The page has two parts: a select built from notificacionsgrups, then, under a rule, one
        // card per group found in notificacions.
        String http="<table width='100%' cellpadding='2' border='0'>";


        //Contactes

        http=http+"<tr><td style=\"background-image: url('file:///android_asset/p3.svg'); background-size:100%; background-repeat:no-repeat;\"><strong>Contactes </strong> <select onChange='android.notifi_grups(this.value);' class='chat'><option value=''>&nbsp;</option> \n";

        // Options keep insertion order; names are HTML-encoded because they appear both in an
        // attribute and as text, and the blank first option lets choosing any real name fire
        // onChange.
        Cursor grupsCursor = db.rawQuery("select grup from notificacionsgrups order by id", null);

        if (grupsCursor.moveToFirst())
        {
            do
            {
                String nomGrup=TextUtils.htmlEncode(String.valueOf(grupsCursor.getString(0)));
                http=http+"<option value='"+nomGrup+"'>"+nomGrup+"</option> \n";

            }while(grupsCursor.moveToNext());
        }
        grupsCursor.close();

        http=http+"</select><br><span style='font-size:60%'>Selecciona a algú de la llista si vols enviar una notificació</span></td>";

        http=http+"</tr></table><br><hr> \n";

        http=http+"<table width='100%' cellpadding='2' border='0' style='table-layout:fixed; word-wrap: break-word;'><tr><td> \n";

        // Groups come out with the most recent notification first.
        grupsCursor = db.rawQuery("select DISTINCT grup from notificacions order by id desc", null);

        String grup="";

        if (grupsCursor.moveToFirst())
        {
            do
            {
                grup=grupsCursor.getString(0);
                String texto="";

                // The newest notification of the group supplies the date, the text key idn and the
                // card's div id.
                Cursor lastCursor=db.rawQuery("select DISTINCT id,idn,grup,data,idautor from notificacions where grup=? order by id desc limit 1", new String[]{String.valueOf(grup)});

                String data="";

                // Not checked, since grup was read from this same table and a matching row is
                // expected.
                lastCursor.moveToFirst();
                data=lastCursor.getString(3);

                Cursor detallCursor = db.rawQuery("select texto from notificacionstext where idn=?", new String[]{String.valueOf(lastCursor.getString(1))});

                if (detallCursor.moveToFirst())
                {
                    texto=detallCursor.getString(0);
                }
                detallCursor.close();

                // Counts, by stepping through the cursor, the unread notifications in the group
                // written by others; 3 such rows give a badge of 3, none leaves the badge empty.
                detallCursor = db.rawQuery("select id from notificacions where lectura='0' AND autor!=? AND grup=?", new String[]{String.valueOf(usuari), String.valueOf(lastCursor.getString(2))});
                Integer noleido=0;

                if (detallCursor.moveToFirst())
                {
                    do
                    {
                        noleido++;
                    }while(detallCursor.moveToNext());
                }
                detallCursor.close();

                String noleidoText;

                if (noleido>0)
                {
                    noleidoText=noleido.toString();
                }
                else
                {
                    noleidoText="";
                }

                // The div id is idg plus the newest notification's id, e.g. idg57; the trash link
                // passes it to hidelayer so only this card disappears.
                String iddiv="idg"+TextUtils.htmlEncode(String.valueOf(lastCursor.getString(0)));
                lastCursor.close();

                String grupHtml=TextUtils.htmlEncode(String.valueOf(grup));
                // The name sits inside a JavaScript literal inside an onclick attribute, so it is
                // JavaScript-escaped first and HTML-encoded second: O'Neil becomes O\'Neil, then
                // O\&#39;Neil in the markup, and the browser decodes the attribute back to O\'Neil
                // before the script reads O'Neil.
                String grupJs=TextUtils.htmlEncode(jsText(String.valueOf(grup)));

                http=http+"<div id='"+iddiv+"'><table width='100%' cellpadding='2' border='0' style='table-layout:fixed; word-wrap: break-word;'>";

                // The trash link hides the card at once and then asks delete_grup to remove the
                // group from the database; the page itself is not rebuilt.
                http=http+"<tr>"+
                        "<td style='border-radius: 15px; background-color: #eef0ee;'><span style='font-size:90%'><a style='text-decoration:none;' href=\"#\" onclick=\"android.notifi_grups('" + grupJs + "');\">" + grupHtml + "</a></span></td>"+
                        "<td align='right' width='30%'><span style='font-size:70%'>"+TextUtils.htmlEncode(String.valueOf(data))+"</span><a style='text-decoration:none;' href=\"#\" onclick=\"hidelayer('"+iddiv+"'); android.delete_grup('" + grupJs + "');\"> <img src='file:///android_asset/basura16.png' border='0'></a></td>"+
                        "</tr>"+
                        "<tr><td colspan='2'><span style='font-size:90%'>"+TextUtils.htmlEncode(String.valueOf(texto))+"</span>"+
                        " <span style='background-color:#CCAAFF;; font-size:70%'>"+noleidoText+"</span>"+
                        "</td></tr> ";

                http=http+"<tr><td colspan='2'></td></tr></table></div>";

            }while(grupsCursor.moveToNext());
        }
        grupsCursor.close();

        http=http+"</td></tr></table>";

        //Html web
        String htmlPre = "<html><head>"
                + "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                + "<link href='file:///android_asset/android.css'>"
                + "<script src='file:///android_asset/android.js'></script>"
                + "</head><body>";

        String htmlPost = "</body></html>";
        String body=htmlPre + "<table width='100%' border='0'><tr><td>" + http + "</td></tr></table>" + htmlPost;

        wvHtml.loadDataWithBaseURL("", body, "text/html", "UTF-8", "");
    }

    private static String jsText(String s)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch == '\\' || ch == '\'' || ch == '"')
            {
                b.append('\\').append(ch);
            }
            else if (ch < 0x20 || ch == '<' || ch == '>' || ch == '\u2028' || ch == '\u2029')
            {
                b.append(String.format("\\u%04x", (int) ch));
            }
            else
            {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /**
     * Called from page script on the WebView's background thread: deletes the text of every
     * notification in the group by its idn, then the notifications; a group with no rows deletes
     * nothing.
     */
    @JavascriptInterface
    public void delete_grup(String grup)
    {
        Cursor idnCursor = db.rawQuery("select idn from notificacions where grup=? order by id", new String[]{String.valueOf(grup)});

        if (idnCursor.moveToFirst())
        {
            do
            {
                db.execSQL("delete from notificacionstext where idn=?", new Object[]{String.valueOf(idnCursor.getString(0))});

            } while (idnCursor.moveToNext());

            db.execSQL("delete from notificacions where grup=?", new Object[]{String.valueOf(grup)});
        }
        idnCursor.close();
    }

    /**
     * Opens the notificacions screen with the chosen name as the grup extra; the blank contact
     * option passes an empty string.
     */
    @JavascriptInterface
    public void notifi_grups(String mensaje)
    {
        Bundle parametres = new Bundle();

        parametres.putString("grup", mensaje);

        Intent intent2 = new Intent(notifi_grups.this,notificacions.class);
        intent2.putExtras(parametres);
        startActivity(intent2);
    }

    /**
     * Assigned in onCreate; consultagrups renders into it.
     */
    WebView wvHtml;

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.notifi_grups, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            Intent i=new Intent(notifi_grups.this,menu.class);
            startActivity(i);
        }

        // Every item still goes on to the superclass handler after the settings check.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Intent i=null;

        // Each known item starts its screen, including a new copy of this one for notificacions;
        // any other id only closes the drawer.
        switch (id) {
            case R.id.id_menu_expedient:
                i=new Intent(notifi_grups.this,assistencia.class);
                startActivity(i);
                break;
            case R.id.id_menu_notificacions:
                i=new Intent(notifi_grups.this,notifi_grups.class);
                startActivity(i);
                break;
            case R.id.id_menu_agenda:
                i=new Intent(notifi_grups.this,agendae.class);
                startActivity(i);
                break;
            case R.id.id_menu_documents:
                i=new Intent(notifi_grups.this,documents.class);
                startActivity(i);
                break;
            case R.id.id_menu_servidor:
                i=new Intent(notifi_grups.this,dadesservidor.class);
                startActivity(i);
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Downloads the group list for the stored user, replaces the local notificacionsgrups rows
     * with it, then re-renders the page; it uses the activity's db, so it must start after
     * onCreate opens it.
     */
    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    class grups extends AsyncTask<String,Void,String>
    {
        String grup,opcio;
        Activity activity;
        /**
         * Number of group objects processed, returned as the task result.
         */
        Integer nreg=0;
        private HttpURLConnection con;

        public grups(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute()
        {
            Toast.makeText(activity, "Actualitzant la llista de grups", Toast.LENGTH_SHORT).show();

            notifi_grups.this.circularProgressBar.setProgress(0);
            notifi_grups.this.circularProgressBar.setMax(100);
            notifi_grups.this.circularProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            StringBuilder result = new StringBuilder();
            JSONObject jObject;
            ContentValues registro = new ContentValues();

            // Builds ip + /centre + ins + /android/notificacionsgrups.php, with the user name and
            // password URL-encoded.
            String php=params[2] + "/centre" + params[3] + "/android/notificacionsgrups.php?nombre=" + URLEncoder.encode(params[0]) + "&clave=" + URLEncoder.encode(params[1]) + "&ins="+params[3];

            // URLEncoder already turns spaces in the credentials into +, so the spaces removed
            // here come from ip or ins.
            php=php.replaceAll(" ", "");

            URL alink;
            try
            {
                alink = new URL(php);
                con = (HttpURLConnection) alink.openConnection();
                con.setDoInput(true);

                // Any status other than 200 leaves the stored groups untouched.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = new BufferedInputStream(con.getInputStream());

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        result.append(line);
                    }

                    JSONArray jArray = new JSONArray(result.toString());

                    // Old rows are cleared only when the server returns at least one group, so an
                    // empty array keeps the previous list; an object without grup or opcio throws
                    // JSONException, which stops the loop and keeps the rows inserted before it.
                    if (jArray.length()>0)
                    {
                        db.delete("notificacionsgrups","id > 0",null);
                    }

                    for (int i = 0; i < jArray.length(); i++) // Recorremos todos los grupos
                    {
                        nreg++;

                        jObject = jArray.getJSONObject(i);

                        grup=jObject.getString("grup");

                        opcio=jObject.getString("opcio");

                        // The same ContentValues is reused; both keys are overwritten on every
                        // pass, so nothing carries over from the previous group.
                        registro.put("grup",grup);

                        registro.put("opcio",opcio);

                        db.insert("notificacionsgrups",null,registro);
                    }
                    reader.close();
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (con != null)
                {
                    con.disconnect();
                }
            }

            // Errors are only printed, so the count can be 0 or stop short of the array length.
            return nreg.toString();
        }


        @Override
        protected void onPostExecute(String result)
        {
            // The page is rebuilt from the database whatever the download did, so after a failure
            // the previously stored groups are shown.
            notifi_grups.this.circularProgressBar.setVisibility(View.INVISIBLE);

            consultagrups();
        }
    }
}
