package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's web service (the calls of IxvilorService), so the app can run on this
 * machine. Users, locations and catalogs come from a JSON data file; sent records are kept in
 * memory. Start it with
 *   java -cp <classes>:<gson.jar> stubserver.StubServer [port] [data file]
 * (defaults 8080 and stubs/server/data.json) and point the app at it with the system property
 *   -Dsimsorgo.base_url=http://127.0.0.1:<port>/simsorgo2.php/aplicacion/
 * which API.BASE_URL reads.
 */
public class StubServer {

    private static final String BASE_PATH = "/simsorgo2.php/aplicacion/";
    private static final String NIVEL = "8";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final String apiKey;
    private final List<JsonObject> actividades = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private StubServer(JsonObject data) {
        this.data = data;
        this.apiKey = data.get("api_key").getAsString();
    }

    public static StubServer start(int port, String dataFile) throws IOException {
        String texto = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        StubServer s = new StubServer(new Gson().fromJson(texto, JsonObject.class));
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        s.server.createContext(BASE_PATH, s::atender);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** Copy of the records stored so far, in the order they arrived. */
    public List<JsonObject> getActividades() {
        synchronized (actividades) {
            List<JsonObject> copia = new ArrayList<>();
            for (JsonObject a : actividades) {
                copia.add(a.deepCopy());
            }
            return copia;
        }
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            // Path: BASE_PATH + name + "/" + nivel + "/" + api_key
            String[] partes = ex.getRequestURI().getPath().substring(BASE_PATH.length()).split("/", -1);
            if (partes.length != 3 || !partes[1].equals(NIVEL) || !partes[2].equals(apiKey)) {
                responder(ex, 404, "{\"error\":\"No encontrado.\"}");
                return;
            }
            String nombre = partes[0];
            boolean conocido = nombre.equals("login") || nombre.equals("getUbicaciones")
                    || nombre.equals("getFenologias") || nombre.equals("getTipos")
                    || nombre.equals("getEstimaciones") || nombre.equals("guardaActividad")
                    || nombre.equals("reenviarActividad");
            if (!conocido) {
                responder(ex, 404, "{\"error\":\"No encontrado.\"}");
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                responder(ex, 405, "{\"error\":\"Solo POST.\"}");
                return;
            }
            String cuerpo = leer(ex.getRequestBody());
            JsonElement respuesta;
            if (nombre.equals("login")) {
                respuesta = login(formulario(cuerpo));
            } else if (nombre.equals("getUbicaciones")) {
                respuesta = ubicaciones(formulario(cuerpo).get("user_id"));
            } else if (nombre.equals("getFenologias")) {
                respuesta = data.get("fenologias");
            } else if (nombre.equals("getTipos")) {
                respuesta = data.get("tipos");
            } else if (nombre.equals("getEstimaciones")) {
                respuesta = data.get("estimaciones");
            } else {
                respuesta = guardar(cuerpo, nombre.equals("reenviarActividad"));
            }
            responder(ex, 200, gson.toJson(respuesta));
        } catch (IllegalArgumentException e) {
            // Bad form encoding or a malformed field value.
            responder(ex, 400, "{\"error\":\"Solicitud inválida.\"}");
        } catch (RuntimeException e) {
            responder(ex, 500, "{\"error\":\"Error interno.\"}");
        }
    }

    private JsonObject login(Map<String, String> campos) {
        JsonObject usuario = usuarioPor("username", campos.get("user"));
        String password = campos.get("password");
        JsonObject r = new JsonObject();
        if (usuario == null || password == null || !password.equals(usuario.get("password").getAsString())) {
            r.addProperty("status", "0");
            return r;
        }
        r = usuario.deepCopy();
        r.remove("password");
        r.addProperty("status", "1");
        return r;
    }

    private JsonArray ubicaciones(String userId) {
        JsonArray r = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("ubicaciones")) {
            JsonObject u = e.getAsJsonObject();
            if (userId != null && userId.equals(u.get("user_id").getAsString())) {
                JsonObject copia = u.deepCopy();
                copia.remove("user_id");
                r.add(copia);
            }
        }
        return r;
    }

    /**
     * guardaActividad and reenviarActividad. A record is "held" when one stored has the same
     * user_id, imei and id (the id is the phone's Realm key, so it only identifies a record
     * together with the phone and its user). guardaActividad replaces a held record, because
     * EditActivity sends an edited record again through it; reenviarActividad refuses a held
     * one and stores only new ones.
     */
    private JsonObject guardar(String cuerpo, boolean reenvio) {
        JsonElement e;
        try {
            e = gson.fromJson(cuerpo, JsonElement.class);
        } catch (JsonParseException ex) {
            e = null;
        }
        if (e == null || !e.isJsonObject()) {
            return notificacion("0", "El cuerpo no es un registro JSON.", null);
        }
        JsonObject m = e.getAsJsonObject();
        Integer id = entero(m.get("id"));
        if (id == null) {
            return notificacion("0", "El registro no tiene id.", null);
        }
        String userId = texto(m.get("user_id"));
        if (userId == null || usuarioPor("user_id", userId) == null) {
            return notificacion("0", "El usuario no existe.", id);
        }
        String imei = texto(m.get("imei"));
        synchronized (actividades) {
            int i = 0;
            while (i < actividades.size()) {
                JsonObject a = actividades.get(i);
                if (userId.equals(texto(a.get("user_id"))) && id.equals(entero(a.get("id")))
                        && Objects.equals(imei, texto(a.get("imei")))) {
                    break;
                }
                i++;
            }
            if (i < actividades.size()) {
                if (reenvio) {
                    return notificacion("0", "El registro ya existe en el servidor.", id);
                }
                actividades.set(i, m);
            } else {
                actividades.add(m);
            }
        }
        return notificacion("1", "Se insertó el registro.", id);
    }

    private JsonObject notificacion(String status, String msj, Integer id) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("msj", msj);
        r.add("id_db_cel", gson.toJsonTree(id));
        return r;
    }

    private JsonObject usuarioPor(String campo, String valor) {
        if (valor == null) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (valor.equals(e.getAsJsonObject().get(campo).getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String texto(JsonElement e) {
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Integer entero(JsonElement e) {
        try {
            return e == null || !e.isJsonPrimitive() ? null : Integer.valueOf(e.getAsString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Map<String, String> formulario(String cuerpo) {
        Map<String, String> campos = new HashMap<>();
        try {
            for (String par : cuerpo.split("&")) {
                if (par.isEmpty()) {
                    continue;
                }
                int i = par.indexOf('=');
                String clave = i < 0 ? par : par.substring(0, i);
                String valor = i < 0 ? "" : par.substring(i + 1);
                campos.put(URLDecoder.decode(clave, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return campos;
    }

    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void responder(HttpExchange ex, int codigo, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(codigo, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
        StubServer s = start(port, dataFile);
        System.out.println("Servidor de prueba en " + s.getBaseUrl());
        System.out.println("Apunte la app con -Dsimsorgo.base_url=" + s.getBaseUrl());
    }
}
