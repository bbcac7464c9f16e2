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

        bdconsulta(db);

        Bundle Parametros = intent.getExtras();
        Integer itipus;
        String link="";

        DateFormat dataFormat = new SimpleDateFormat("dd/MM HH:mm");

        String opcio=Parametros.getString("opcio");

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
                String idtx = Parametros.getString("idtext");

                sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('r"+idtx+"').style.color='#00c500'; })()");

                break;
            case 2:
                String idt = Parametros.getString("idtext");

                sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('l"+idt+"').style.color='#00c500'; })()");
                sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('r"+idt+"').style.color='#00c500'; })()");

                break;
            case 3:
                String idsl = Parametros.getString("idsala");
                String idst = Parametros.getString("idtext");

                String dt1 = dataFormat.format(new Date(Long.parseLong(idst)));

                queryCursor=db.rawQuery("select idsala,nomusuari,text,tipusm from salatext where id=?", new String[]{String.valueOf(idst)});

                String snm="",stx="",sti="";
                Integer tipus=0;

                if (queryCursor.moveToFirst())
                {
                    sti=queryCursor.getString(3);

                    snm=queryCursor.getString(1);

                    stx=queryCursor.getString(2);
                }
                queryCursor.close();

                queryCursor=db.rawQuery("select tipus from salanom where idsala=?", new String[]{String.valueOf(idsl)});

                if (queryCursor.moveToFirst())
                {
                    tipus=queryCursor.getInt(0);
                }
                queryCursor.close();

                String cl = ip + "/centre" + ins + "/android/enviargcm2.php?opcio=clectura&ins=" + ins + "&idtext="+idst+"&idsala="+idsl+"&idusuari="+idusuari;

                String backco="",s2="",s3="",s4="",s5="";

                // Known message types get a background colour; unknown ones get none
                switch (sti) {
                    case "informacio":
                        s2 = "#eef0ee;";
                        break;
                    case "incidencia":
                        s2 = "#eef0ee;";
                        break;
                    case "falta":
                        s2 = "#eef0ee;";
                        break;
                    case "expulsio":
                        s2 = "#eef0ee;";
                        break;
                    case "notapares":
                        s2 = "#eef0ee;";
                        break;
                }

                switch (sti) {
                    case "informacio":
                        backco = "informació";
                        break;
                    case "incidencia":
                        backco = "incidència";
                        break;
                    case "falta":
                        backco = "assistència";
                        break;
                    case "expulsio":
                        backco = "expulsió";
                        break;
                    case "notapares":
                        backco = "notapares";
                        break;
                }

                if (tipus==1)
                {
                    s3="<tr><td style='border-radius: 15px; background-color: "+s2+"'><span style='font-size:60%'>";
                    s4=dt1+" - <a style='text-decoration:none;' href=\"#\" onclick=\"android.notifi_filtre(\\'" + snm + "\\');\">" + snm + "</a></span>";
                }
                else
                {
                    s3="<tr><td style='border-radius: 15px; background-color: "+s2+"'><span style='font-size:60%'>";
                    s4=dt1+"</span>";
                }

                s5="<br><span style='font-size:60%'>"+backco+"</span><br><span style='font-size:60%'>"+stx+"</span>";

                String h=s3+s4+s5+"</td><td></td><td width='15%'></td></tr>";

                link="<table width='100%' cellpadding='5' border='0'>"+h+"</table>";

                String al="javascript:(function() { rowCount = document.getElementById('table_notifi').rows.length; document.getElementById('table_notifi').insertRow(rowCount).insertCell(0).innerHTML=\""+link.replace("\"", "\\\"")+"\";})()";

                sala_notificacions.wvHtml.loadUrl(al);

                break;
            case 4:
                String idsl2 = Parametros.getString("idsala");
                String idst2 = Parametros.getString("idtext");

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
