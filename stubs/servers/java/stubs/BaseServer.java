// Stand-in for the dispatch base: the other end of FEDController's UDP link (README "Base protocol"), the HTTP
// service at ServiceURL (/checkpin, /bidjobs, /bid, /download/Version.txt, /download/EasyData.apk) and a
// dispatcher entry (the public methods below, and /dispatch/... on the same HTTP port). It keeps drivers,
// vehicles, zones and their queues, jobs, messages, templates and the update it offers, and computes every
// answer from them. Binds 127.0.0.1 only, on ports chosen at start.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BaseServer {
    // Job statuses as the app numbers them
    public static final int NEW = 1, ASSIGNED = 2, LOADED = 3, CANCELED = 6, NO_SHOWED = 8;

    public static class Vehicle {
        public int driver;
        public boolean checkedIn, bookedIn, emergency;
        public String zone = "";
        public float mileage;
        SocketAddress address;
    }

    public static class Job {
        public final long id;
        public int status = NEW;
        public String vehicle = "", name = "", phone = "", passengers = "1", pickup = "", pickupZone = "", dropoff = "";
        public String vehicleType = "", reserveTime = "";
        public boolean forBid;

        Job(long id) { this.id = id; }
    }

    public static class Message {
        public final String vehicle, to, text;

        Message(String vehicle, String to, String text) { this.vehicle = vehicle; this.to = to; this.text = text; }
    }

    private final Map<Integer, String> pins = new HashMap<>();
    private final Map<Integer, String> tokens = new HashMap<>();
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<String, List<String>> zones = new LinkedHashMap<>();
    private final Map<Long, Job> jobs = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    private final List<String> templates = new ArrayList<>(Arrays.asList("On my way", "Running 5 minutes late", "Passenger not at the pick-up"));
    private long nextJob = 1001;
    private int versionCode = 1;
    private String versionName = "1.0";
    private byte[] apk = "EasyData 1.0".getBytes(StandardCharsets.UTF_8);
    private String versionFile = null;
    private volatile String key = "";

    private final DatagramSocket udp;
    private final HttpServer http;

    private BaseServer() throws IOException {
        pins.put(7, "1234");
        pins.put(8, "5678");
        vehicles.put("12", new Vehicle());
        vehicles.put("15", new Vehicle());
        for (String zone : new String[] {"1", "2", "3"}) zones.put(zone, new ArrayList<>());
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::http);
        http.start();
        Thread receiver = new Thread(this::receive, "BaseServer");
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Starts a new base with its own state on free ports. */
    public static BaseServer start() throws IOException {
        return new BaseServer();
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    public int udpPort() { return udp.getLocalPort(); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** The EncryptionKey the vehicles use ("" = plain text). */
    public void setKey(String key) { this.key = key; }

    public synchronized Vehicle vehicle(String id) { return vehicles.get(id); }

    public synchronized Job job(long id) { return jobs.get(id); }

    // ---- dispatcher ----

    /** Offers a new job to a vehicle the base has heard from; returns its id. */
    public synchronized long offer(String vehicle, String name, String pickup, String dropoff) {
        return offer(vehicle, name, "", pickup, dropoff);
    }

    /** The same, with the passenger's phone (empty or null: none). */
    public synchronized long offer(String vehicle, String name, String phone, String pickup, String dropoff) {
        Vehicle v = vehicles.get(vehicle);
        if (v == null || v.address == null) throw new IllegalArgumentException("Vehicle " + vehicle + " has not reached the base");
        Job job = newJob(name, pickup, dropoff);
        job.vehicle = vehicle;
        job.phone = phone == null ? "" : phone;
        send(v, jobLine(job));
        return job.id;
    }

    /** Puts a job up for bids (a reservation when reserveTime is given); returns its id. */
    public synchronized long openForBid(String name, String pickup, String dropoff, String reserveTime) {
        Job job = newJob(name, pickup, dropoff);
        job.forBid = true;
        job.reserveTime = reserveTime == null ? "" : reserveTime;
        return job.id;
    }

    /** Cancels a job; the vehicle holding it is told. */
    public synchronized void cancel(long id) {
        Job job = jobs.get(id);
        if (job == null) throw new IllegalArgumentException("No job " + id);
        job.status = CANCELED;
        if (vehicles.containsKey(job.vehicle)) send(vehicles.get(job.vehicle), "JR|" + id + "|" + CANCELED);
    }

    /** Sends a text message to a vehicle the base has heard from. */
    public synchronized void message(String vehicle, String text) {
        Vehicle v = vehicles.get(vehicle);
        if (v == null || v.address == null) throw new IllegalArgumentException("Vehicle " + vehicle + " has not reached the base");
        send(v, "MS|BASE|" + escape(text));
    }

    /** The version /download/Version.txt announces and the package /download/EasyData.apk serves. */
    public synchronized void offerUpdate(int versionCode, String versionName, byte[] apk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        this.versionFile = null;
    }

    /** The same, with /download/Version.txt served exactly as given. */
    public synchronized void offerUpdate(String versionFile, byte[] apk) {
        this.versionFile = versionFile;
        this.apk = apk;
    }

    private Job newJob(String name, String pickup, String dropoff) {
        Job job = new Job(nextJob++);
        job.name = name;
        job.pickup = pickup;
        job.dropoff = dropoff;
        jobs.put(job.id, job);
        return job;
    }

    // ---- UDP link ----

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String line = new String(cipher(false, Arrays.copyOf(packet.getData(), packet.getLength())), StandardCharsets.UTF_8);
                request(line.split("\\|", -1), packet.getSocketAddress());
            } catch (Exception e) {
                if (!udp.isClosed()) System.err.println("BaseServer: " + e);
            }
        }
    }

    // One request: code|vehicle|driver|fields...; every request but TP, CC and PY is answered with AK
    private synchronized void request(String[] f, SocketAddress from) {
        for (int i = 0; i < f.length; i++) f[i] = unescape(f[i]);
        Vehicle v = vehicles.get(f[1]);
        if (v == null) {
            answer(from, new Vehicle(), "Vehicle " + f[1] + " is not known to the base");
            return;
        }
        v.address = from;
        int driver = Integer.parseInt(f[2]);
        String code = f[0];
        if (code.equals("CI") || code.equals("CO")) {
            float mileage = Float.parseFloat(f[3]);
            if (code.equals("CI") && !pins.containsKey(driver)) answer(v, "Driver " + driver + " is not known to the base");
            else if (code.equals("CI") && f[4].length() > 0 && !f[4].equals(tokens.get(driver)))
                answer(v, "The PIN check of driver " + driver + " is not valid");
            else if (mileage > 0 && mileage < v.mileage)
                answer(v, "Mileage " + mileage + " is below the last mileage " + v.mileage + " of vehicle " + f[1]);
            else {
                if (mileage > 0) v.mileage = mileage;
                v.checkedIn = code.equals("CI");
                v.driver = driver;
                leaveZone(v);
                answer(v, "Driver " + driver + (v.checkedIn ? " checked in on vehicle " : " checked out of vehicle ") + f[1]);
            }
            return;
        }
        if (code.equals("EM")) {
            v.emergency = f[3].equals("1");
            answer(v, v.emergency ? "Emergency raised for vehicle " + f[1] : "Emergency reset for vehicle " + f[1]);
            return;
        }
        if (!v.checkedIn) {
            answer(v, "Vehicle " + f[1] + " is not checked in");
            return;
        }
        Job job = f.length > 3 && f[3].matches("\\d+") ? jobs.get(Long.parseLong(f[3])) : null;
        boolean mine = job != null && job.vehicle.equals(f[1]);
        switch (code) {
            case "BI":
                joinZone(v, v.zone.isEmpty() ? zones.keySet().iterator().next() : v.zone);
                answer(v, "Booked in zone " + v.zone + ", position " + position(v));
                break;
            case "BO":
                leaveZone(v);
                answer(v, "Booked out of zone " + v.zone);
                break;
            case "ZN":
                if (!zones.containsKey(f[3])) answer(v, "Zone " + f[3] + " does not exist");
                else {
                    joinZone(v, f[3]);
                    answer(v, "Booked in zone " + v.zone + ", position " + position(v));
                }
                break;
            case "ST":
                int held = 0;
                for (Job j : jobs.values()) if (j.vehicle.equals(f[1]) && j.status <= LOADED) held++;
                answer(v, "Vehicle " + f[1] + ", driver " + v.driver + ": checked in, "
                        + (v.bookedIn ? "booked in zone " + v.zone + " (position " + position(v) + ")" : "booked out")
                        + ", " + held + " job(s)" + (v.emergency ? ", EMERGENCY" : ""));
                break;
            case "NJ":
                Job created = newJob(f[3].equals("1") ? "Street pick-up" : "New job", "", "");
                created.vehicle = f[1];
                created.status = f[3].equals("1") ? LOADED : ASSIGNED;
                created.passengers = f[4];
                created.pickupZone = v.zone;
                created.vehicleType = f[5].equals("1") ? "Wheelchair" : "";
                send(v, jobLine(created));
                answer(v, "Job " + created.id + " created");
                break;
            case "TJ":
            case "RJ":
                if (!mine || job.status != NEW) answer(v, "Job " + f[3] + " is not offered to vehicle " + f[1]);
                else if (code.equals("RJ")) {
                    job.vehicle = "";
                    answer(v, "Job " + f[3] + " rejected");
                } else {
                    job.status = ASSIGNED;
                    send(v, jobLine(job));
                    answer(v, "Job " + f[3] + " assigned to vehicle " + f[1]);
                }
                break;
            case "PU":
            case "NS":
                if (!mine || job.status != ASSIGNED) answer(v, "Job " + f[3] + " is not assigned to vehicle " + f[1]);
                else if (code.equals("PU")) {
                    job.status = LOADED;
                    send(v, jobLine(job));
                    answer(v, "Passenger of job " + f[3] + " picked up");
                } else {
                    job.status = NO_SHOWED;
                    send(v, "JR|" + job.id + "|" + NO_SHOWED);
                    answer(v, "Job " + f[3] + " closed: no show");
                }
                break;
            case "MS":
                messages.add(new Message(f[1], f[3].isEmpty() ? "BASE" : f[3], f[4]));
                answer(v, "Message received by the base");
                break;
            case "TP":
                StringBuilder line = new StringBuilder("TP");
                for (String t : templates) line.append('|').append(escape(t));
                send(v, line.toString());
                break;
            case "CC":
                // CC|vehicle|driver|type|number|expiry|cvs|avs|amount|ref number|track
                String[] cc = card(f[3].isEmpty() ? ' ' : f[3].charAt(0), f[4], f[5], Double.parseDouble(f[8]), f[9]);
                send(v, "CR|" + cc[0] + "|" + cc[1] + "|" + cc[2] + "|" + escape(cc[3]));
                break;
            case "PY":
                // PY|vehicle|driver|job|type|fare|extras|tip|total|account id|account name|number|expiry|cvs|avs|track
                if (mine && payments.containsKey(job.id)) send(v, payments.get(job.id));
                else if (!mine || (job.status != ASSIGNED && job.status != LOADED))
                    send(v, "PR|" + escape(f[3]) + "|D|" + escape("Job " + f[3] + " is not open on vehicle " + f[1]));
                else send(v, pay(job, f));
                break;
            default:
                answer(v, "Unknown request " + code);
        }
    }

    // ---- card transactions and job payments ----

    // What a card the base has not seen yet may take
    private static final double CARD_LIMIT = 500;
    private static final int FINISHED = 5;
    private final Map<String, Double> cardBalances = new HashMap<>();
    private final Map<String, String> approvalCards = new HashMap<>();
    private final Map<String, Double> approvalAmounts = new HashMap<>();
    private final Map<Long, String> payments = new HashMap<>();
    private int nextApproval = 100001;

    // A card transaction decided from the card and the amount: {status A/D, approval code, balance, text}
    private String[] card(char type, String number, String expiry, double amount, String ref) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = Character.digit(number.charAt(number.length() - 1 - i), 10) * (i % 2 + 1);
            sum += d > 9 ? d - 9 : d;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) return declined("Card number is not valid");
        if (!expiry.matches("(0[1-9]|1[0-2])\\d\\d")
                || java.time.YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)), Integer.parseInt(expiry.substring(0, 2))).isBefore(java.time.YearMonth.now()))
            return declined("Card expired");
        double balance = cardBalances.getOrDefault(number, CARD_LIMIT);
        if (type == 'Q') return new String[] {"A", "", money(balance), "Balance " + money(balance)};
        if (amount <= 0) return declined("Amount is not valid");
        if (type == 'R') {
            if (!number.equals(approvalCards.get(ref))) return declined("No approval " + ref + " for this card");
            if (amount > approvalAmounts.get(ref)) return declined("Refund above the " + money(approvalAmounts.get(ref)) + " left of approval " + ref);
            approvalAmounts.put(ref, approvalAmounts.get(ref) - amount);
            cardBalances.put(number, balance + amount);
        } else if (type == 'U' || type == 'S') {
            if (amount > balance) return declined("Amount above the " + money(balance) + " the card can take");
            cardBalances.put(number, balance - amount);
        } else return declined("Unknown transaction " + type);
        String code = String.valueOf(nextApproval++);
        if (type != 'R') {
            approvalCards.put(code, number);
            approvalAmounts.put(code, amount);
        }
        return new String[] {"A", code, "", (type == 'R' ? "Refunded " : "Approved ") + money(amount)};
    }

    private static String[] declined(String reason) {
        return new String[] {"D", "", "", reason};
    }

    private static String money(double amount) {
        return String.format(java.util.Locale.ROOT, "%.2f", amount);
    }

    // A job's payment: cash S, card C (a sale of the total), account A (with an account id) or other O; once paid, the job is finished
    private String pay(Job job, String[] f) {
        char type = f[4].isEmpty() ? ' ' : f[4].charAt(0);
        double total = Double.parseDouble(f[8]);
        String approval = "";
        if (type == 'C') {
            String[] cc = card('S', f[11], f[12], total, "");
            if (!cc[0].equals("A")) return "PR|" + job.id + "|D|" + escape(cc[3]);
            approval = cc[1];
        } else if (type == 'A' && f[9].trim().isEmpty()) return "PR|" + job.id + "|D|" + escape("An account payment needs an account ID");
        else if (type != 'S' && type != 'A' && type != 'O') return "PR|" + job.id + "|D|" + escape("Unknown payment type " + type);
        job.status = FINISHED;
        String line = "PR|" + job.id + "|A|" + escape("Job " + job.id + " paid: " + money(total)) + "|" + approval + "|" + type + "|"
                + money(Double.parseDouble(f[5])) + "|" + money(Double.parseDouble(f[6])) + "|" + money(Double.parseDouble(f[7])) + "|"
                + money(total) + "|" + escape(f[9]) + "|" + escape(f[10]);
        payments.put(job.id, line);
        return line;
    }

    private void joinZone(Vehicle v, String zone) {
        leaveZone(v);
        v.zone = zone;
        v.bookedIn = true;
        zones.get(zone).add(vehicleId(v));
    }

    private void leaveZone(Vehicle v) {
        for (List<String> queue : zones.values()) queue.remove(vehicleId(v));
        v.bookedIn = false;
    }

    private String position(Vehicle v) {
        List<String> queue = zones.get(v.zone);
        return (queue.indexOf(vehicleId(v)) + 1) + " of " + queue.size();
    }

    private String vehicleId(Vehicle v) {
        for (Map.Entry<String, Vehicle> e : vehicles.entrySet()) if (e.getValue() == v) return e.getKey();
        return "";
    }

    // JB|id|status|name|phone|passengers|pickup|pickup zone|dropoff|dropoff zone|price|pickup time|vehicle type
    private static String jobLine(Job j) {
        return "JB|" + j.id + "|" + j.status + "|" + escape(j.name) + "|" + escape(j.phone) + "|" + escape(j.passengers)
                + "|" + escape(j.pickup) + "|" + escape(j.pickupZone) + "|" + escape(j.dropoff) + "||||" + escape(j.vehicleType);
    }

    private void answer(Vehicle v, String text) {
        answer(v.address, v, text);
    }

    // AK|checked in|booked in|text
    private void answer(SocketAddress to, Vehicle v, String text) {
        send(to, "AK|" + (v.checkedIn ? 1 : 0) + "|" + (v.bookedIn ? 1 : 0) + "|" + escape(text));
    }

    private void send(Vehicle v, String line) {
        send(v.address, line);
    }

    private void send(SocketAddress to, String line) {
        try {
            byte[] data = cipher(true, line.getBytes(StandardCharsets.UTF_8));
            udp.send(new DatagramPacket(data, data.length, to));
        } catch (Exception e) {
            System.err.println("BaseServer: " + e);
        }
    }

    private byte[] cipher(boolean encrypt, byte[] data) throws Exception {
        if (key.isEmpty()) return data;
        SecretKeySpec k = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (!encrypt) {
            c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(data, 0, 16));
            return c.doFinal(data, 16, data.length - 16);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
        byte[] out = c.doFinal(data);
        byte[] all = Arrays.copyOf(iv, 16 + out.length);
        System.arraycopy(out, 0, all, 16, out.length);
        return all;
    }

    private static String escape(String s) {
        return s.replace("%", "%25").replace("|", "%7C").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static String unescape(String s) {
        return s.replace("%0A", "\n").replace("%0D", "\r").replace("%7C", "|").replace("%25", "%");
    }

    // ---- HTTP: the service the screens call, and the dispatcher's entry ----

    private void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        try {
            synchronized (this) {
                switch (path) {
                    case "/checkpin": checkPin(ex, new JSONObject(body(ex))); return;
                    case "/bidjobs": bidJobs(ex, Integer.parseInt(q.get("driver_id"))); return;
                    case "/bid": bid(ex, new JSONObject(body(ex))); return;
                    case "/download/Version.txt":
                        reply(ex, 200, (versionFile != null ? versionFile : "versionCode=" + versionCode + ";versionName=" + versionName + ";\n").getBytes(StandardCharsets.UTF_8));
                        return;
                    case "/download/EasyData.apk": reply(ex, 200, apk); return;
                    case "/dispatch/offer": text(ex, "Offered job " + offer(q.get("vehicle"), q.get("name"), q.get("phone"), q.get("pickup"), q.get("dropoff"))); return;
                    case "/dispatch/bid": text(ex, "Job " + openForBid(q.get("name"), q.get("pickup"), q.get("dropoff"), q.get("reserve")) + " is open for bids"); return;
                    case "/dispatch/cancel": cancel(Long.parseLong(q.get("job"))); text(ex, "Cancelled job " + q.get("job")); return;
                    case "/dispatch/message": message(q.get("vehicle"), q.get("text")); text(ex, "Sent"); return;
                    default: reply(ex, 404, ("No " + path).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            reply(ex, 422, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    // {driver_id, pin} -> 200 {token} or 422 {message}
    private void checkPin(HttpExchange ex, JSONObject in) throws Exception {
        int driver = in.getInt("driver_id");
        if (!pins.containsKey(driver)) error(ex, "Driver " + driver + " is not known to the base");
        else if (!pins.get(driver).equals(in.getString("pin"))) error(ex, "Wrong PIN for driver " + driver);
        else {
            tokens.put(driver, UUID.randomUUID().toString());
            json(ex, 200, new JSONObject().put("token", tokens.get(driver)).toString());
        }
    }

    private void bidJobs(HttpExchange ex, int driver) throws Exception {
        if (!pins.containsKey(driver)) {
            error(ex, "Driver " + driver + " is not known to the base");
            return;
        }
        JSONArray list = new JSONArray();
        for (Job j : jobs.values())
            if (j.forBid && j.status == NEW && j.vehicle.isEmpty())
                list.put(new JSONObject().put("order_id", j.id).put("passenger_name", j.name).put("pickup_address", j.pickup)
                        .put("dropoff_address", j.dropoff).put("reservation_id", j.reserveTime.isEmpty() ? 0 : j.id)
                        .put("reserve_time", j.reserveTime));
        json(ex, 200, list.toString());
    }

    // {driver_id, order_id, reservation_id}: the first bid of a checked-in driver wins the job
    private void bid(HttpExchange ex, JSONObject in) throws Exception {
        int driver = in.getInt("driver_id");
        long id = in.getLong("order_id") > 0 ? in.getLong("order_id") : in.getLong("reservation_id");
        Job job = jobs.get(id);
        String vehicle = null;
        for (Map.Entry<String, Vehicle> e : vehicles.entrySet())
            if (e.getValue().checkedIn && e.getValue().driver == driver) vehicle = e.getKey();
        if (vehicle == null) error(ex, "Driver " + driver + " is not checked in");
        else if (job == null || !job.forBid || job.status != NEW || !job.vehicle.isEmpty()) error(ex, "Job " + id + " is no longer open for bids");
        else {
            job.vehicle = vehicle;
            job.status = ASSIGNED;
            send(vehicles.get(vehicle), jobLine(job));
            json(ex, 200, "{}");
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange ex, String message) throws Exception {
        json(ex, 422, new JSONObject().put("message", message).toString());
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
