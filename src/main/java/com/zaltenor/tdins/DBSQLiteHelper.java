/*
 * Defines and manages the local SQLite schema that the app's services and screens share. It holds
 * eleven tables: notifications, agenda entries, the user's server credentials (dades), chat rooms
 * (salanom, salatext, salaregistre) and shared drive links. Callers open it with a name and a
 * version. SQLiteOpenHelper runs onCreate on first open and onUpgrade whenever the stored version
 * differs from the one passed, and here onUpgrade drops every table and builds them again empty.
 */
package com.zaltenor.tdins;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBSQLiteHelper extends SQLiteOpenHelper {
    String sqlCreate1 = "create table notificacions (id integer primary key autoincrement,idn text not null,idgrup text not null,grup text not null,data text not null,lectura integer not null default '0',autor text not null,idautor integer not null default '0',destina text not null,iddestina integer not null default '0',tipus text not null,bupos text not null,respondre integer not null default '0',cenviada integer not null default '0',crebuda integer not null default '0',clectura integer not null default '0')";
    String sqlCreate2 = "create table agenda (id integer primary key autoincrement, autor integer not null default '0', idsincro integer not null default '0', idpc integer not null default '0', idagendapc integer not null default '0', datanum integer not null default '0', datastring text not null, nota text not null)";
    /**
     * Unlike the other tables, dades has no primary key or autoincrement, so its id is whatever
     * the inserting code writes; the services and agendae read only the row whose id is 1.
     */
    String sqlCreate3 = "create table dades (id integer, idusuari integer not null default '0', ins text not null, ip text not null, usuari text not null, password text not null, nomusuari text not null, foto text not null, tipou integer not null default '0')";
    String sqlCreate4 = "create table logagenda (id integer primary key autoincrement, idpc integer not null default '0', logdatastring text not null, logdatanum integer not null default '0')";
    String sqlCreate5 = "create table estat (id integer primary key autoincrement, estat text not null)";
    String sqlCreate6 = "create table notificacionstext (id integer primary key autoincrement, idn text not null, texto text not null)";
    String sqlCreate7 = "create table notificacionsgrups (id integer primary key autoincrement, grup text not null, opcio text not null)";
    String sqlCreate8 = "create table drivecompartit (id integer primary key autoincrement, editable integer not null default '0', actiu integer not null default '0', nom text not null, http text not null)";
    String sqlCreate10 = "create table salanom (id integer primary key autoincrement,idsala text not null,nomsala text not null,tipus integer not null default '0')";
    /**
     * salatext.id is text supplied by the server (the idtext of a message) rather than a local
     * autoincrement key, and salaregistre.idtext links delivery state back to it.
     */
    String sqlCreate11 = "create table salatext (id text not null,idsala text not null,text text not null,nomusuari text not null,mi integer not null default '0',tipusm text not null,llegit integer not null default '0',data text not null)";
    String sqlCreate12 = "create table salaregistre (id integer primary key autoincrement,idsala text not null,idtext text not null,er integer not null default '0',servidor integer not null default '0',receptor integer not null default '0',rllegit integer not null default '0')";
    //Contructor de clase
    public DBSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and version pass through unchanged; the callers shown use "tdins.db" and
        // version 4.
        super(context, name, factory, version);
    }
    //Cuando se crea la tabla
    @Override
    public void onCreate(SQLiteDatabase db) {
        //Creamos la tabla ejecutando el SQL sqlCreate
        db.execSQL(sqlCreate1);
        db.execSQL(sqlCreate2);
        db.execSQL(sqlCreate3);
        db.execSQL(sqlCreate4);
        db.execSQL(sqlCreate5);
        db.execSQL(sqlCreate6);
        db.execSQL(sqlCreate7);
        db.execSQL(sqlCreate8);
        db.execSQL(sqlCreate10);
        db.execSQL(sqlCreate11);
        db.execSQL(sqlCreate12);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change loses every table, including the saved credentials in dades, and
        // onCreate then starts from an empty database. Each DROP uses IF EXISTS, so a table absent
        // from the older schema does not make the upgrade throw.
        db.execSQL("DROP TABLE IF EXISTS notificacions");
        db.execSQL("DROP TABLE IF EXISTS notificacionsgrups");
        db.execSQL("DROP TABLE IF EXISTS notificacionstext");
        db.execSQL("DROP TABLE IF EXISTS agenda");
        db.execSQL("DROP TABLE IF EXISTS dades");
        db.execSQL("DROP TABLE IF EXISTS logagenda");
        db.execSQL("DROP TABLE IF EXISTS estat");
        db.execSQL("DROP TABLE IF EXISTS drivecompartit");
        db.execSQL("DROP TABLE IF EXISTS salanom");
        db.execSQL("DROP TABLE IF EXISTS salatext");
        db.execSQL("DROP TABLE IF EXISTS salaregistre");
        //Se crea la nueva versión de la tabla
        onCreate(db);
    }
}
