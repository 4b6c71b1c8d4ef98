/*
 * Talks to the household's server endpoint (Prefs.apiUrl) over HTTPS. The action and the display
 * language travel in the query, the token as a bearer header, bodies as JSON. Every reply is read
 * as a JSON object; a "warning" in it goes to S.warn. A refused or failed request raises
 * ApiException with the server's own error text when it gives one, otherwise a generic text
 * built from the HTTP status. Network failures (unknown host, TLS, timeouts) pass through as they
 * are, so callers can tell "offline" from "the server said no". Calls block: run them off the main
 * thread.
 */
package fr.ixtedor.consos;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Client de l'API mobile des consommations. */
final class Api {
    /** Erreur rapportée par le serveur (ou réponse HTTP inexploitable). */
    static final class ApiException extends Exception {
        final int status; final JSONObject json;
        ApiException(int status, String message, JSONObject json) { super(message); this.status = status; this.json = json; }
    }

    private final String url, token;

    Api(Prefs p) { this(p.apiUrl(), p.token()); }

    Api(String url, String token) { this.url = url; this.token = token; }

    JSONObject get(String action) throws Exception { return call(action, null); }

    JSONObject post(String action, JSONObject body) throws Exception { return call(action, body); }

    /** Échange le code d'appairage contre un jeton « pbo_… ». */
    JSONObject pair(String code, String device) throws Exception {
        return post("pair", new JSONObject().put("code", code).put("device", device));
    }

    /** Vérifie le jeton : compte, options de partage, version publiée. */
    JSONObject ping() throws Exception { return get("ping"); }

    /** GET sans corps, POST JSON sinon. */
    private JSONObject call(String action, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url + "?action=" + action + "&lang=" + S.lang()).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            int status = c.getResponseCode();
            String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
            JSONObject json;
            try { json = new JSONObject(text); } catch (JSONException e) { json = null; }
            if (json != null) S.warn(json);
            boolean ok = status >= 200 && status < 300;
            if (!ok && json != null && !json.optString("error", "").isEmpty())
                throw new ApiException(status, json.getString("error"), json);
            if (!ok && (status == 401 || status == 403))
                throw new ApiException(status, S.t(R.string.s_acces_refuse_par_le_serveur), json);
            if (json == null && (ok || !text.trim().isEmpty()))
                throw new ApiException(status, S.t(R.string.s_reponse_inattendue_du_serveur_http) + status + ")", null);
            if (!ok) throw new ApiException(status, S.t(R.string.s_erreur_http) + status, json);
            return json;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }
}
