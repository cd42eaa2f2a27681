// Stand-in for the company's web API (/api/*.php, /cnsulta_chferxs.php) and Google's web APIs
// (Directions, Distance Matrix, Geocoding), servers that can't be reached here. One small HTTP server
// on 127.0.0.1 at the port of Parametros.getUrl(); it does the work from what the callers send:
// accounts, sessions and device ids, registrations, operators, promo codes and request assignment,
// distance by great circle, duration at a fixed city speed, a straight route as an encoded
// polyline and an address made from the coordinates; photos (/imagenes/...) are one placeholder
// picture. State is kept in memory, loaded from datos.json.
package standin;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import control.Parametros;

import static standin.Json.obj;

public final class ServidorStandIn {

    /** City speed for driving durations, and Google's walking speed, in metres per second. */
    private static final double VELOCIDAD_CIUDAD = 30 / 3.6, VELOCIDAD_A_PIE = 5 / 3.6;
    private static final long ESPERA_BD_MS = 10000;

    private static HttpServer servidor;
    private static ExecutorService hilos;

    // State: drivers and clients (each a map of the fields the login answers, plus uid, dispositivo),
    // operators, promo codes, device tokens, promo codes used, request assignments.
    private static List<Map<String, Object>> choferes, clientes, operadores, promociones;
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Set<String> promosUsadas = new HashSet<>();
    private static final Map<String, String> asignadas = new HashMap<>();   // empresa/solicitud -> uid
    private static final Map<String, String[]> enCurso = new HashMap<>();   // uid -> {solicitud, empresa}
    private static final Object ASIGNACION = new Object();
    private static int ultimoIdChofer, ultimoIdCliente;

    private ServidorStandIn() {
    }

    /** Starts the server on 127.0.0.1 and the port of Parametros.getUrl(); a second call does nothing. */
    public static synchronized void iniciar() throws IOException {
        if (servidor != null) return;
        cargar();
        int puerto = URI.create(Parametros.getUrl()).getPort();
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto == -1 ? 80 : puerto), 0);
        servidor.createContext("/", ServidorStandIn::atender);
        hilos = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        servidor.setExecutor(hilos);
        servidor.start();
    }

    public static synchronized void detener() {
        if (servidor == null) return;
        servidor.stop(0);
        hilos.shutdownNow();
        servidor = null;
        hilos = null;
    }

    /** The seed drivers (with unidad, empresa, clave), for Semilla. */
    static synchronized List<Map<String, Object>> choferes() {
        cargar();
        return choferes;
    }

    /** Records the Firebase uid of a driver's sign-in account (Semilla, once the account exists). */
    static synchronized void fijarUid(String empresa, int unidad, String uid) {
        Map<String, Object> c = chofer(empresa, unidad);
        if (c != null) c.put("uid", uid);
    }

    @SuppressWarnings("unchecked")
    private static synchronized void cargar() {
        if (choferes != null) return;
        Map<String, Object> datos = (Map<String, Object>) Json.leer(leerDato("datos.json"));
        choferes = (List<Map<String, Object>>) datos.get("choferes");
        operadores = (List<Map<String, Object>>) datos.get("operadores");
        promociones = (List<Map<String, Object>>) datos.get("promociones");
        clientes = new ArrayList<>();
        for (Map<String, Object> c : choferes)
            ultimoIdChofer = Math.max(ultimoIdChofer, Integer.parseInt(c.get("id").toString()));
    }

    /** A data file beside this class: from the class path, else from stubs/standin under the working folder. */
    static String leerDato(String nombre) {
        try (InputStream in = ServidorStandIn.class.getResourceAsStream(nombre)) {
            if (in != null) return new String(leerTodo(in), StandardCharsets.UTF_8);
            return new String(Files.readAllBytes(new File("stubs/standin/" + nombre).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo leer " + nombre, e);
        }
    }

    private static byte[] leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static void atender(HttpExchange ex) throws IOException {
        String respuesta, tipo = "application/json; charset=UTF-8";
        int codigo = 200;
        try {
            String ruta = ex.getRequestURI().getPath();
            Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod()))
                p.putAll(parametros(new String(leerTodo(ex.getRequestBody()), StandardCharsets.UTF_8)));
            if (ruta.startsWith("/imagenes/")) {
                imagen(ex);
                return;
            }
            switch (ruta) {
                case "/api/login.php": respuesta = loginChofer(p); break;
                case "/api/registro_chofer.php": respuesta = registroChofer(p); break;
                case "/api/login_clte.php": respuesta = loginCliente(p); break;
                case "/api/registro_cliente.php": respuesta = registroCliente(p); break;
                case "/api/recuperarClaveCtle.php": respuesta = recuperarClave(p); tipo = "text/plain; charset=UTF-8"; break;
                case "/api/dvs.php": respuesta = token(p); break;
                case "/api/list_operadores.php": respuesta = operadores(p); break;
                case "/api/verificar_promo.php": respuesta = verificarPromo(p); break;
                case "/cnsulta_chferxs.php": respuesta = consultaChofer(p); break;
                // Google's web APIs refuse a request without a valid key; these three routes
                // ignore the key and every parameter they do not read. They answer status OK
                // whenever they answer at all, and bad input ends in the HTTP 500 text above
                // instead of a JSON status.
                case "/maps/api/directions/json": respuesta = direcciones(p); break;
                case "/maps/api/distancematrix/json": respuesta = matrizDistancias(p); break;
                case "/maps/api/geocode/json": respuesta = geocodificar(p); break;
                default:
                    codigo = 404;
                    respuesta = "No encontrado: " + ruta;
                    tipo = "text/plain; charset=UTF-8";
            }
        } catch (Exception e) {
            codigo = 500;
            respuesta = "Error: " + e;
            tipo = "text/plain; charset=UTF-8";
        }
        byte[] cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
    }

    /** The company's photos (/imagenes/...) are not here: every one is the same small grey picture. */
    private static void imagen(HttpExchange ex) throws IOException {
        byte[] png = java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(png);
        }
    }

    private static Map<String, String> parametros(String texto) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        if (texto == null) return p;
        for (String par : texto.split("&")) {
            if (par.isEmpty()) continue;
            int i = par.indexOf('=');
            String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    // ---------------------------------------------------------------- company web API

    private static String empresa(Map<String, String> p, String clave) {
        String e = p.get(clave);
        return e == null ? "" : e.replace(".com", "");
    }

    private static int entero(Object o) {
        try {
            return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, Object> chofer(String empresa, int unidad) {
        for (Map<String, Object> c : choferes)
            if (empresa.equals(c.get("empresa")) && entero(c.get("unidad")) == unidad) return c;
        return null;
    }

    private static Map<String, Object> buscar(List<Map<String, Object>> lista, String campo, String valor) {
        for (Map<String, Object> m : lista)
            if (valor != null && valor.equalsIgnoreCase(String.valueOf(m.get(campo)))) return m;
        return null;
    }

    private static String url(Object ruta) {
        String r = String.valueOf(ruta);
        return r.startsWith("/") ? Parametros.getUrl() + r : r;
    }

    private static String rechazo(String msj) {
        return Json.escribir(obj("cod", 1, "msj", msj));
    }

    /** ln=1 sign-in (answers the driver's data, the device id becomes the session's), ln=2 session check. */
    private static synchronized String loginChofer(Map<String, String> p) {
        String empresa = empresa(p, "emp"), uid = p.get("uid");
        if ("1".equals(p.get("ln"))) {
            Map<String, Object> c = chofer(empresa, entero(p.get("ndd")));
            if (c == null) return rechazo("La unidad no está registrada.");
            if (!Boolean.TRUE.equals(c.get("habilitado")))
                return rechazo("Su cuenta aún no ha sido habilitada. Comuníquese con la administración.");
            c.put("uid", uid);
            c.put("dispositivo", p.get("mmui"));
            return Json.escribir(obj("cod", 0, "id", String.valueOf(c.get("id")), "uid", uid,
                    "nombre", c.get("nombre"), "apellido", c.get("apellido"), "email", c.get("email"),
                    "telefono", c.get("telefono"), "imagen", url(c.get("imagen")), "img_car", url(c.get("img_car")),
                    "unidad", entero(c.get("unidad")), "vehiculo", c.get("vehiculo"), "modelo", c.get("modelo"),
                    "color", c.get("color"), "anio", entero(c.get("anio")), "placa", c.get("placa"),
                    "tipo_de_vehiculo", entero(c.get("tipo_de_vehiculo")), "identificador", c.get("dispositivo")));
        }
        Map<String, Object> c = buscar(choferes, "uid", uid);
        if (c == null || c.get("dispositivo") == null || !c.get("dispositivo").equals(p.get("mmui")))
            return rechazo("Su sesión fue iniciada en otro dispositivo.");
        return Json.escribir(obj("cod", 0));
    }

    /** A driver registered from the app waits to be enabled by the administration. */
    private static synchronized String registroChofer(Map<String, String> p) {
        String empresa = empresa(p, "empresa");
        int unidad = entero(p.get("unidad"));
        if (chofer(empresa, unidad) != null) return rechazo("La unidad " + unidad + " ya está registrada.");
        choferes.add(obj("id", String.valueOf(++ultimoIdChofer), "empresa", empresa, "unidad", unidad,
                "habilitado", false, "uid", p.get("key_id"), "nombre", p.get("nombre"), "apellido", p.get("apellido"),
                "email", p.get("email"), "telefono", p.get("telefono"), "imagen", p.get("urlFoto"),
                "img_car", p.get("urlCarro"), "vehiculo", p.get("vehiculo"), "modelo", p.get("modelo"),
                "color", p.get("color"), "anio", entero(p.get("anio")), "placa", p.get("matricula"),
                "tipo_de_vehiculo", entero(p.get("tipoDeVehiculo"))));
        return Json.escribir(obj("cod", 0, "msj", "Registro recibido. Comuníquese con la administración para habilitar su cuenta."));
    }

    /** ln=1 sign-in of a registered client (by uid, else by e-mail), ln=2 session check. */
    private static synchronized String loginCliente(Map<String, String> p) {
        String uid = p.get("uid");
        if ("1".equals(p.get("ln"))) {
            Map<String, Object> c = buscar(clientes, "uid", uid);
            if (c == null) c = buscar(clientes, "email", p.get("ndd"));
            if (c == null || !empresa(p, "emp").equals(c.get("empresa")))
                return rechazo("El correo no está registrado.");
            c.put("uid", uid);
            c.put("dispositivo", p.get("mmui"));
            return Json.escribir(obj("cod", 0, "id", c.get("id"), "uid", uid, "nombre", c.get("nombre"),
                    "apellido", c.get("apellido"), "email", c.get("email"), "telefono", c.get("telefono"),
                    "foto", url(c.get("foto")), "identificador", c.get("dispositivo")));
        }
        Map<String, Object> c = buscar(clientes, "uid", uid);
        if (c == null || c.get("dispositivo") == null || !c.get("dispositivo").equals(p.get("mmui")))
            return rechazo("Su sesión fue iniciada en otro dispositivo.");
        return Json.escribir(obj("cod", 0));
    }

    /** Registers a client; its device id (idmei) becomes the session's. */
    private static synchronized String registroCliente(Map<String, String> p) {
        String empresa = empresa(p, "empresa");
        Map<String, Object> existente = buscar(clientes, "email", p.get("email"));
        if (existente != null && empresa.equals(existente.get("empresa")))
            return rechazo("El correo " + p.get("email") + " ya está registrado.");
        int id = ++ultimoIdCliente;
        clientes.add(obj("id", id, "empresa", empresa, "uid", p.get("key_id"), "nombre", p.get("nombre"),
                "apellido", p.get("apellido"), "email", p.get("email"), "telefono", p.get("telefono"),
                "foto", p.get("foto"), "dispositivo", p.get("idmei")));
        return Json.escribir(obj("cod", 0, "id", id));
    }

    private static synchronized String recuperarClave(Map<String, String> p) {
        String email = p.get("email") == null ? "" : p.get("email").trim();
        if (buscar(clientes, "email", email) == null)
            return "El correo " + email + " no está registrado.";
        return "Se enviaron las instrucciones para recuperar su clave al correo " + email + ".";
    }

    /** Device token per company, uid and type (tip 0 detached, 1 client, 2 driver). */
    private static synchronized String token(Map<String, String> p) {
        tokens.put(empresa(p, "emp") + "/" + p.get("uid"), p.get("tip") + "/" + p.get("tn"));
        return Json.escribir(obj("cod", 0));
    }

    private static synchronized String operadores(Map<String, String> p) {
        List<Object> lista = new ArrayList<>();
        for (Map<String, Object> o : operadores)
            if (empresa(p, "smp").equals(o.get("empresa")))
                lista.add(obj("id", entero(o.get("id")), "nombre", o.get("nombre")));
        return Json.escribir(lista);
    }

    /** The client's check (uid, cod) and the driver's use of it (acc=2); each client uses a code once. */
    private static synchronized String verificarPromo(Map<String, String> p) {
        String uid = p.get("uid"), codigo = p.get("cod");
        if (uid == null || uid.isEmpty() || codigo == null || codigo.trim().isEmpty())
            return Json.escribir(obj("error", 0, "errorInt", 1, "msjInt", "No se pudo verificar el código."));
        Map<String, Object> promo = buscar(promociones, "codigo", codigo.trim());
        if (promo == null)
            return Json.escribir(obj("error", 1, "errorInt", 0, "msj", "El código promocional no es válido."));
        String uso = uid + "/" + promo.get("codigo_id");
        if (promosUsadas.contains(uso))
            return Json.escribir(obj("error", 1, "errorInt", 0, "msj", "Ya utilizó este código promocional."));
        if ("2".equals(p.get("acc"))) promosUsadas.add(uso);
        return Json.escribir(obj("error", 0, "errorInt", 0, "msj", "Código válido.", "tipo", entero(promo.get("tipo")),
                "codigo_id", entero(promo.get("codigo_id")), "descuento", ((Number) promo.get("descuento")).doubleValue()));
    }

    /**
     * A driver asks to take request servicio_key of company emp_servicio. A driver still on another
     * request gets estatus 2 with that request; a request taken by someone else, cancelled or gone gets
     * estatus 3; otherwise the request is assigned in respuesta/<emp_servicio> and the answer is estatus 1.
     */
    private static String consultaChofer(Map<String, String> p) {
        String uid = p.get("uid"), empresa = empresa(p, "emp"), clave = p.get("servicio_key"),
                empresaServicio = empresa(p, "emp_servicio");
        int unidad;
        synchronized (ServidorStandIn.class) {
            Map<String, Object> c = buscar(choferes, "uid", uid);
            if (c == null) return Json.escribir(obj("estatus", 3, "msj", "Unidad no registrada."));
            unidad = entero(c.get("unidad"));
        }
        // The database reads wait for the main looper, so they hold their own lock, not the class's.
        synchronized (ASIGNACION) {
            return asignar(uid, empresa, clave, empresaServicio, unidad);
        }
    }

    private static String asignar(String uid, String empresa, String clave, String empresaServicio, int unidad) {
        String[] actual = enCurso.get(uid);
        if (actual != null && !(actual[0].equals(clave) && actual[1].equals(empresaServicio))) {
            Object estado = leer(FirebaseDatabase.getInstance().getReference("solicitudes").child(actual[1]).child(actual[0]).child("estado"));
            int e = estado instanceof Number ? ((Number) estado).intValue() : -1;
            if (estado == SIN_RESPUESTA || (e >= 1 && e <= 5) || e == 9)
                return Json.escribir(obj("estatus", 2, "msj", "Tiene un servicio en curso. Se restaurará.",
                        "servicio_key", actual[0], "empresa", actual[1]));
            enCurso.remove(uid);
        }
        String asignado = asignadas.get(empresaServicio + "/" + clave);
        if (uid.equals(asignado)) return Json.escribir(obj("estatus", 1));
        if (asignado != null) return Json.escribir(obj("estatus", 3, "msj", "Servicio asignado a otra unidad."));
        Object solicitud = leer(FirebaseDatabase.getInstance().getReference("solicitudes").child(empresaServicio).child(clave));
        if (solicitud == null) return Json.escribir(obj("estatus", 3, "msj", "La solicitud ya no existe."));
        if (solicitud instanceof Map) {
            Object estado = ((Map<?, ?>) solicitud).get("estado");
            if (estado instanceof Number && ((Number) estado).intValue() != 1)
                return Json.escribir(obj("estatus", 3, "msj", ((Number) estado).intValue() == 0 || ((Number) estado).intValue() == 8
                        ? "La solicitud fue cancelada." : "Servicio asignado a otra unidad."));
        }
        Object respuestas = leer(FirebaseDatabase.getInstance().getReference("respuesta").child(empresaServicio));
        if (respuestas instanceof Map)
            for (Object r : ((Map<?, ?>) respuestas).values())
                if (r instanceof Map && clave.equals(((Map<?, ?>) r).get("id_solicitud")) && !uid.equals(((Map<?, ?>) r).get("id_taxista")))
                    return Json.escribir(obj("estatus", 3, "msj", "Servicio asignado a otra unidad."));
        Map<String, Object> respuesta = obj("id_solicitud", clave, "id_taxista", uid, "estado", 1,
                "unidad", unidad, "empresa", empresa, "fecha", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("respuesta").child(empresaServicio).push().setValue(respuesta);
        asignadas.put(empresaServicio + "/" + clave, uid);
        enCurso.put(uid, new String[]{clave, empresaServicio});
        return Json.escribir(obj("estatus", 1));
    }

    private static final Object SIN_RESPUESTA = new Object();

    /** One read of a database node; its callback comes on the main looper, so this waits for it. */
    private static Object leer(DatabaseReference ref) {
        final Object[] valor = {SIN_RESPUESTA};
        final CountDownLatch listo = new CountDownLatch(1);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valor[0] = dataSnapshot.getValue();
                listo.countDown();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listo.countDown();
            }
        });
        try {
            listo.await(ESPERA_BD_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return valor[0];
    }

    // ---------------------------------------------------------------- Google web APIs

    private static double[] punto(String texto) {
        // Only "lat,lng" text is read, and of a |-separated list only the first point. Google's
        // APIs also take addresses and place names, which throw NumberFormatException here and so
        // get the 500 answer.
        String[] s = texto.split("\\|")[0].split(",");
        return new double[]{Double.parseDouble(s[0].trim()), Double.parseDouble(s[1].trim())};
    }

    /** Great-circle distance in metres. */
    static double metros(double[] a, double[] b) {
        double f1 = Math.toRadians(a[0]), f2 = Math.toRadians(b[0]);
        double df = f2 - f1, dl = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static Map<String, Object> distancia(long m, boolean imperial) {
        String texto;
        if (imperial) {
            double millas = m / 1609.344;
            texto = millas < 0.1 ? Math.round(m * 3.28084) + " ft"
                    : millas < 100 ? String.format(Locale.US, "%.1f mi", millas) : Math.round(millas) + " mi";
        } else {
            texto = m < 1000 ? m + " m" : m < 100000 ? String.format(Locale.US, "%.1f km", m / 1000.0) : Math.round(m / 1000.0) + " km";
        }
        return obj("text", texto, "value", m);
    }

    private static Map<String, Object> duracion(long s, boolean espanol) {
        long min = Math.max(1, Math.round(s / 60.0)), h = min / 60;
        min %= 60;
        String texto = espanol
                ? (h > 0 ? h + " h" + (min > 0 ? " " : "") : "") + (min > 0 || h == 0 ? min + " min" : "")
                : (h > 0 ? h + (h == 1 ? " hour" : " hours") + (min > 0 ? " " : "") : "")
                  + (min > 0 || h == 0 ? min + (min == 1 ? " min" : " mins") : "");
        return obj("text", texto, "value", s);
    }

    private static long segundos(double metros, Map<String, String> p) {
        // Any mode other than walking, bicycling and transit included, is timed at the city
        // driving speed. Google times each mode on its own.
        return Math.round(metros / ("walking".equals(p.get("mode")) ? VELOCIDAD_A_PIE : VELOCIDAD_CIUDAD));
    }

    private static Map<String, Object> lugar(double[] x) {
        return obj("lat", x[0], "lng", x[1]);
    }

    /** An address made from the coordinates: street from the point, sector from its 0.01° cell. */
    private static String[] direccion(double[] x) {
        String calle = String.format(Locale.US, "Calle %.4f %.4f", x[0], x[1]);
        String sector = String.format(Locale.US, "Sector %.2f %.2f", x[0], x[1]);
        return new String[]{calle, sector, calle + ", " + sector + ", País"};
    }

    /** Polyline encoding of Google's Maps APIs. */
    static String polilinea(double[]... puntos) {
        StringBuilder sb = new StringBuilder();
        long latPrevia = 0, lngPrevia = 0;
        for (double[] x : puntos) {
            long lat = Math.round(x[0] * 1e5), lng = Math.round(x[1] * 1e5);
            codificar(lat - latPrevia, sb);
            codificar(lng - lngPrevia, sb);
            latPrevia = lat;
            lngPrevia = lng;
        }
        return sb.toString();
    }

    private static void codificar(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static String direcciones(Map<String, String> p) {
        double[] a = punto(p.get("origin")), b = punto(p.get("destination"));
        double m = metros(a, b);
        // Units are metric unless units=imperial, and only language=es gives Spanish text.
        // Google's default units follow the origin's country, and it answers in many languages.
        boolean imperial = "imperial".equals(p.get("units")), es = "es".equals(p.get("language"));
        Map<String, Object> dist = distancia(Math.round(m), imperial), dur = duracion(segundos(m, p), es);
        String linea = polilinea(a, b);
        // Google gives one leg per waypoint and several steps per leg. Here waypoints and
        // alternatives are ignored, so the answer is always one route with one leg of one step.
        Map<String, Object> paso = obj("distance", dist, "duration", dur, "start_location", lugar(a),
                "end_location", lugar(b), "polyline", obj("points", linea), "travel_mode",
                "walking".equals(p.get("mode")) ? "WALKING" : "DRIVING",
                "html_instructions", (es ? "Dirígete a " : "Head to ") + direccion(b)[0]);
        Map<String, Object> tramo = obj("distance", dist, "duration", dur, "start_address", direccion(a)[2],
                "end_address", direccion(b)[2], "start_location", lugar(a), "end_location", lugar(b),
                "steps", List.of(paso));
        Map<String, Object> ruta = obj("summary", direccion(b)[0], "legs", List.of(tramo),
                "overview_polyline", obj("points", linea));
        return Json.escribir(obj("routes", List.of(ruta), "status", "OK"));
    }

    private static String matrizDistancias(Map<String, String> p) {
        // Google can give each origin/destination pair its own status, such as ZERO_RESULTS or
        // NOT_FOUND. Here every element is OK.
        String[] origenes = p.get("origins").split("\\|"), destinos = p.get("destinations").split("\\|");
        boolean imperial = "imperial".equals(p.get("units")), es = "es".equals(p.get("language"));
        List<Object> filas = new ArrayList<>(), dirOrigenes = new ArrayList<>(), dirDestinos = new ArrayList<>();
        for (String d : destinos) dirDestinos.add(direccion(punto(d))[2]);
        for (String o : origenes) {
            double[] a = punto(o);
            dirOrigenes.add(direccion(a)[2]);
            List<Object> elementos = new ArrayList<>();
            for (String d : destinos) {
                double m = metros(a, punto(d));
                elementos.add(obj("distance", distancia(Math.round(m), imperial),
                        "duration", duracion(segundos(m, p), es), "status", "OK"));
            }
            filas.add(obj("elements", elementos));
        }
        return Json.escribir(obj("destination_addresses", dirDestinos, "origin_addresses", dirOrigenes,
                "rows", filas, "status", "OK"));
    }

    private static String geocodificar(Map<String, String> p) {
        // Only reverse geocoding by latlng is served. A forward lookup by address, which Google
        // accepts, leaves latlng null here and ends as a 500 answer.
        double[] x = punto(p.get("latlng"));
        String[] d = direccion(x);
        List<Object> componentes = List.of(
                obj("long_name", d[0] + ", " + d[1], "short_name", d[0], "types", List.of("route")),
                obj("long_name", d[1], "short_name", d[1], "types", List.of("locality", "political")),
                obj("long_name", "País", "short_name", "PA", "types", List.of("country", "political")));
        // Google may give several results at different precisions for one point. Here there is
        // always exactly one, marked APPROXIMATE.
        Map<String, Object> resultado = obj("address_components", componentes, "formatted_address", d[2],
                "geometry", obj("location", lugar(x), "location_type", "APPROXIMATE"), "types", List.of("route"));
        return Json.escribir(obj("results", List.of(resultado), "status", "OK"));
    }
}
