package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolor.xst.Config;
import com.dalrolor.xst.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

import io.dcloud.ScreenShotActivity;
import io.dcloud.ScreenShotUtils;
import io.dcloud.SpUtils;
import io.dcloud.SuccessDialog;
import io.dcloud.widget.MyAppWidget1;
import io.dcloud.widget.MyAppWidget2;
import io.dcloud.widget.MyAppWidget3;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stub.ApiServer;

/**
 * Stand-in for the phone that hosts the app (README: mvn test -Pstart). Under Robolectric it
 * starts the stub server, points Config.API_URL at it, signs in with SpUtils and stores two bills
 * there, then does what a launcher and the web side do: places the three widgets and starts the
 * screenshot screen through ScreenShotUtils.startScreenShotByService. It prints what each widget
 * shows and saves pictures of the widgets and the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final String TOKEN = "token-demo";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        Config.API_URL = server.apiUrl();
        System.out.println("stub server at " + Config.API_URL);
        SpUtils.init(app);
        SpUtils.setToken(TOKEN);
        SpUtils.setBookId("1");
        Calendar now = Calendar.getInstance();
        String today = now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH);
        storeBill("1", "32.80", "11", today);
        storeBill("2", "5000", "21", today);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int large = place(widgets, MyAppWidget1.class, R.layout.widget_layout1);
        int medium = place(widgets, MyAppWidget2.class, R.layout.widget_layout2);
        int small = place(widgets, MyAppWidget3.class, R.layout.widget_layout3);
        for (int i = 0; i < 100 && !"5000.00".equals(text(widgets.getViewFor(small), R.id.widget_today_income)); i++) {
            idle(50);
        }
        idle(1000);
        int[] ids = {large, medium, small};
        String[] names = {"large (MyAppWidget1)", "medium (MyAppWidget2)", "small (MyAppWidget3)"};
        for (int i = 0; i < ids.length; i++) {
            System.out.println("widget " + names[i] + ":");
            print(widgets.getViewFor(ids[i]), "  ");
        }

        ScreenShotUtils.startScreenShotByService(app, 1, TOKEN);
        // On a real phone startActivity makes the system launch the screen, but Robolectric only
        // records the started intent, so here the screen is built from that intent and taken
        // through setup by hand.
        ActivityController<ScreenShotActivity> screen = Robolectric.buildActivity(ScreenShotActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        ShadowActivity.IntentForResult consent = shadowOf(screen.get()).getNextStartedActivityForResult();
        System.out.println("screenshot screen asks for consent: " + consent.intent.getComponent().flattenToShortString());
        // A real phone shows the system's screen-capture consent dialog and waits for the user;
        // here consent is granted at once with RESULT_OK and an empty Intent as its data.
        shadowOf(screen.get()).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("consent given; started " + service.getComponent().getShortClassName());
        // Robolectric also only records the service start, so the service is created and given one
        // start command by hand, where a real phone would start it itself.
        Robolectric.buildService(io.dcloud.MediaProjectionService.class, service).create().startCommand(0, 1);
        // Robolectric gives no MediaProjection, so no frame: the screenshot comes back as a saved
        // picture of a bill, the way ScreenShotUtils hands it to the screen
        File picture = billPicture(app, "餐饮 -32.80");
        screen.newIntent(new Intent(app, ScreenShotActivity.class).putExtra("file_path", picture.getAbsolutePath()));
        SuccessDialog success = null;
        for (int i = 0; i < 400 && success == null; i++) {
            idle(50);
            ViewGroup content = screen.get().findViewById(android.R.id.content);
            View last = content.getChildAt(content.getChildCount() - 1);
            success = last instanceof SuccessDialog ? (SuccessDialog) last : null;
        }
        idle(1500);
        System.out.println("screenshot screen shows " + (success == null ? "no result" : "SuccessDialog:"));
        if (success != null) {
            print(success, "  ");
        }
        save(screen.get().getWindow().getDecorView(), new File("target/screen.png"));
        server.stop();
    }

    private int place(ShadowAppWidgetManager widgets, Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        int id = widgets.createWidget(provider, layout);
        // A real launcher only adds the widget, and the system then broadcasts
        // ACTION_APPWIDGET_UPDATE to the provider; here the same update intent is built by hand
        // and passed straight to onReceive of a new provider instance, with no broadcast.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        provider.getDeclaredConstructor().newInstance().onReceive(app, update);
        return id;
    }

    private void storeBill(String type, String amount, String category, String day) throws Exception {
        FormBody form = new FormBody.Builder().add("token", TOKEN).add("book_id", "1").add("type", type).add("amount", amount)
                .add("category_id", category).add("time", day).add("asset_id", "0").add("images", "").add("remark", "").build();
        String url = Config.API_URL + "bill/add";
        System.out.println("stored bill " + amount + " (type " + type + "): "
                + new OkHttpClient().newCall(new Request.Builder().url(url).post(form).build()).execute().body().string());
    }

    private static void idle(int ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Prints the visible texts under view, with their ids. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println(indent + id + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    /** A screenshot of a bill: its category and amount in large type, where captures are saved. */
    public static File billPicture(Application app, String text) throws Exception {
        BufferedImage image = new BufferedImage(720, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 720, 240);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font("WenQuanYi Micro Hei", Font.PLAIN, 56));
        g.drawString(text, 40, 140);
        File folder = new File(app.getExternalCacheDir(), "screenshot");
        folder.mkdirs();
        File file = new File(folder, "screenshot" + System.currentTimeMillis() + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
