// The start example: it does the host's part and no more. It starts the school's server stand-in
// (stubs/server), points entrada.ipserver at it, launches entrada under Robolectric (the stand-in
// host) and prints what the screen shows. Settings (-D): port (the stand-in's, 8089), and usuari and
// clave to log in with them and see the next screen.
package com.zaltenor.tdins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.Servidor;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The port comes from -Dport and defaults to 8089. The data path is relative to the
        // working directory. The constructor reads the rows and starts listening before it
        // returns.
        Servidor servidor = new Servidor(Integer.getInteger("port", 8089), "stubs/server/dades.txt");
        // Set before buildActivity, so the address is already in place when entrada's lifecycle
        // runs.
        entrada.ipserver = servidor.adreca();
        // AsyncTask background work runs on the calling thread. Results posted back to the main
        // looper still wait for idle() below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() drives create, start and resume, so the first screen is fully shown.
        entrada a = Robolectric.buildActivity(entrada.class).setup().get();
        mostra(a);
        // The login step runs only when -Dusuari is given. A missing clave is typed as an empty
        // password.
        String usuari = System.getProperty("usuari");
        if (usuari != null) {
            ((EditText) a.findViewById(R.id.usuarin)).setText(usuari);
            ((EditText) a.findViewById(R.id.passwordn)).setText(System.getProperty("clave", ""));
            System.out.println("== clic a Entrar");
            a.findViewById(R.id.sign_out_button).performClick();
            // Runs the main-looper messages queued by the click, such as AsyncTask completions,
            // before the screen is printed again.
            shadowOf(Looper.getMainLooper()).idle();
            mostra(a);
            // getNextStartedActivity removes the intent from the queue. mostra only peeks at it,
            // so it is still here.
            Intent seguent = shadowOf(a).getNextStartedActivity();
            // Only menu is built, from the same intent so it gets its extras. Any other next
            // screen is just printed.
            if (seguent != null && seguent.getComponent().getClassName().equals(menu.class.getName())) {
                mostra(Robolectric.buildActivity(menu.class, seguent).setup().get());
            }
        }
        servidor.atura();
    }

    private static void mostra(Activity a) {
        System.out.println("== pantalla " + a.getClass().getSimpleName());
        mostra(a.getWindow().getDecorView());
        // peek leaves the intent queued for start().
        Intent seguent = shadowOf(a).peekNextStartedActivity();
        // This is the latest toast of the whole run, so it is printed again on later screens.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // An intent without a component, such as an implicit one, is shown by its action.
        if (seguent != null) System.out.println("següent pantalla: " + (seguent.getComponent() != null ? seguent.getComponent().getShortClassName() : seguent.getAction()));
    }

    private static void mostra(View v) {
        // An invisible or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // WebView is tested before ViewGroup because WebView extends it. Otherwise its children
        // would be walked instead.
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            // Loaded HTML is flattened: "<p>a&nbsp;b</p>" prints as " a b ".
            if (url != null) System.out.println("web: " + url);
            else if (shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null)
                System.out.println("web: " + shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("(&nbsp;|\\s)+", " "));
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = ((TextView) v).getHint();
            // EditText and Button are TextViews too. An empty field prints its hint in brackets.
            if (t.length() > 0 || h != null) System.out.println(v.getClass().getSimpleName() + ": " + (t.length() > 0 ? t : "[" + h + "]"));
        } else if (v instanceof ViewGroup) {
            // Depth-first, in child order, so the output follows the layout.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) mostra(((ViewGroup) v).getChildAt(i));
        }
    }
}
