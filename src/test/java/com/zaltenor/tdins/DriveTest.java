/*
 * Checks the documents screens against the drivecompartit table and the test server. Each test
 * first calls entra from Prova. It then either seeds folders directly with SQL through carpeta or
 * calls documents_canvi's public methods, and reads the outcome back with consulta and the page
 * HTML. canvi builds a fresh documents_canvi on every call, so each step sees the table exactly as
 * the previous step left it.
 */
package com.zaltenor.tdins;

import static org.junit.Assert.*;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DriveTest extends Prova {

    private void carpeta(String nom, int actiu, int editable) {
        // The http value is a fixed base plus the name; actiu and editable are given as 0 or 1.
        db.execSQL("insert into drivecompartit (nom,http,actiu,editable) values (?,?,?,?)",
                new Object[]{nom, "https://drive.example/" + nom, actiu, editable});
    }

    private String id(String nom) {
        // This looks a folder up by name, so the names within one test must be unique.
        return consulta("select id from drivecompartit where nom=?", nom);
    }

    private documents_canvi canvi() {
        return Robolectric.buildActivity(documents_canvi.class).setup().get();
    }

    @Test
    public void documentsShowsActiveFolderOrOpensChange() {
        entra("pere");
        // With no folder at all, documents starts documents_canvi and finishes itself.
        documents buit = Robolectric.buildActivity(documents.class).setup().get();
        assertEquals(documents_canvi.class.getName(), seguent(buit).getComponent().getClassName());
        assertTrue(buit.isFinishing());
        carpeta("Claustre", 1, 0);
        documents d = Robolectric.buildActivity(documents.class).setup().get();
        assertEquals("https://drive.example/Claustre", url((WebView) d.findViewById(R.id.webView_documents)));
    }

    @Test
    public void addModifyChooseAndDeleteFolders() {
        entra("pere");
        // Each folder added becomes the active one, so after two adds only the second has actiu=1.
        canvi().driveafegir("Claustre", "https://drive.example/c");
        canvi().driveafegir("Tutoria", "https://drive.example/t");
        assertEquals("Tutoria", consulta("select group_concat(nom) from drivecompartit where actiu=1"));
        documents_canvi d = canvi();
        String llista = pagina(d.findViewById(R.id.webView_documents_canvi));
        assertTrue(llista.contains("id='driveactiunom' style='width:100%; font-size: 0.8em' value='Tutoria'"));
        // The inactive folder gets a driveactiu link with an unquoted id, and the active one gets
        // a driveeliminar link with a quoted id.
        assertTrue(llista.contains("android.driveactiu(" + id("Claustre") + ")") && llista.contains("android.driveeliminar('" + id("Tutoria") + "')"));
        // drivemodificar renames the active folder and changes its address, and the folder stays
        // active.
        d.drivemodificar("Tutoria 2n", "https://drive.example/t2");
        assertEquals("https://drive.example/t2", consulta("select http from drivecompartit where nom='Tutoria 2n' and actiu=1"));
        d.driveactiu(id("Claustre"));
        assertEquals("Claustre", consulta("select group_concat(nom) from drivecompartit where actiu=1"));
        d.driveeliminar(id("Tutoria 2n"));
        assertEquals("Claustre", consulta("select group_concat(nom) from drivecompartit"));
        // After a delete, documents_canvi starts itself again so that the list is redrawn.
        assertEquals(documents_canvi.class.getName(), seguent(d).getComponent().getClassName());
    }

    @Test
    public void deletingActiveFolderActivatesAnother() {
        entra("pere");
        carpeta("Claustre", 1, 0);
        carpeta("Tutoria", 0, 0);
        // Deleting the active folder activates the one left: Claustre was active and Tutoria was
        // not, so the result is Tutoria|1.
        canvi().driveeliminar(id("Claustre"));
        assertEquals("Tutoria|1", consulta("select nom||'|'||actiu from drivecompartit"));
    }

    @Test
    public void fetchReplacesOnlyNonEditableFolders() {
        entra("pere");
        carpeta("Vella", 0, 0);
        canvi().driveafegir("Meva", "https://drive.example/Meva");
        documents_canvi d = canvi();
        // A fetch drops the non-editable row Vella and keeps Meva, added by hand, next to the
        // folders the server returns; sorted by name that gives Claustre, Meva, Programacions.
        d.findViewById(R.id.button_documents_canvi).performClick();
        espera();
        assertEquals("Claustre,Meva,Programacions", consulta("select group_concat(nom) from (select nom from drivecompartit order by nom)"));
        assertEquals(documents_canvi.class.getName(), seguent(d).getComponent().getClassName());
    }

    @Test
    public void fetchToastWhenNoFoldersOrConnectionFails() {
        entra("pere");
        // A wrong stored password gives the no-data toast, while an address whose path the server
        // does not serve gives the connection toast.
        db.execSQL("update dades set password='dolenta' where id=1");
        canvi().findViewById(R.id.button_documents_canvi).performClick();
        espera();
        assertEquals("No hi ha dades a la base de dades", ShadowToast.getTextOfLatestToast());
        db.execSQL("update dades set ip=? where id=1", new Object[]{servidor.adreca() + "/cap"});
        canvi().findViewById(R.id.button_documents_canvi).performClick();
        espera();
        assertEquals("Problemes amb la connexió", ShadowToast.getTextOfLatestToast());
    }
}
