/*
 * Runs the app's entry screen: it checks for a complete stored server profile, signs the user in
 * when none exists, and handles notification payloads. bdconsulta loads the single dades row (id
 * 1) into ipe, usuarie, passworde and inse and counts how many are filled; 4 means configured.
 * With a full profile, onCreate re-sends the messaging token, saves incoming messages to salanom,
 * salaregistre and salatext, and opens a room or the menu. Otherwise Google or username sign-in
 * leads through updateUI to consultausuari, which fills dades from the server's JSON. A local
 * broadcast receiver updates the room WebView and reports receipt and read states.
 */
package com.zaltenor.tdins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class entrada extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "GoogleActivity";
    /**
     * Request code that ties the sign-in intent started in signIn to the branch that handles it in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    public static String act_activa = "entrada";
    /**
     * Id of the room opened from a notification; set in onCreate just before sala_notificacions is
     * started, and readable by other classes because it is public static.
     */
    public static String grup_actiu = "";
    /**
     * Base address for the account endpoints (insusuari.php). The per-school endpoints use ipe
     * from the dades row instead.
     */
    public static String ipserver = "https://servidor.example";

    private FirebaseAuth mAuth;

    private GoogleSignInClient mGoogleSignInClient;
    private TextView mStatusTextView;
    private TextView mDetailTextView;
    private ProgressBar circularProgressBar;
    private EditText passwordn, usuarin;

    /**
     * Email of the Google account, with spaces stripped; also shown in the invalid-account message
     * built by consultausuari.
     */
    private String uemail = "";
    /**
     * Diagnostic text filled by consultausuari on its background thread: "1" before the request,
     * "2" after an HTTP 200, then the raw body or the response code. It is shown when the account
     * is rejected.
     */
    private String udades = "";

    /**
     * Shared request URL, reassigned before each AsyncTask is started; each task gets its own copy
     * as params[0].
     */
    private String url;

    /**
     * Schema version passed to DBSQLiteHelper; the helper decides how an older database is
     * upgraded.
     */
    private int version_db = 4;
    private String nombre_db = "tdins.db";
    private SQLiteDatabase db = null;
    /**
     * Server-side user id read from dades by bdconsulta and appended to the receipt and read-state
     * URLs.
     */
    private Integer idusuari = 0;

    /**
     * ipe, inse, usuarie and passworde are only set by bdconsulta, and only from non-empty
     * columns. They stay null until a configured profile has been read.
     */
    private String ipe;
    private String inse;
    private String passworde;
    private String usuarie;
    private EditText password;
    private EditText ip;
    private EditText usuari;

    /**
     * Handles "notificacions" local broadcasts. It depends on the sala_notificacions WebView and
     * on ipe, inse and idusuari having been loaded by bdconsulta, which onCreate runs before any
     * broadcast can reach this activity's receiver.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String nomtipus;
            String dataf;
            Integer tipus=0;

            String idtext = intent.getStringExtra("idtext");
            // Used only for the notarebudarl branch, where idtext is also a millisecond timestamp:
            // it is parsed with Long.parseLong and shown as day/month hour:minute.
            SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM HH:mm");

            String autor = "";
            autor = intent.getStringExtra("autor");

            // A missing autor extra (null) also passes this check, because only the exact empty
            // string is rejected.
            if (!"".equals(autor)) {
                switch (intent.getStringExtra("opcio")) {
                    case "respostar":
                        // Colours the page element with id 'r'+idtext green. The id is escaped
                        // because it is spliced into a single-quoted JavaScript string.
                        sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('r" + escapeJs(idtext) + "').style.color='#00c500'; })()");
                        break;
                    case "respostal":
                        // The second state colours both the 'l' and 'r' markers, so it also
                        // implies the first.
                        sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('l" + escapeJs(idtext) + "').style.color='#00c500'; })()");
                        sala_notificacions.wvHtml.loadUrl("javascript:(function() { document.getElementById('r" + escapeJs(idtext) + "').style.color='#00c500'; })()");
                        break;
                    case "notarebudar":
                        String idsala = intent.getStringExtra("idsala");
                        // Tells the server that this device received the message (opcio=crebuda).
                        // The response is ignored.
                        url = ipe + "/centre" + inse + "/android/enviargcm2.php?opcio=crebuda&ins=" + inse + "&idtext=" + idtext + "&idsala=" + idsala + "&idusuari=" + idusuari;
                        new notificacio(entrada.this).execute(url);
                        break;
                    case "notarebudarl":
                        String idsala3 = intent.getStringExtra("idsala");
                        String data = formatoFecha.format(new Date(Long.parseLong(idtext)));

                        // Reads the stored message by id to rebuild its bubble. If no row matches,
                        // the type, author and text stay empty and an empty bubble is still
                        // appended.
                        Cursor fila = db.rawQuery("select idsala,nomusuari,text,tipusm from salatext where id=?", new String[]{idtext});
                        String tipusm="";
                        String nusuari="";
                        String missatges="";
                        if (fila.moveToFirst()) {
                            tipusm = fila.getString(3);
                            // Author name and message text are HTML-encoded, so markup in user
                            // content shows as text inside the table cell.
                            nusuari = TextUtils.htmlEncode(String.valueOf(fila.getString(1)));
                            missatges = TextUtils.htmlEncode(String.valueOf(fila.getString(2)));
                        }
                        fila.close();
                        String seleccionar1 = "select tipus from salanom where idsala=?";
                        fila = db.rawQuery(seleccionar1, new String[]{String.valueOf(idsala3)});

                        // The room type decides the header: type 1 shows the author and a label
                        // for the message type, while any other value, including the default 0 for
                        // an unknown room, shows only the date.
                        if (fila.moveToFirst()) {
                            tipus=fila.getInt(0);
                        }
                        fila.close();
                        String colorfon="";
                        String htmlmis="";

                        nomtipus="";

                        // Maps the stored tipusm to its display label. An unlisted type leaves the
                        // label empty and no background colour, which gives an empty style value.
                        switch (tipusm) {
                            case "notapares":
                                nomtipus="notapares";
                                colorfon="#eef0ee;";
                                break;
                            case "incidencia":
                                nomtipus="incidència";
                                colorfon="#eef0ee;";
                                break;
                            case "falta":
                                nomtipus="assistència";
                                colorfon="#eef0ee;";
                                break;
                            case "informacio":
                                nomtipus="informació";
                                colorfon="#eef0ee;";
                                break;
                            case "expulsio":
                                nomtipus="expulsió";
                                colorfon="#eef0ee;";
                                break;
                        }

                        if (tipus==1){
                            htmlmis = "<tr><td max-width='85%' style='border-radius: 15px; background-color: "  +colorfon + "'>" +
                                    "<span style='font-size:0.8em; color:rgb(200,200,200);'>" + data + " - " +
                                    nusuari + "</span>";
                            dataf = htmlmis + "<br>" +
                                    "<span style='font-size:0.7em'>" + nomtipus + "</span>";
                        }else{
                            htmlmis = "<tr><td max-width='85%' style='border-radius: 15px; background-color: "  +colorfon + "'>" +
                                    "<span style='font-size:0.8em; color:rgb(200,200,200);'>" + data + "</span>";
                            dataf = htmlmis;
                        }

                        // Finishes the row with two empty cells; the last one reserves 15% of the
                        // width on the right.
                        String datafin = dataf + "<br>" +
                                "<span style='font-size:1em'>" + missatges + "</span></td>" +
                                "<td></td>" +
                                "<td width='15%'></td>" +
                                "</tr>";
                        String html2 = "<table width='100%' cellpadding='5' border='0'>" + datafin + "</table>";

                        // Appends the bubble as a new last row of table_notifi. The whole HTML is
                        // passed through escapeJs because it becomes a double-quoted JavaScript
                        // string inside a javascript: URL. For example, a"b becomes a\"b.
                        sala_notificacions.wvHtml.loadUrl("javascript:(function() { rowCount = document.getElementById('table_notifi').rows.length; " +
                                "document.getElementById('table_notifi').insertRow(rowCount).insertCell(0).innerHTML=\"" +
                                escapeJs(html2) + "\";})()");

                        // Reports the message as read (opcio=clectura), after the bubble has been
                        // shown locally.
                        url = ipe + "/centre" + inse + "/android/enviargcm2.php?opcio=clectura&ins=" + inse + "&idtext=" + idtext + "&idsala=" + idsala3 + "&idusuari=" + idusuari;
                        new notificacio(entrada.this).execute(url);

                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrada);

        // Registered before anything else so broadcasts sent while this activity exists are
        // delivered; onDestroy unregisters the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("notificacions"));

        // Non-null when the activity is launched with notification extras; these choose between
        // opening a room and opening the menu.
        Bundle data = getIntent().getExtras();
        Intent i;

        mStatusTextView = (TextView) findViewById(R.id.status);
        mDetailTextView = (TextView) findViewById(R.id.detail);
        passwordn = (EditText) findViewById(R.id.passwordn);
        usuarin = (EditText) findViewById(R.id.usuarin);

        // Button listeners
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);

        // Opens or creates the local database. bdconsulta below needs it, and it makes sure a
        // dades row with id 1 exists.
        db = new DBSQLiteHelper(this, nombre_db, null, version_db).getWritableDatabase();

        circularProgressBar = (ProgressBar) findViewById(R.id.entrada_progressBar);

        // A result of 4 means ip, user, password and school code are all stored; anything less
        // starts the sign-in branch.
        int baddes = bdconsulta();
        if (baddes == 4) {
            String token = FirebaseInstanceId.getInstance().getToken();
            // Sends the current Firebase token with the stored credentials so the server can
            // update this device's registration; provisionalfire shows the server's reply as a
            // toast.
            url = ipserver + "/insusuari.php?opcio=canviregistrefire&idfire=" + token + "&usuari=" + URLEncoder.encode(usuarie) + "&password=" + URLEncoder.encode(passworde);
            if (comprobarConectividad(getApplicationContext()))
                new provisionalfire(entrada.this).execute(url);
            else
                Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();

            if(data != null) {
                // Stays 0 unless a message is stored and a room opened; a 0 at the end sends the
                // user to the menu instead.
                Integer reg=0;
                ContentValues registro = new ContentValues();
                ContentValues registro2 = new ContentValues();
                ContentValues salanom = new ContentValues();

                String idtext = data.getString("idtext");
                String autor = data.getString("autor");

                String misinfo = "informacio",
                        misinc = "incidencia",
                        misassis = "falta",
                        misun = "correu";
                String misexpulsio = "expulsio";
                String misnotapares = "notapares";
                String misrespostar = "crespostar";
                String misrespostal = "crespostal";

                // Message types that become a stored message. The reply types below only update
                // flags on an existing salaregistre row.
                if (String.valueOf(data.getString("tipus")).equals(misinfo) ||
                            String.valueOf(data.getString("tipus")).equals(misinc) ||
                            String.valueOf(data.getString("tipus")).equals(misassis) ||
                            String.valueOf(data.getString("tipus")).equals(misun) ||
                            String.valueOf(data.getString("tipus")).equals(misexpulsio) ||
                            String.valueOf(data.getString("tipus")).equals(misnotapares)) {

                    if (!"".equals(autor)) {
                        if (db != null) {
                            int existeix = 0;
                            reg++;

                            // Checks whether the room already has a salanom row; a missing row
                            // leaves existeix at 0 and the room is created below.
                            Cursor fila = db.rawQuery("select id from salanom where idsala=?", new String[]{String.valueOf(data.getString("idsala"))});
                            if (fila.moveToFirst()) {
                                existeix=fila.getInt(0);
                            }
                            fila.close();

                            // autor is underscore-separated: part 0 is the sender's name and part
                            // 1 the room type. For type "1" the room name is part 2, otherwise
                            // part 0, so "A_1_B" names the room "B" and "A_2_B" names it "A".
                            String[] matrix = autor.split("_");

                            if (existeix<1){
                                String nomp=autor;
                                String tipus = matrix[1];
                                if (tipus.equals("1")){
                                    nomp=matrix[2];
                                }else{
                                    nomp=matrix[0];
                                }
                                salanom.put("idsala", data.getString("idsala"));
                                salanom.put("nomsala", nomp);
                                salanom.put("tipus", tipus);
                                db.insert("salanom", null, salanom);
                            }

                            // Links the message id to its room with er set to 1. The receptor and
                            // rllegit flags set by the reply branches below live in this table.
                            registro.put("idtext", idtext);
                            registro.put("idsala", data.getString("idsala"));
                            registro.put("er", 1);
                            db.insert("salaregistre", null, registro);

                            // Stores the message body with mi and llegit set to 1 and an empty
                            // data string. The id is idtext, which the receiver later looks up to
                            // draw the bubble.
                            registro2.put("text", data.getString("msg"));
                            registro2.put("id", idtext);
                            registro2.put("idsala", data.getString("idsala"));
                            registro2.put("mi", 1);
                            registro2.put("llegit", 1);
                            registro2.put("data", "");
                            registro2.put("tipusm", data.getString("tipus"));
                            registro2.put("nomusuari",matrix[0]);
                            db.insert("salatext", null, registro2);
                        }

                        Bundle b = new Bundle();
                        b.putString("idsala", data.getString("idsala"));
                        // Records the open room before starting sala_notificacions, which receives
                        // the same id in its extras.
                        grup_actiu = data.getString("idsala");

                        i = new Intent(this, sala_notificacions.class);
                        i.putExtras(b);
                        startActivity(i);
                    }
                }
                // crespostar marks the message identified by idtext as received by the recipient
                // (receptor=1).
                if (String.valueOf(data.getString("tipus")).equals(misrespostar)) {
                    registro = new ContentValues();
                    registro.put("receptor", 1);
                    db.update("salaregistre", registro, "idtext=?", new String[]{String.valueOf(idtext)});
                }
                // crespostal marks it as read by the recipient (rllegit=1). Both reply types leave
                // reg at 0, so the menu opens afterwards.
                if (String.valueOf(data.getString("tipus")).equals(misrespostal)) {
                    registro = new ContentValues();
                    registro.put("rllegit", 1);
                    db.update("salaregistre", registro, "idtext=?", new String[]{String.valueOf(idtext)});
                }

                if (reg==0) {
                    i = new Intent(this, menu.class);
                    startActivity(i);
                }
            }else{
                i = new Intent(this, menu.class);
                startActivity(i);
            }
        }else {
            // Configure Google Sign In
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            // Client used by signIn, signOut and revokeAccess. It is only built in this branch,
            // when the stored profile is incomplete.
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            mAuth = FirebaseAuth.getInstance();

            // Uses any Firebase user left from a previous session, so a returning user skips the
            // Google dialog; null shows the sign-in button.
            updateUI(mAuth.getCurrentUser());
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate so broadcasts stop reaching the
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Progress marker in the detail view; updateUI later overwrites it.
        mDetailTextView.setText("2!" + requestCode);
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when the user cancels or Google sign-in fails, which
            // leads to updateUI(null) and shows the sign-in button again.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Log.w(TAG, "Google sign in failed", e);
                updateUI(null);
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential. The listener is bound to this
     * activity, so it is dropped if the activity stops before completion. Success passes the
     * Firebase user to updateUI, and failure shows a snackbar and resets the UI.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        mDetailTextView.setText("1!");
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Snackbar.make(findViewById(R.id.entrada_layout), "Authentication Failed.", Snackbar.LENGTH_SHORT).show();
                            updateUI(null);
                        }
                    }
                });
    }

    /**
     * Opens Google's account picker; the result comes back through onActivityResult with
     * RC_SIGN_IN.
     */
    private void signIn() {
        mDetailTextView.setText("Iniciant la identificació");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out of Firebase right away, and out of Google asynchronously; the UI resets once the
     * Google sign-out completes.
     */
    private void signOut() {
        mAuth.signOut();

        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    /**
     * Like signOut, but it also revokes the app's access to the Google account, so the next
     * sign-in asks for consent again.
     */
    private void revokeAccess() {
        // Firebase sign out
        mAuth.signOut();

        // Google revoke access
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    /**
     * Routes a signed-in user. If the stored profile is complete, the menu opens directly.
     * Otherwise the account email and messaging token go to the server, and consultausuari decides
     * from the reply. A null user resets the screen to the sign-in button.
     */
    private void updateUI(FirebaseUser user) {
        mDetailTextView.setText("3!");
        if (user != null) {

            int baddes = bdconsulta();
            Intent iprincipal;
            if (baddes == 4) {
                iprincipal = new Intent(this, menu.class);
                startActivity(iprincipal);
            }else{
                // Spaces are removed before the email is URL-encoded into the lookup request.
                uemail=user.getEmail().replaceAll(" ", "");
                String token = FirebaseInstanceId.getInstance().getToken();
                url = ipserver + "/insusuari.php?opcio=google&email=" + URLEncoder.encode(uemail) + "&idfire=" + URLEncoder.encode(token) + "&ip=" + ipserver;
                if (comprobarConectividad(getApplicationContext()))
                    new consultausuari(entrada.this).execute(url);
                else
                    Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
            }

            mStatusTextView.setText("Connectant amb el servidor. Un moment si us plau");
            mDetailTextView.setText("");


            // Hidden so the user cannot start a second sign-in while the server lookup is running.
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
        } else {
            mStatusTextView.setText("");
            mDetailTextView.setText("Inicia sessió \n\n Identifica`t");

            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.sign_in_button) {
            signIn();
        } else {
            // This button sends the typed username and password, rather than a Google account, to
            // the same lookup that consultausuari handles.
            if (i == R.id.sign_out_button){
                String token = FirebaseInstanceId.getInstance().getToken();

                url = ipserver + "/insusuari.php?opcio=usuari&usuari=" + URLEncoder.encode(usuarin.getText().toString()) + "&clave=" + URLEncoder.encode(passwordn.getText().toString()) + "&idfire=" + token + "&ip=" + ipserver;
                if (comprobarConectividad(getApplicationContext()))
                    new consultausuari(entrada.this).execute(url);
                else
                    Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fire-and-forget request for the receipt and read-state reports. The body is read but
     * onPostExecute ignores it, and failures are only printed.
     */
    class notificacio extends AsyncTask<String, Void, String> {

        Activity activity;
        String response = "";

        public notificacio(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                StringBuilder result = new StringBuilder();

                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Si la respuesta del Servidor fue satisfactoria
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = reader.readLine()) != null)
                        result.append(line);
                    reader.close();
                    response = result.toString();

                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            // Empty when the response is not 200 or an exception occurs.
            return response;
        }

        @Override
        protected void onPostExecute(String cadena) {
        }
    }

    /**
     * Re-registers the messaging token at start-up and shows the server's reply as a toast.
     */
    class provisionalfire extends AsyncTask<String, Integer, String> {

        Integer progress = 0;
        String nreg="0";

        Activity activity;

        public provisionalfire(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            circularProgressBar.setProgress(0);
            circularProgressBar.setMax(100);
            circularProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            circularProgressBar.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            ContentValues registro = new ContentValues();

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);

                // progress starts at 0, so this publishes 0 (0*10) and then leaves progress at 1;
                // the bar only shows activity.
                publishProgress(progress++ * 10);

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Si la respuesta del Servidor fue satisfactoria

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = reader.readLine()) != null)
                        result.append(line);

                    JSONArray respuesta = new JSONArray(result.toString());

                    if (respuesta.length() > 0) {
                        // Every element overwrites nreg, so only the last element's "text" is
                        // shown.
                        for(int f=0;f<respuesta.length();f++){
                            JSONObject jsonO = respuesta.getJSONObject(f);
                            nreg=jsonO.getString("text");
                        }
                    }else{
                        nreg="sense text";
                    }
                }else{
                    nreg="connexió fallida";
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                // After any exception nreg keeps its initial "0", and that is what the toast
                // shows.
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return nreg;
        }

        @Override
        protected void onPostExecute(String cadena) {
            circularProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(activity,cadena, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the account on the server and, on success, copies it into the dades row. Results:
     * "1" stored and the menu opens, "0" no match, "3" HTTP or parse failure. onPostExecute maps
     * these to screen changes.
     */
    class consultausuari extends AsyncTask<String, Integer, String> {

        Integer progress = 0;
        String nreg="0";

        Activity activity;

        public consultausuari(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            mStatusTextView.setText("Connectant amb el servidor");

            circularProgressBar.setProgress(0);
            circularProgressBar.setMax(100);
            circularProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            circularProgressBar.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder result = new StringBuilder();
            ContentValues registro = new ContentValues();

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Publishes 0 once, because progress is 0 before the increment.
                publishProgress(progress++ * 10);

                udades="1";

                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Si la respuesta del Servidor fue satisfactoria
                    udades="2";

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String line;
                    while ((line = reader.readLine()) != null)
                        result.append(line);
                    udades = result.toString();

                    JSONArray respuesta = new JSONArray(result.toString());

                    // Only the first array element is used. Its fields overwrite dades row 1,
                    // which bdconsulta always creates first, so the update has a row to change.
                    // The next bdconsulta then counts the profile as complete.
                    if (respuesta.length() > 0) {
                        JSONObject jsonO = respuesta.getJSONObject(0);

                        registro.put("usuari", jsonO.getString("usuari"));
                        registro.put("password", jsonO.getString("password"));
                        registro.put("ip", jsonO.getString("ip"));
                        registro.put("ins", jsonO.getString("ins"));
                        registro.put("nomusuari", jsonO.getString("nomusuari"));
                        registro.put("foto", jsonO.getString("foto"));
                        registro.put("idusuari", jsonO.getString("idusuari"));
                        registro.put("tipou", jsonO.getString("tipou"));
                        db.update("dades", registro, "id=1", null);

                        // An empty array means the server knows no such account; this is reported
                        // as an invalid email.
                        nreg="1";
                    }else{
                        nreg="0";
                    }
                }else {
                    nreg = "3";
                    udades=String.valueOf(urlConnection.getResponseCode());
                }
                urlConnection.disconnect();
            } catch (MalformedURLException e) {
                // A malformed URL leaves nreg at "0", so it is shown like an unknown account.
                e.printStackTrace();
            } catch (IOException e) {
                nreg = "3";
                e.printStackTrace();
            } catch (JSONException e) {
                nreg = "3";
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return nreg;
        }

        @Override
        protected void onPostExecute(String cadena) {
            circularProgressBar.setVisibility(View.INVISIBLE);
            Intent iprincipal;

            switch (cadena) {
                case "0":
                    // Shows the email and the udades diagnostic, and reveals the disconnect button
                    // so another account can be chosen.
                    mStatusTextView.setText("Compte de correu no vàlid: " + uemail + "\n" + udades);
                    findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);

                    break;
                case "3":
                    mStatusTextView.setText("Problemes amb la connexio");
                    break;
                case "1":
                    iprincipal = new Intent(activity, menu.class);
                    activity.startActivity(iprincipal);
                    break;
                // Any other string is shown as it stands; the codes above only produce "0", "1" or
                // "3".
                default:
                    mStatusTextView.setText(cadena);

            }
        }
    }

    /**
     * Escapes a value for a JavaScript string literal in either quote style. Backslash goes first
     * in the switch, so the escapes it adds are never doubled. U+2028 and U+2029 are escaped
     * because JavaScript treats them as line breaks. A null argument becomes the text "null"
     * through String.valueOf.
     */
    private static String escapeJs(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True only when an active network exists and reports itself connected. On false it also shows
     * the no-connection toast before returning.
     */
    public boolean comprobarConectividad(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (!isConnected) {
            Toast.makeText(this, "Ooops ! No hi ha connexió a Internet", Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns how many of ip, usuari, password and ins (columns 0–3) in dades row 1 are non-empty,
     * from 0 to 4, and caches them in fields. A row with only ip and usuari filled returns 2,
     * which sends updateUI down the server lookup.
     */
    public int bdconsulta() {
        int baddes=0;
        String seleccionar = "select ip,usuari,password,ins,nomusuari,idusuari from dades where id=1";
        Cursor fila = db.rawQuery(seleccionar, null);
        if (fila.moveToFirst()) {
            if(fila.getString(0).length()>0) {
                ipe=fila.getString(0);
                baddes++;
            }
            if(fila.getString(1).length()>0){
                usuarie=fila.getString(1);
                baddes++;
            }
            if(fila.getString(2).length()>0){
                passworde=fila.getString(2);
                baddes++;
            }
            if(fila.getString(3).length()>0){
                inse=fila.getString(3);
                baddes++;
            }
            // idusuari is read only when nomusuari (column 4) is non-empty. It does not count
            // toward baddes.
            if(fila.getString(4).length()>0) {
                idusuari=fila.getInt(5);
            }

        }else{
            // No row with id 1: all rows are cleared and one blank row with id 1 is inserted, so
            // consultausuari's update "id=1" always finds a row. The method returns 0.
            db.delete("dades", "id > 0", null);
            ContentValues registro = new ContentValues();
            registro.put("id",1);
            registro.put("ip","");
            registro.put("idusuari",0);
            registro.put("usuari","");
            registro.put("password","");
            registro.put("ins","");
            registro.put("nomusuari","");
            registro.put("foto","");
            db.insert("dades", null, registro);
        }
        fila.close();
        return baddes;
    }
}
