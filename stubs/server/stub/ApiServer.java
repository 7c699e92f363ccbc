package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's back end, which can't be reached here: a small working server on
 * 127.0.0.1 that answers the app's API (POST forms and multipart, JSON {code, msg, data}) from
 * data.json beside it and the bills it stores in memory. Screenshots are read by Debian's tesseract
 * OCR; the pictures it names are plain placeholders it draws itself.
 * Run: java -Dport=8080 stub.ApiServer; tests use start(0) and apiUrl().
 */
public class ApiServer {
    private static final Pattern AMOUNT = Pattern.compile("(\\d+[.,]\\d{1,2})");
    public final JsonObject data;
    private final List<Bill> bills = new ArrayList<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    private final HttpServer server;
    private final String base;

    static class Bill {
        int userId;
        int bookId;
        int type;
        BigDecimal amount;
        int categoryId;
        int assetId;
        String images;
        Calendar day;
    }

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** The value for Config.API_URL. */
    public String apiUrl() {
        return base + "/api/v5/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.getInteger("port", 8080));
        System.out.println("stub server: " + server.apiUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/static/")) {
                sendBytes(exchange, 200, "image/png", placeholder(path));
            } else if (path.startsWith("/uploads/") && uploads.containsKey(path)) {
                sendBytes(exchange, 200, "image/jpeg", uploads.get(path));
            } else if (path.startsWith("/api/v5/") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, Part> form = readForm(exchange);
                JsonObject answer;
                synchronized (this) {
                    answer = answer(path.substring("/api/v5/".length()), form);
                }
                sendBytes(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                sendBytes(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendBytes(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String endpoint, Map<String, Part> form) throws Exception {
        if (endpoint.equals("widget/list")) {
            JsonObject list = new JsonObject();
            list.add("list", withUrls(data.getAsJsonArray("widget_modules").deepCopy()));
            return ok(list);
        }
        JsonObject user = user(text(form, "token"));
        if (user == null) {
            return fail(401, "请先登录");
        }
        int userId = user.get("user_id").getAsInt();
        switch (endpoint) {
            case "invite/register": {
                JsonObject invite = new JsonObject();
                invite.addProperty("invite_code", user.get("invite_code").getAsString());
                return ok(invite);
            }
            case "asset/lists": {
                JsonObject assets = new JsonObject();
                assets.add("list", withUrls(user.getAsJsonArray("assets").deepCopy()));
                return ok(assets);
            }
            case "category/lists": {
                JsonArray result = new JsonArray();
                for (JsonElement c : categories(number(form, "book_id"), number(form, "type"))) {
                    result.add(c);
                }
                return ok(withUrls(result));
            }
            case "bill/add":
                return addBill(user, form);
            case "bill/getDailyBillSettle": {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(number(form, "bill_year"), number(form, "bill_month") - 1, number(form, "bill_day"));
                return ok(settle(userId, number(form, "book_id"), day, Calendar.DAY_OF_MONTH));
            }
            case "bill/getMonthBillSettle": {
                JsonArray months = new JsonArray();
                for (int month = 1; month <= 12; month++) {
                    Calendar day = Calendar.getInstance();
                    day.clear();
                    day.set(number(form, "bill_year"), month - 1, 1);
                    JsonObject settle = settle(userId, number(form, "book_id"), day, Calendar.MONTH);
                    settle.addProperty("month", String.valueOf(month));
                    months.add(settle);
                }
                return ok(months);
            }
            case "bill/getYearBillSettle": {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(Calendar.YEAR, number(form, "bill_year"));
                JsonArray year = new JsonArray();
                year.add(settle(userId, number(form, "book_id"), day, Calendar.YEAR));
                return ok(year);
            }
            case "user/uploadAvatar": {
                Part file = form.get("file");
                if (file == null || file.bytes.length == 0) {
                    return fail(400, "请选择图片");
                }
                String url = "/uploads/" + System.nanoTime() + "_" + file.filename;
                uploads.put(url, file.bytes);
                JsonObject uploaded = new JsonObject();
                uploaded.addProperty("url", url);
                uploaded.addProperty("fullurl", base + url);
                return ok(uploaded);
            }
            case "openai/analyzeImage":
                return analyzeImage(user, form);
            default:
                return fail(404, "unknown endpoint " + endpoint);
        }
    }

    private JsonObject addBill(JsonObject user, Map<String, Part> form) throws Exception {
        Bill bill = new Bill();
        bill.userId = user.get("user_id").getAsInt();
        bill.bookId = number(form, "book_id");
        bill.type = number(form, "type");
        if (!ownsBook(user, bill.bookId)) {
            return fail(403, "账本不存在");
        }
        if (bill.type != 1 && bill.type != 2) {
            return fail(400, "类型错误");
        }
        try {
            bill.amount = new BigDecimal(text(form, "amount"));
        } catch (NumberFormatException e) {
            return fail(400, "金额错误");
        }
        if (bill.amount.signum() <= 0) {
            return fail(400, "金额错误");
        }
        bill.categoryId = number(form, "category_id");
        if (category(bill.bookId, bill.type, bill.categoryId) == null) {
            return fail(400, "分类不存在");
        }
        bill.assetId = number(form, "asset_id");
        JsonObject asset = null;
        for (JsonElement a : user.getAsJsonArray("assets")) {
            if (a.getAsJsonObject().get("id").getAsInt() == bill.assetId) {
                asset = a.getAsJsonObject();
            }
        }
        if (bill.assetId != 0 && asset == null) {
            return fail(400, "账户不存在");
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
            format.setLenient(false);
            bill.day = Calendar.getInstance();
            bill.day.setTime(format.parse(text(form, "time")));
        } catch (java.text.ParseException e) {
            return fail(400, "时间错误");
        }
        bill.images = text(form, "images");
        bills.add(bill);
        if (asset != null) {
            BigDecimal balance = new BigDecimal(asset.get("balance").getAsString());
            balance = bill.type == 1 ? balance.subtract(bill.amount) : balance.add(bill.amount);
            asset.addProperty("balance", balance.setScale(2).toPlainString());
        }
        return ok(new JsonObject());
    }

    /**
     * Reads the screenshot with tesseract: the first amount shown, the book's pay category whose
     * name is shown (else its first), recorded as a bill of today.
     */
    private JsonObject analyzeImage(JsonObject user, Map<String, Part> form) throws Exception {
        Part image = form.get("image");
        int bookId = number(form, "book_id");
        if (image == null || !ownsBook(user, bookId)) {
            return fail(400, "图片或账本错误");
        }
        String text = ocr(image.bytes).replaceAll("\\s+", "");
        Matcher matcher = AMOUNT.matcher(text);
        if (!matcher.find()) {
            return fail(422, "未识别到账单");
        }
        BigDecimal amount = new BigDecimal(matcher.group(1).replace(',', '.')).setScale(2);
        JsonObject chosen = null;
        for (JsonElement c : categories(bookId, 1)) {
            JsonObject category = c.getAsJsonObject();
            if (category.get("is_deleted").getAsInt() != 0) {
                continue;
            }
            if (chosen == null) {
                chosen = category;
            }
            if (text.toLowerCase().contains(category.get("name").getAsString().toLowerCase())) {
                chosen = category;
                break;
            }
        }
        if (chosen == null || amount.signum() <= 0) {
            return fail(422, "未识别到账单");
        }
        Bill bill = new Bill();
        bill.userId = user.get("user_id").getAsInt();
        bill.bookId = bookId;
        bill.type = 1;
        bill.amount = amount;
        bill.categoryId = chosen.get("book_cid").getAsInt();
        bill.images = "";
        bill.day = Calendar.getInstance();
        bills.add(bill);
        JsonObject result = new JsonObject();
        result.addProperty("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        result.addProperty("amount", amount.toPlainString());
        result.addProperty("category", chosen.get("name").getAsString());
        result.addProperty("icon", base + chosen.get("icon").getAsString());
        return ok(result);
    }

    private static String ocr(byte[] picture) throws Exception {
        File file = File.createTempFile("analyze", ".img");
        try {
            Files.write(file.toPath(), picture);
            Process process = new ProcessBuilder("tesseract", file.getAbsolutePath(), "stdout", "-l", "chi_sim+eng", "--psm", "6")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = process.getInputStream().readAllBytes();
            process.waitFor();
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            file.delete();
        }
    }

    private JsonObject settle(int userId, int bookId, Calendar start, int period) {
        BigDecimal expenditure = BigDecimal.ZERO;
        BigDecimal income = BigDecimal.ZERO;
        for (Bill bill : bills) {
            boolean same = bill.userId == userId && bill.bookId == bookId
                    && bill.day.get(Calendar.YEAR) == start.get(Calendar.YEAR)
                    && (period == Calendar.YEAR || bill.day.get(Calendar.MONTH) == start.get(Calendar.MONTH))
                    && (period != Calendar.DAY_OF_MONTH || bill.day.get(Calendar.DAY_OF_MONTH) == start.get(Calendar.DAY_OF_MONTH));
            if (same && bill.type == 1) {
                expenditure = expenditure.add(bill.amount);
            } else if (same) {
                income = income.add(bill.amount);
            }
        }
        JsonObject settle = new JsonObject();
        settle.addProperty("expenditure", expenditure);
        settle.addProperty("income", income);
        return settle;
    }

    private JsonObject user(String token) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("token").getAsString().equals(token)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean ownsBook(JsonObject user, int bookId) {
        for (JsonElement b : user.getAsJsonArray("books")) {
            if (b.getAsInt() == bookId) {
                return true;
            }
        }
        return false;
    }

    private List<JsonElement> categories(int bookId, int type) {
        List<JsonElement> result = new ArrayList<>();
        for (JsonElement c : data.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            if (category.get("book_id").getAsInt() == bookId && category.get("type").getAsInt() == type) {
                result.add(category.deepCopy());
            }
        }
        return result;
    }

    private JsonObject category(int bookId, int type, int cid) {
        for (JsonElement c : categories(bookId, type)) {
            JsonObject category = c.getAsJsonObject();
            if (category.get("book_cid").getAsInt() == cid && category.get("is_deleted").getAsInt() == 0) {
                return category;
            }
        }
        return null;
    }

    /** Makes the data file's picture paths ("/static/…") into full URLs of this server. */
    private JsonArray withUrls(JsonArray array) {
        for (JsonElement e : array) {
            withUrls(e.getAsJsonObject());
        }
        return array;
    }

    private void withUrls(JsonObject object) {
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsString().startsWith("/static/")) {
                entry.setValue(new Gson().toJsonTree(base + value.getAsString()));
            } else if (value.isJsonObject()) {
                withUrls(value.getAsJsonObject());
            } else if (value.isJsonArray()) {
                withUrls(value.getAsJsonArray());
            }
        }
    }

    /** A solid 64×64 picture whose colour follows its name. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = fail(200, "ok");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static String text(Map<String, Part> form, String name) {
        Part part = form.get(name);
        return part == null ? "" : new String(part.bytes, StandardCharsets.UTF_8);
    }

    private static int number(Map<String, Part> form, String name) {
        try {
            return Integer.parseInt(text(form, name).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One form field: its value, or a file's name and bytes. */
    static class Part {
        String filename = "";
        byte[] bytes;
    }

    private static Map<String, Part> readForm(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Part> form = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, boundary, start + boundary.length);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    Part part = new Part();
                    part.filename = filename.find() ? filename.group(1) : "";
                    part.bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                    form.put(name.group(1), part);
                }
                start = next;
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    Part part = new Part();
                    part.bytes = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), part);
                }
            }
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
