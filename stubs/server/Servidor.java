// Stand-in for the school's server (its PHP pages can't be had here): a small working replacement,
// JDK only. It answers the URLs the app calls from the rows of dades.txt beside it and from what
// earlier calls stored (in memory). Start: java stubs/server/Servidor.java [port] [data file]
// (port 8089 by default); it listens on 127.0.0.1 only.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Servidor {
    private static final Pattern CENTRE = Pattern.compile("/centre([^/]*)/android/([a-z0-9]+)\\.php");
    private static final String[] PAGINES = {"agendausuari", "agendausuaripares", "horaris", "guardies2",
            "guardiesfirmes", "controlllista", "preguntes", "tresum", "sessions", "assistencia", "tutoria",
            "tutorial", "wiki"};

    /** Every row: its kind (the first field of its line) under "taula", then its fields. */
    private final List<Map<String, String>> files = new ArrayList<>();
    private final HttpServer http;

    public Servidor(int port, String dades) throws IOException {
        for (String linia : Files.readAllLines(Paths.get(dades), StandardCharsets.UTF_8)) {
            if (linia.isBlank() || linia.startsWith("#")) continue;
            String[] camps = linia.split("\\|");
            Map<String, String> fila = new LinkedHashMap<>();
            fila.put("taula", camps[0].trim());
            for (int i = 1; i < camps.length; i++) {
                int igual = camps[i].indexOf('=');
                fila.put(camps[i].substring(0, igual).trim(), camps[i].substring(igual + 1).trim());
            }
            files.add(fila);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::respon);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Servidor s = new Servidor(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? args[1] : "stubs/server/dades.txt");
        System.out.println("Servidor a " + s.adreca());
    }

    public String adreca() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void atura() {
        http.stop(0);
    }

    /** The rows of one kind whose fields hold the given values (pairs of name, value). */
    public synchronized List<Map<String, String>> files(String taula, String... filtre) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> f : files) {
            boolean ok = taula.equals(f.get("taula"));
            for (int i = 0; ok && i < filtre.length; i += 2) ok = filtre[i + 1].equals(f.get(filtre[i]));
            if (ok) r.add(f);
        }
        return r;
    }

    private synchronized Map<String, String> afegeix(String taula, String... camps) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("taula", taula);
        for (int i = 0; i < camps.length; i += 2) f.put(camps[i], camps[i + 1] == null ? "" : camps[i + 1]);
        files.add(f);
        return f;
    }

    private Map<String, String> usuari(String usuari, String password) {
        List<Map<String, String>> u = files("usuari", "usuari", String.valueOf(usuari), "password", String.valueOf(password));
        return u.isEmpty() ? null : u.get(0);
    }

    private void respon(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) q.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        String cami = ex.getRequestURI().getPath();
        Matcher m = CENTRE.matcher(cami);
        String pagina = cami.equals("/insusuari.php") ? "insusuari" : m.matches() ? m.group(2) : "";
        int codi = 200;
        String tipus = "application/json";
        String cos;
        try {
            switch (pagina) {
                case "insusuari": cos = insusuari(q); break;
                case "guardiesdades": tipus = "text/plain"; cos = signar(q); break;
                case "drivecompartit": cos = llista(q, "carpeta", "ins", "nom", "http"); break;
                case "notificacionsgrups": cos = llista(q, "grup", "usuari", "grup", "opcio"); break;
                case "notificacions": cos = notificacions(q); break;
                case "enviargcm": tipus = "text/plain"; cos = enviargcm(q); break;
                case "enviargcm2": tipus = "text/plain"; cos = enviargcm2(q); break;
                case "salagestio": tipus = "text/plain"; cos = salagestio(q); break;
                case "salacontactes": tipus = "text/html"; cos = salacontactes(q, m.group(1)); break;
                case "notificacio": tipus = "text/html"; cos = notificacio(q); break;
                default:
                    tipus = "text/html";
                    if (List.of(PAGINES).contains(pagina)) {
                        Map<String, String> u = usuari(q.get("nombre"), q.get("clave"));
                        if (u == null) { codi = 403; cos = pag("Error", "<p>Usuari o contrasenya incorrectes</p>"); }
                        else cos = pagina(pagina, q, u);
                    } else { codi = 404; cos = pag("Error", "<p>Pàgina desconeguda: " + html(cami) + "</p>"); }
            }
        } catch (RuntimeException e) {
            codi = 400;
            tipus = "text/plain";
            cos = "Petició incorrecta: " + e;
        }
        byte[] b = cos.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipus + "; charset=UTF-8");
        ex.sendResponseHeaders(codi, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private String insusuari(Map<String, String> q) {
        String opcio = String.valueOf(q.get("opcio"));
        if (opcio.equals("canviregistrefire")) {
            Map<String, String> u = usuari(q.get("usuari"), q.get("password"));
            if (u == null) return "[]";
            afegeix("token", "usuari", u.get("usuari"), "idfire", q.get("idfire"));
            return "[{\"text\":" + json("Registre actualitzat per a " + u.get("nomusuari")) + "}]";
        }
        List<Map<String, String>> u = opcio.equals("google") ? files("usuari", "email", String.valueOf(q.get("email")))
                : opcio.equals("usuari") ? files("usuari", "usuari", String.valueOf(q.get("usuari")), "password", String.valueOf(q.get("clave")))
                : List.of();
        if (u.isEmpty()) return "[]";
        Map<String, String> f = u.get(0);
        afegeix("token", "usuari", f.get("usuari"), "idfire", q.get("idfire"));
        return "[{" + camps(f, "usuari", "password", "ins", "nomusuari", "foto", "idusuari", "tipou") + ",\"ip\":" + json(adreca()) + "}]";
    }

    private String signar(Map<String, String> q) {
        Map<String, String> u = usuari(q.get("nombre"), q.get("clave"));
        if (u == null) return "Usuari o contrasenya incorrectes";
        String hora = new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date());
        afegeix("signatura", "usuari", u.get("usuari"), "hora", hora);
        return "Entrada signada: " + hora;
    }

    /** The rows of a kind that share the given field with the user that nombre / clave name, as JSON. */
    private String llista(Map<String, String> q, String taula, String camp, String... camps) {
        Map<String, String> u = usuari(q.get("nombre"), q.get("clave"));
        if (u == null) return "[]";
        List<String> r = new ArrayList<>();
        for (Map<String, String> f : files(taula, camp, u.get(camp))) r.add("{" + camps(f, camps) + "}");
        return "[" + String.join(",", r) + "]";
    }

    private String notificacions(Map<String, String> q) {
        Map<String, String> u = usuari(q.get("nombre"), q.get("clave"));
        if (u == null) return "[]";
        List<String> r = new ArrayList<>();
        for (Map<String, String> f : files("nota", "iddestina", u.get("idusuari"))) {
            r.add("{" + camps(f, "datastring", "destina", "nota", "autor", "idn", "tipus") + ",\"datanum\":" + f.get("datanum")
                    + ",\"idautor\":" + f.get("idautor") + ",\"idusuari\":" + u.get("idusuari") + "}");
        }
        return "[" + String.join(",", r) + "]";
    }

    private String enviargcm(Map<String, String> q) {
        String opcio = String.valueOf(q.get("opcio"));
        if (opcio.equals("clectura")) {
            int n = 0;
            for (String idn : String.valueOf(q.get("idn")).split("_")) {
                if (!idn.isEmpty()) { afegeix("lectura", "idn", idn); n++; }
            }
            return "Notes llegides: " + n;
        }
        if (!opcio.equals("nova") && !opcio.equals("resposta")) throw new IllegalArgumentException("opcio " + opcio);
        List<Map<String, String>> autor = files("usuari", "idusuari", String.valueOf(q.get("idautor")));
        Date ara = new Date();
        afegeix("nota", "idn", q.get("idn"), "destina", q.get("destina"), "iddestina", q.get("iddestina"),
                "nota", q.get("nota"), "tipus", q.get("tipus"), "idautor", q.get("idautor"), "grup", q.get("grup"),
                "autor", autor.isEmpty() ? "" : autor.get(0).get("nomusuari"), "bupos", q.get("bupos"),
                "datanum", String.valueOf(ara.getTime() / 1000), "datastring", new SimpleDateFormat("HH:mm dd/MM").format(ara));
        return "Nota desada: " + q.get("idn");
    }

    private String enviargcm2(Map<String, String> q) {
        String opcio = String.valueOf(q.get("opcio"));
        String idtext = String.valueOf(q.get("idtext"));
        switch (opcio) {
            case "nova":
                afegeix("missatge", "idsala", q.get("idsala"), "idtext", idtext, "idusuari", q.get("idusuari"), "text", q.get("text"));
                return "Missatge desat: " + idtext;
            case "crebuda":
            case "clectura":
                afegeix(opcio, "idsala", q.get("idsala"), "idtext", idtext, "idusuari", q.get("idusuari"));
                return "Confirmació desada: " + idtext;
            default:
                throw new IllegalArgumentException("opcio " + opcio);
        }
    }

    private String salagestio(Map<String, String> q) {
        String opcio = String.valueOf(q.get("opcio"));
        String idsala = String.valueOf(q.get("idsala"));
        if (opcio.equals("nomsala")) {
            afegeix("sala", "idsala", idsala, "nomsala", q.get("nomsala"));
            return "Sala " + idsala + ": " + q.get("nomsala");
        }
        if (!opcio.equals("nova")) throw new IllegalArgumentException("opcio " + opcio);
        String[] codi = String.valueOf(q.get("codi")).split("_");
        List<Map<String, String>> membres = codi[0].equals("usuari") ? files("usuari", "idusuari", codi[1])
                : codi[0].equals("materia") ? files("materia", "codi", codi[1]) : files("ambit", "codi", codi[1]);
        if (membres.isEmpty()) throw new IllegalArgumentException("codi " + q.get("codi"));
        afegeix("membre", "idsala", idsala, "idautor", q.get("idautor"), "codi", q.get("codi"));
        return "Sala " + idsala + ": afegit " + q.get("codi");
    }

    /** The user's contacts: the other users of the school, its subjects and areas, each a link into the app. */
    private String salacontactes(Map<String, String> q, String ins) {
        String filtre = q.getOrDefault("opcio", "");
        List<Map<String, String>> autor = files("usuari", "idusuari", String.valueOf(q.get("idautor")));
        int idsala = 1;
        for (Map<String, String> f : files("sala")) idsala = Math.max(idsala, Integer.parseInt(f.get("idsala")) + 1);
        StringBuilder s = new StringBuilder("<table width='100%'>");
        for (String[] t : new String[][]{{"usuari", "idusuari", "nomusuari", "salausuari", "0"}, {"materia", "codi", "nom", "salamateria", "1"}, {"ambit", "codi", "nom", "salaambit", "1"}}) {
            if (!filtre.isEmpty() && !filtre.equals(t[0])) continue;
            s.append("<tr><th><a href='#' onclick=\"android.salafiltre('").append(t[0]).append("');\">").append(t[0]).append("</a></th></tr>");
            for (Map<String, String> f : files(t[0], "ins", ins)) {
                if (f == (autor.isEmpty() ? null : autor.get(0))) continue;
                String nom = js(f.get(t[2]));
                s.append("<tr><td><a href='#' onclick=\"android.").append(t[3]).append("('").append(idsala).append("','").append(js(f.get(t[1])))
                        .append("'); android.salanova('").append(idsala).append("','").append(nom).append("','").append(t[4]).append("');\">")
                        .append(html(f.get(t[2]))).append("</a></td></tr>");
            }
        }
        return pag("Contactes", s.append("</table>").toString());
    }

    private String notificacio(Map<String, String> q) {
        Map<String, String> u = usuari(q.get("usuari"), q.get("password"));
        if (u == null) return pag("Error", "<p>Usuari o contrasenya incorrectes</p>");
        String autor = js(u.get("nomusuari"));
        String destina = js(q.getOrDefault("destina", ""));
        String data = new SimpleDateFormat("HH:mm dd/MM").format(new Date());
        return pag("Nova notificació per a " + html(q.getOrDefault("destina", "")),
                "<textarea id='nota' style='width:100%'></textarea><br>"
                        + "<a href='#' onclick=\"androidnotifi.notifinova('" + autor + "','" + destina + "','" + data + "',document.getElementById('nota').value);\">envia</a> "
                        + "<a href='#' onclick=\"androidnotifi.tancarnota();\">tanca</a>");
    }

    /** A page of the user: the rows of that page for the user or the whole school, and what earlier calls stored. */
    private String pagina(String pagina, Map<String, String> q, Map<String, String> u) {
        StringBuilder s = new StringBuilder("<ul>");
        for (Map<String, String> f : files("pagina", "pagina", pagina)) {
            String per = f.getOrDefault("usuari", "");
            String opcio = f.getOrDefault("opcio", "");
            if ((per.isEmpty() || per.equals(u.get("usuari"))) && (opcio.isEmpty() || opcio.equals(q.get("opcio"))))
                s.append("<li>").append(html(f.get("text"))).append("</li>");
        }
        if (pagina.equals("guardiesfirmes")) {
            for (Map<String, String> f : files("signatura", "usuari", u.get("usuari"))) s.append("<li>Entrada signada: ").append(f.get("hora")).append("</li>");
        }
        return pag(pagina + " - " + html(u.get("nomusuari")), s.append("</ul>").toString());
    }

    private static String pag(String titol, String cos) {
        return "<html><head><meta charset='UTF-8'></head><body><h3>" + titol + "</h3>" + cos + "</body></html>";
    }

    private static String camps(Map<String, String> f, String... noms) {
        List<String> r = new ArrayList<>();
        for (String n : noms) r.add(json(n) + ":" + json(f.getOrDefault(n, "")));
        return String.join(",", r);
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String html(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String js(String s) {
        return html(String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'"));
    }
}
