// Stand-in for the app's own backend (http://ws.backend.example, ws.cabservice.example, ws.ridesapp.example
// and ws.banner-host.example, port 7551): the REST calls of the app's asynctasks and synchroniser, the
// waiting screen's banner and the web pay page. Users, sessions, services, taxis and promo codes are kept
// in memory (taxis and promo codes seeded from stubs/data/backend.json). The SMS and mails it would send
// and the taxi and dispatch side are reached through its own /control calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackendStandIn implements HttpHandler {
    private static final List<String> STATES = Arrays.asList("REQUESTED", "ACCEPTED", "ON_ROAD", "PICK_UP_POINT", "HIRED",
            "DESTINATION", "PENDING_PAYMENT", "FINALIZED", "RATED", "CANCELLED");
    private static final List<String> CANCELLABLE = Arrays.asList("REQUESTED", "ACCEPTED", "ON_ROAD", "PICK_UP_POINT");
    private static final List<String> PAY_METHODS = Arrays.asList("CASH", "APP", "BUSINESS");
    private static final double TAXI_RANGE = 5000;

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class User {
        String id, name, email, phone, prefix, password, smsCode, appPassword, companyNumber, companyUser, companyPassword,
                cardDigits, promo, device;
        boolean validated;
    }

    private static final class Taxi {
        String id, license;
        double lat, lng;
    }

    private static final class Service {
        String id, userId, state, address, payMethod, paymentState;
        double lat, lng;
        Double fare;
        Date start;
        Taxi taxi;
        JSONObject request, cancellation, payment, vote; // what the app sent, as sent
    }

    private static final class Promo {
        String code;
        double discount;
        Date expiry;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // token -> user id
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Taxi> taxis = new LinkedHashMap<>();
    private final Map<String, Promo> promos = new HashMap<>();
    /**
     * Nothing is texted: each code stays here for GET /control/sms, which returns the newest one
     * sent to a phone.
     */
    private final List<String[]> sms = new ArrayList<>();   // phone, prefix, code
    /**
     * Nothing is mailed: password reminders stay here, and GET /control/mails lists every text
     * sent to an address, ignoring case.
     */
    private final List<String[]> mails = new ArrayList<>(); // email, text
    private final Random random = new SecureRandom();
    private int lastUser, lastService;
    private final byte[] banner;

    private BackendStandIn() throws Exception {
        reset();
        // The waiting screen's banner is one solid 120 by 40 JPEG, made once here and served at
        // /backoffice/banner/banner.jpg.
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++)
            for (int y = 0; y < 40; y++) image.setRGB(x, y, 0xF5C400);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        banner = out.toByteArray();
    }

    static HttpServer create() throws Exception {
        BackendStandIn handler = new BackendStandIn();
        return StandIns.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", StandIns.BACKEND_PORT), 0), handler);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] p = path.split("/");
            String id = p.length > 2 ? p[2] : null;
            String route = ex.getRequestMethod() + " " + path.replaceFirst("^/(users|services)/[^/]+", "/$1/*")
                    .replaceFirst("^/control/services/[^/]+", "/control/services/*");
            Object out;
            switch (route) {
                case "POST /sessions": out = login(ex); break;
                case "DELETE /sessions": sessions.remove(token(ex)); out = new JSONObject(); break;
                case "POST /users": out = register(ex); break;
                case "GET /users/*": User u = self(ex, id); out = withAccounts(userJson(u), u); break;
                case "PUT /users/*": out = updateUser(ex, id); break;
                case "PUT /users/*/password": out = changePassword(ex, id); break;
                case "POST /users/*/app_payment_password": out = setAppPassword(self(ex, id), null, StandIns.body(ex).optString("password")); break;
                case "PUT /users/*/app_payment_password": JSONObject b = StandIns.body(ex);
                    out = setAppPassword(self(ex, id), b.optString("current_password"), b.optString("new_password")); break;
                case "POST /users/*/sms_validation": out = validateSms(ex, id); break;
                case "PUT /users/*/phone": out = changePhone(ex, id); break;
                case "POST /users/*/promo_codes": out = promoCode(ex, id); break;
                case "GET /users/*/services": out = new JSONObject().put("services", activeServices(self(ex, id))); break;
                case "POST /password_reminders": out = remindPassword(ex); break;
                case "GET /taxis": out = nearTaxis(ex); break;
                case "POST /services": out = requestService(ex); break;
                case "POST /services/*/cancellations": out = cancel(ex, id); break;
                case "PUT /services/*/cancel_pay_by_app": own(ex, id).payMethod = "CASH"; out = new JSONObject(); break;
                case "POST /services/*/payments": out = pay(ex, id); break;
                case "POST /services/*/votes": out = vote(ex, id); break;
                case "POST /devices": auth(ex).device = StandIns.body(ex).optString("registration_id"); out = new JSONObject(); break;
                case "GET /backoffice/banner/banner.jpg": StandIns.send(ex, 200, "image/jpeg", banner); return;
                case "GET /secure/payment.php": case "POST /secure/payment.php": payPage(ex); return;
                case "GET /control/sms": out = lastSms(StandIns.query(ex).get("phone")); break;
                case "GET /control/mails": out = mailsTo(StandIns.query(ex).get("email")); break;
                case "POST /control/services/*": out = dispatch(ex, p[3]); break;
                case "GET /control/services/*": out = received(p[3]); break;
                case "GET /control/devices": out = new JSONObject().put("registration_id", byEmail(StandIns.query(ex).get("email")).device); break;
                case "POST /control/reset": reset(); out = new JSONObject(); break;
                default: throw new ApiError(404, "Recurso no encontrado");
            }
            StandIns.json(ex, 200, out.toString());
        } catch (ApiError e) {
            StandIns.json(ex, e.status, "{\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (Exception e) {
            e.printStackTrace();
            StandIns.json(ex, 500, "{\"message\":\"Error interno del servidor\"}");
        } finally {
            ex.close();
        }
    }

    /**
     * Clears users, sessions, services, SMS and mails, and reseeds taxis (moved ones included) and
     * promo codes from backend.json. Ids keep counting, because lastUser and lastService are not
     * reset. Each promo code expires valid_days after this call, so a code seeded with 0 days
     * lapses as soon as that moment passes.
     */
    private void reset() throws Exception {
        users.clear();
        sessions.clear();
        services.clear();
        sms.clear();
        mails.clear();
        taxis.clear();
        promos.clear();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StandIns.dataFile("backend.json"))), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("taxis");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Taxi t = new Taxi();
            t.id = o.getString("id");
            t.license = o.getString("license_number");
            t.lat = o.getDouble("latitude");
            t.lng = o.getDouble("longitude");
            taxis.put(t.id, t);
        }
        list = data.getJSONArray("promo_codes");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Promo promo = new Promo();
            promo.code = o.getString("code").toUpperCase(Locale.ROOT);
            promo.discount = o.getDouble("discount");
            Calendar expiry = Calendar.getInstance();
            expiry.add(Calendar.DAY_OF_MONTH, o.getInt("valid_days"));
            promo.expiry = expiry.getTime();
            promos.put(promo.code, promo);
        }
    }

    // --- users and sessions

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static String token(HttpExchange ex) {
        String h = header(ex, "Authorization");
        return h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private User auth(HttpExchange ex) {
        String id = sessions.get(token(ex));
        if (id == null || !users.containsKey(id)) throw new ApiError(401, "La sesión no es válida, vuelva a iniciar sesión");
        return users.get(id);
    }

    private User self(HttpExchange ex, String id) {
        User u = auth(ex);
        if (!u.id.equals(id)) throw new ApiError(403, "No tiene permiso para esta operación");
        return u;
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new ApiError(404, "Usuario no encontrado");
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private JSONObject login(HttpExchange ex) throws Exception {
        String h = header(ex, "Authorization");
        User u = null;
        if (h.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
            int i = credentials.indexOf(':');
            u = i < 0 ? null : byEmail(credentials.substring(0, i));
            if (u != null && !u.password.equals(credentials.substring(i + 1))) u = null;
        }
        if (u == null) throw new ApiError(401, "El email o la contraseña no son correctos");
        String token = UUID.randomUUID().toString();
        sessions.put(token, u.id);
        return withAccounts(new JSONObject().put("token", token).put("user", userJson(u)), u).put("services", activeServices(u));
    }

    private static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("name", u.name).put("phone", u.phone).put("phone_prefix", u.prefix)
                .put("email", u.email).put("has_app_payment_passcode", u.appPassword != null);
    }

    private static JSONObject withAccounts(JSONObject o, User u) throws Exception {
        if (u.companyNumber != null) o.put("company_account", new JSONObject().put("number", u.companyNumber).put("user", u.companyUser));
        return o.put("payment_info", new JSONObject().put("cardLastDigits", u.cardDigits == null ? "" : u.cardDigits).put("active", u.cardDigits != null));
    }

    private JSONObject register(HttpExchange ex) throws Exception {
        JSONObject b = StandIns.body(ex);
        if (byEmail(b.getString("email")) != null) throw new ApiError(400, "Ya existe un usuario con ese email");
        User u = new User();
        u.id = String.valueOf(++lastUser);
        u.name = b.getString("name");
        u.email = b.getString("email");
        u.phone = b.getString("phone");
        u.prefix = b.getString("phone_prefix");
        u.password = b.getString("password");
        users.put(u.id, u);
        sendSms(u);
        return new JSONObject().put("id", u.id);
    }

    private void sendSms(User u) {
        // A random code of four digits, zero-padded (42 gives "0042"), kept on the user and in sms
        // in place of a real text. A new code replaces the old one, so validateSms accepts only
        // the latest.
        u.smsCode = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        sms.add(new String[]{u.phone, u.prefix, u.smsCode});
    }

    private JSONObject validateSms(HttpExchange ex, String id) throws Exception {
        User u = user(id);
        if (!StandIns.body(ex).optString("code").equals(u.smsCode)) throw new ApiError(400, "El código de validación no es correcto");
        u.validated = true;
        return new JSONObject();
    }

    private JSONObject changePhone(HttpExchange ex, String id) throws Exception {
        User u = user(id);
        if (u.validated) throw new ApiError(400, "El teléfono ya está validado");
        JSONObject b = StandIns.body(ex);
        u.phone = b.getString("phone");
        u.prefix = b.optString("phone_prefix", u.prefix);
        sendSms(u);
        return new JSONObject();
    }

    private JSONObject remindPassword(HttpExchange ex) throws Exception {
        User u = byEmail(StandIns.body(ex).optString("email"));
        if (u == null) throw new ApiError(400, "No hay ningún usuario con ese email");
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        u.password = password.toString();
        mails.add(new String[]{u.email, "Hola " + u.name + ", su nueva contraseña es: " + u.password});
        return new JSONObject();
    }

    private JSONObject updateUser(HttpExchange ex, String id) throws Exception {
        User u = self(ex, id);
        JSONObject b = StandIns.body(ex);
        JSONObject company = b.optJSONObject("company_account");
        if (company != null) {
            u.companyNumber = company.optString("number");
            u.companyUser = company.optString("user");
            u.companyPassword = company.optString("password");
        } else {
            if (!u.password.equals(b.optString("password"))) throw new ApiError(400, "La contraseña no es correcta");
            String email = b.optString("email").trim();
            User other = byEmail(email);
            if (other != null && other != u) throw new ApiError(400, "Ya existe un usuario con ese email");
            if (!email.isEmpty()) u.email = email;
            if (!b.optString("name").trim().isEmpty()) u.name = b.getString("name");
        }
        return withAccounts(userJson(u), u);
    }

    private JSONObject changePassword(HttpExchange ex, String id) throws Exception {
        User u = self(ex, id);
        JSONObject b = StandIns.body(ex);
        if (!u.password.equals(b.optString("old_password"))) throw new ApiError(400, "La contraseña actual no es correcta");
        if (b.optString("new_password").isEmpty()) throw new ApiError(400, "La nueva contraseña no es válida");
        u.password = b.getString("new_password");
        return new JSONObject();
    }

    // current is null when the password is created.
    private JSONObject setAppPassword(User u, String current, String password) {
        if (current != null && (u.appPassword == null || !u.appPassword.equals(current)))
            throw new ApiError(400, "La contraseña de pago actual no es correcta");
        if (password.length() != 4) throw new ApiError(400, "La contraseña de pago debe tener 4 caracteres");
        u.appPassword = password;
        return new JSONObject();
    }

    private JSONObject promoCode(HttpExchange ex, String id) throws Exception {
        User u = self(ex, id);
        Promo promo = promos.get(StandIns.body(ex).optString("code").trim().toUpperCase(Locale.ROOT));
        if (promo == null) throw new ApiError(400, "El código promocional no existe");
        if (promo.expiry.before(new Date())) throw new ApiError(400, "El código promocional ha caducado");
        u.promo = promo.code;
        return new JSONObject().put("discount", promo.discount).put("expiry_date", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(promo.expiry));
    }

    // The card is registered on the web pay page that the app opens (form field "card").
    private void payPage(HttpExchange ex) throws IOException {
        User u = users.get(StandIns.query(ex).get("userId"));
        String text;
        if (u == null) {
            text = "Usuario desconocido";
        } else if (ex.getRequestMethod().equals("POST")) {
            String card = StandIns.form(StandIns.bodyText(ex)).getOrDefault("card", "").replaceAll("[ -]", "");
            if (card.matches("[0-9]{12,19}")) u.cardDigits = card.substring(card.length() - 4);
            text = u.cardDigits == null ? "Número de tarjeta no válido" : "Tarjeta guardada";
        } else {
            text = u.cardDigits == null ? "No tiene tarjeta" : "Tarjeta **** " + u.cardDigits;
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>Pago</title></head><body><p>" + text + "</p>"
                + "<form method=\"post\"><input name=\"card\" placeholder=\"Número de tarjeta\"><button>Guardar</button></form></body></html>";
        StandIns.send(ex, u == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // --- taxis and services

    private static JSONObject location(double lat, double lng) throws Exception {
        return new JSONObject().put("latitude", lat).put("longitude", lng);
    }

    private static JSONObject taxiJson(Taxi t) throws Exception {
        return new JSONObject().put("id", t.id).put("license_number", t.license).put("location", location(t.lat, t.lng));
    }

    private static JSONObject serviceJson(Service s) throws Exception {
        JSONObject o = new JSONObject().put("id", s.id).put("state", s.state)
                .put("start_date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(s.start))
                .put("address", s.address).put("location", location(s.lat, s.lng)).put("pay_method", s.payMethod)
                .put("cancellable", CANCELLABLE.contains(s.state));
        if (s.taxi != null) o.put("taxi", taxiJson(s.taxi));
        if (s.paymentState != null) o.put("payment_state", s.paymentState);
        if (s.fare != null) o.put("fare", s.fare.doubleValue());
        return o;
    }

    private static boolean active(Service s) {
        return !s.state.equals("CANCELLED") && !s.state.equals("RATED");
    }

    private JSONArray activeServices(User u) throws Exception {
        JSONArray list = new JSONArray();
        for (Service s : services.values())
            if (s.userId.equals(u.id) && active(s)) list.put(serviceJson(s));
        return list;
    }

    private List<Taxi> freeTaxis(double lat, double lng) {
        List<Taxi> free = new ArrayList<>(taxis.values());
        for (Service s : services.values())
            if (active(s) && s.taxi != null) free.remove(s.taxi);
        free.sort(Comparator.comparingDouble(t -> StandIns.distance(lat, lng, t.lat, t.lng)));
        return free;
    }

    private JSONObject nearTaxis(HttpExchange ex) throws Exception {
        Map<String, String> q = StandIns.query(ex);
        double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
        JSONArray list = new JSONArray();
        for (Taxi t : freeTaxis(lat, lng))
            if (StandIns.distance(lat, lng, t.lat, t.lng) <= TAXI_RANGE) list.put(taxiJson(t));
        return new JSONObject().put("taxis", list);
    }

    private Service own(HttpExchange ex, String id) {
        User u = auth(ex);
        Service s = services.get(id);
        if (s == null || !s.userId.equals(u.id)) throw new ApiError(404, "Servicio no encontrado");
        return s;
    }

    private JSONObject requestService(HttpExchange ex) throws Exception {
        User u = auth(ex);
        JSONObject b = StandIns.body(ex);
        if (activeServices(u).length() >= 2) throw new ApiError(400, "Ya tiene dos servicios en curso, no puede pedir más");
        JSONObject location = b.optJSONObject("location");
        if (location == null) throw new ApiError(400, "Falta la ubicación del servicio");
        String payMethod = b.optString("pay_method", "CASH");
        if (!PAY_METHODS.contains(payMethod)) throw new ApiError(400, "La forma de pago no es válida");
        if (payMethod.equals("APP") && u.cardDigits == null) throw new ApiError(400, "No tiene activado el pago con la aplicación");
        if (payMethod.equals("BUSINESS")) {
            JSONObject company = b.optJSONObject("company_account");
            if (company == null || u.companyPassword == null || !u.companyPassword.equals(company.optString("password")))
                throw new ApiError(400, "Los datos de la cuenta de empresa no son correctos");
        }
        Service s = new Service();
        if (b.optBoolean("now")) {
            s.start = new Date();
        } else {
            try {
                s.start = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).parse(b.optString("start_date"));
            } catch (ParseException e) {
                throw new ApiError(400, "La fecha del servicio no es válida");
            }
        }
        s.id = String.valueOf(++lastService);
        s.userId = u.id;
        s.state = "REQUESTED";
        s.address = b.optString("address");
        s.lat = location.getDouble("latitude");
        s.lng = location.getDouble("longitude");
        s.payMethod = payMethod;
        s.request = b;
        services.put(s.id, s);
        return serviceJson(s);
    }

    private JSONObject cancel(HttpExchange ex, String id) throws Exception {
        Service s = own(ex, id);
        if (!CANCELLABLE.contains(s.state)) throw new ApiError(400, "El servicio ya no se puede cancelar");
        s.cancellation = StandIns.body(ex);
        s.state = "CANCELLED";
        return new JSONObject();
    }

    private JSONObject pay(HttpExchange ex, String id) throws Exception {
        Service s = own(ex, id);
        User u = users.get(s.userId);
        JSONObject b = StandIns.body(ex);
        if (u.appPassword == null || !u.appPassword.equals(b.optString("password"))) throw new ApiError(400, "La contraseña de pago no es correcta");
        if (!s.payMethod.equals("APP")) throw new ApiError(400, "El servicio no se paga con la aplicación");
        if (s.paymentState != null) throw new ApiError(400, "El servicio ya está pagado");
        s.payment = b;
        s.paymentState = "PAID";
        return new JSONObject().put("payment_state", s.paymentState);
    }

    private JSONObject vote(HttpExchange ex, String id) throws Exception {
        Service s = own(ex, id);
        if (!s.state.equals("FINALIZED")) throw new ApiError(400, "Solo se puede valorar un servicio finalizado");
        s.vote = StandIns.body(ex);
        s.state = "RATED";
        return new JSONObject();
    }

    // --- control calls: the outside world's part (SMS and mail delivery, taxi drivers and dispatch)

    private JSONObject lastSms(String phone) throws Exception {
        for (int i = sms.size() - 1; i >= 0; i--)
            if (sms.get(i)[0].equals(phone)) return new JSONObject().put("code", sms.get(i)[2]);
        throw new ApiError(404, "No se ha enviado ningún SMS a ese teléfono");
    }

    private JSONObject mailsTo(String email) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] mail : mails)
            if (mail[0].equalsIgnoreCase(email)) list.put(mail[1]);
        return new JSONObject().put("mails", list);
    }

    // A service as the app sees it, with what the app sent about it (request, cancellation, payment, vote)
    private JSONObject received(String id) throws Exception {
        Service s = services.get(id);
        if (s == null) throw new ApiError(404, "Servicio no encontrado");
        return serviceJson(s).put("request", s.request).put("cancellation", s.cancellation).put("payment", s.payment).put("vote", s.vote);
    }

    /**
     * Plays the dispatch side. It sets any state in STATES in any order (REQUESTED may go straight
     * to FINALIZED) and keeps the taxi already assigned unless taxi_id names another. Otherwise it
     * takes the nearest free taxi, with no TAXI_RANGE limit, and sets the fare when one is given.
     * A failed taxi lookup throws before the state changes.
     */
    private JSONObject dispatch(HttpExchange ex, String id) throws Exception {
        Service s = services.get(id);
        if (s == null) throw new ApiError(404, "Servicio no encontrado");
        JSONObject b = StandIns.body(ex);
        // Without a state in the body, the current state is kept, so a call can just add a fare or
        // a taxi.
        String state = b.optString("state", s.state);
        if (!STATES.contains(state)) throw new ApiError(400, "Estado no válido: " + state);
        if (b.has("taxi_id")) {
            s.taxi = taxis.get(b.getString("taxi_id"));
            if (s.taxi == null) throw new ApiError(400, "Taxi desconocido");
        } else if (s.taxi == null) {
            List<Taxi> free = freeTaxis(s.lat, s.lng);
            if (free.isEmpty()) throw new ApiError(400, "No hay taxis libres");
            s.taxi = free.get(0);
        }
        s.state = state;
        if (b.has("fare")) s.fare = b.getDouble("fare");
        if (state.equals("PICK_UP_POINT")) {
            s.taxi.lat = s.lat; // the taxi is waiting at the pick-up point
            s.taxi.lng = s.lng;
        }
        return serviceJson(s);
    }
}
