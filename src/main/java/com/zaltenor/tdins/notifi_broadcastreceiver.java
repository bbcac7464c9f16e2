/*
 * Handles broadcasts about message states and updates the page shown in the static WebView held by
 * sala_notificacions. Each broadcast opens the local tdins.db, loads the server settings row into
 * the fields, and maps the "opcio" extra to a numeric action. Actions 1 and 2 recolour the marks
 * of the message named by "idtext". Action 3 reads that message from salatext and its room from
 * salanom and appends an HTML row for it to the page's table_notifi. The database helper is closed
 * at the end of every call.
 */
package com.zaltenor.tdins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class notifi_broadcastreceiver extends BroadcastReceiver
{
    /**
     * Refilled by bdconsulta on each onReceive; on a new receiver they stay null when dades has no
     * row with id 1.
     */
    private String ins;
    private String ip;
    private Integer idusuari;
    private String password;

    DBSQLiteHelper usdbh;
    SQLiteDatabase db;
    Cursor spareCursor;
    Cursor configCursor;
    Cursor queryCursor;

    Integer version_db = 4; String nombre_db = "tdins.db";

    @RequiresApi(api = Build.VERSION_CODES.CUPCAKE)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        usdbh = new DBSQLiteHelper(context, nombre_db, null, version_db);
        db = usdbh.getWritableDatabase();

        // The settings are read before any action, so ip, ins and idusuari are already set when a
        // server URL is built.
        bdconsulta(db);

        Bundle parametres = intent.getExtras();
        Integer itipus;
        String taula="";

        DateFormat dataFormat = new SimpleDateFormat("dd/MM HH:mm");

        // The extra selects the action: "respostal" becomes 2, for example, while any unlisted
        // text becomes -1, which matches no case below, and 0 matches an empty case, so both do
        // nothing.
        String opcio=parametres.getString("opcio");

        switch (opcio)
        {
            case "respostar":
                itipus=1;
                break;
            case "respostas":
                itipus=0;
                break;
            case "respostal":
                itipus=2;
                break;
            case "notarebudarl":
                itipus=3;
                break;
            case "notarebudar":
                itipus=4;
                break;
            default:
                itipus=-1;
        }

        switch (itipus)
        {
            case 0:
                break;
            case 1:
                String idtx = parametres.getString("idtext");

                // Colours green the element whose id is "r" followed by the text id (idtext 42
                // colours r42), in whatever page that WebView currently shows.
                sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('r"+idtx+"').style.color='#00c500'; })()");

                break;
            case 2:
                String idt = parametres.getString("idtext");

                // Colours both the l and r marks of the message, where action 1 colours only r.
                sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('l"+idt+"').style.color='#00c500'; })()");
                sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('r"+idt+"').style.color='#00c500'; })()");

                break;
            case 3:
                String idsl = parametres.getString("idsala");
                String idst = parametres.getString("idtext");

                // The text id is used twice: parsed as a millisecond timestamp for the dd/MM HH:mm
                // header, and as the salatext key; a non-numeric id throws NumberFormatException
                // here.
                String data = dataFormat.format(new Date(Long.parseLong(idst)));

                queryCursor=db.rawQuery("select idsala,nomusuari,text,tipusm from salatext where id=?", new String[]{String.valueOf(idst)});

                String nomusuari="",text="",tipusm="";
                Integer tipus=0;

                // With no matching salatext row, sender, text and type stay empty and a row with
                // only the date is still built.
                if (queryCursor.moveToFirst())
                {
                    tipusm=queryCursor.getString(3);

                    nomusuari=queryCursor.getString(1);

                    text=queryCursor.getString(2);
                }
                queryCursor.close();

                queryCursor=db.rawQuery("select tipus from salanom where idsala=?", new String[]{String.valueOf(idsl)});

                // A missing salanom row leaves tipus at 0, which shows no sender name below.
                if (queryCursor.moveToFirst())
                {
                    tipus=queryCursor.getInt(0);
                }
                queryCursor.close();

                String cl = ip + "/centre" + ins + "/android/enviargcm2.php?opcio=clectura&ins=" + ins + "&idtext="+idst+"&idsala="+idsl+"&idusuari="+idusuari;

                String nomtipus="",colorfon="",inicifila="",capcalera="",cos="";

                // Known message types get a background colour; unknown ones get none
                switch (tipusm) {
                    case "informacio":
                        colorfon = "#eef0ee;";
                        break;
                    case "incidencia":
                        colorfon = "#eef0ee;";
                        break;
                    case "falta":
                        colorfon = "#eef0ee;";
                        break;
                    case "expulsio":
                        colorfon = "#eef0ee;";
                        break;
                    case "notapares":
                        colorfon = "#eef0ee;";
                        break;
                }

                switch (tipusm) {
                    case "informacio":
                        nomtipus = "informació";
                        break;
                    case "incidencia":
                        nomtipus = "incidència";
                        break;
                    case "falta":
                        nomtipus = "assistència";
                        break;
                    case "expulsio":
                        nomtipus = "expulsió";
                        break;
                    case "notapares":
                        nomtipus = "notapares";
                        break;
                }

                // Only rooms of type 1 show the sender as a link to android.notifi_filtre; the \\'
                // sequences become plain single quotes once the outer JavaScript string literal is
                // read.
                if (tipus==1)
                {
                    inicifila="<tr><td style='border-radius: 15px; background-color: "+colorfon+"'><span style='font-size:60%'>";
                    capcalera=data+" - <a style='text-decoration:none;' href=\"#\" onclick=\"android.notifi_filtre(\\'" + nomusuari + "\\');\">" + nomusuari + "</a></span>";
                }
                else
                {
                    inicifila="<tr><td style='border-radius: 15px; background-color: "+colorfon+"'><span style='font-size:60%'>";
                    capcalera=data+"</span>";
                }

                cos="<br><span style='font-size:60%'>"+nomtipus+"</span><br><span style='font-size:60%'>"+text+"</span>";

                String fila=inicifila+capcalera+cos+"</td><td></td><td width='15%'></td></tr>";

                taula="<table width='100%' cellpadding='5' border='0'>"+fila+"</table>";

                // Every double quote in the table gets a backslash so the HTML can sit inside the
                // double-quoted JavaScript string; rows.length as the insert index puts the new
                // row after the current last one.
                String js="javascript:(function() { rowCount = document.getElementById('table_notifi').rows.length; document.getElementById('table_notifi').insertRow(rowCount).insertCell(0).innerHTML=\""+taula.replace("\"", "\\\"")+"\";})()";

                sala_notificacions.wvHtml.loadUrl(js);

                break;
            case 4:
                String idsl2 = parametres.getString("idsala");
                String idst2 = parametres.getString("idtext");

                String cr = ip + "/centre" + ins + "/android/enviargcm2.php?opcio=crebuda&ins=" + ins + "&idtext="+idst2+"&idsala="+idsl2+"&idusuari="+idusuari;

                break;
        }
        usdbh.close();
    }

    public void bdconsulta(SQLiteDatabase db)
    {
        String consulta;

        if(db!=null)
        {
            // Only the row with id 1 holds the settings; without it the fields keep their earlier
            // values.
            consulta="select ip,idusuari,password,ins from dades where id='1'";
            configCursor=db.rawQuery(consulta, null);

            if (configCursor.moveToFirst())
            {
                ip = configCursor.getString(0);
                idusuari = configCursor.getInt(1);
                password = configCursor.getString(2);
                ins = configCursor.getString(3);
            }
            configCursor.close();
        }
    }
}
