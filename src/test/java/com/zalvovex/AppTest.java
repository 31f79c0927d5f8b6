package com.zalvovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.parse.ParseTestHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalvovex.config.FontConfig;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.MD5Utils;
import com.zalvovex.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host set as a device has it (SD card mounted, network up, free data storage, the folders of
 * a rooted device), the app launched as Android does, and waiting on its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String FONTS_DIR = FontConfig.SDCARD_PATH + "zalvovex/download/fonts";
    /** A font of this machine, copied where a device keeps its system fonts. */
    public static final File MACHINE_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    protected Application app;
    /** Files served on loopback by path, such as "/list.xml". */
    protected final Map<String, byte[]> served = new HashMap<String, byte[]>();
    /** Milliseconds that the server waits after each kilobyte it sends. */
    protected volatile int throttle;
    protected String listUrl;
    private HttpServer server;

    @Before
    public void prepareDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeDataStorage(new File("/").getUsableSpace());
        new File(FontConfig.LOCAL_DATA_FONTS).mkdirs();
        new File(FONTS_DIR).mkdirs();
        for (String name : new String[] { "DroidSansFallback.ttf", "Roboto-Regular.ttf" }) {
            File font = new File("/system/fonts", name);
            if (!font.exists()) {
                font.getParentFile().mkdirs();
                Files.copy(MACHINE_FONT.toPath(), font.toPath());
            }
        }
    }

    @After
    public void cleanDevice() throws Exception {
        awaitAppThreads();
        if (server != null) {
            server.stop(0);
        }
        ParseTestHelper.reset();
        FontsManager.getInstance().setLoadingFontsListener(null);
        Runtime.getRuntime().exec(new String[] { "sh", "-c", "rm -rf " + FontConfig.SDCARD_PATH
                + "zalvovex " + FontConfig.LOCAL_DATA_FONTS + "/*" }).waitFor();
    }

    /** Serves the files of served on loopback, with ranges; returns the server's address. */
    protected String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = served.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = exchange.getResponseBody();
                try {
                    for (int i = from; i < body.length; i += 1024) {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        Thread.sleep(throttle);
                    }
                } catch (Exception e) {
                    // the app hung up
                }
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    protected static void setFreeDataStorage(long bytes) {
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    /**
     * Writes a TrueType file that holds only a name table, with the full name and the version as
     * Windows records (UTF-16), after a Macintosh full name macName when that is given.
     */
    protected static File writeFont(String dir, String fileName, String fullName, String macName)
            throws Exception {
        String[][] records = macName == null
                ? new String[][] { { "3", "4", fullName }, { "3", "5", "Version 2.5 " } }
                : new String[][] { { "1", "4", macName }, { "3", "4", fullName }, { "3", "5", "Version 2.5 " } };
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream name = new DataOutputStream(table);
        name.writeShort(0);
        name.writeShort(records.length);
        name.writeShort(6 + records.length * 12);
        for (String[] record : records) {
            byte[] bytes = record[2].getBytes(record[0].equals("1") ? "ISO-8859-1" : "UTF-16BE");
            name.writeShort(Integer.parseInt(record[0]));
            name.writeShort(record[0].equals("1") ? 0 : 1);
            name.writeShort(record[0].equals("1") ? 0 : 0x409);
            name.writeShort(Integer.parseInt(record[1]));
            name.writeShort(bytes.length);
            name.writeShort(strings.size());
            strings.write(bytes);
        }
        strings.writeTo(name);
        File file = new File(dir, fileName);
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(0x00010000);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBytes("name");
        out.writeInt(0);
        out.writeInt(28);
        out.writeInt(table.size());
        table.writeTo(out);
        out.close();
        return file;
    }

    /** The cells or rows that the adapter of the list or grid with this id shows now. */
    protected static List<View> items(Activity activity, int id) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(id);
        List<View> items = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getView(i, null, list));
        }
        return items;
    }

    protected static List<String> texts(List<View> items, int id) {
        List<String> texts = new ArrayList<String>();
        for (View item : items) {
            texts.add(((TextView) item.findViewById(id)).getText().toString());
        }
        Collections.sort(texts);
        return texts;
    }

    /**
     * Serves at listUrl a list with one en_US font, a copy of MACHINE_FONT whose name carries its
     * MD5; returns the font's file name.
     */
    protected String serveFontList(String title, float price) throws Exception {
        String base = serve();
        String name = title.replace(" ", "") + "-v2.0-" + MD5Utils.md5sum(MACHINE_FONT.getPath()) + ".ttf";
        byte[] font = Files.readAllBytes(MACHINE_FONT.toPath());
        served.put("/list.xml", ("<fonts version=\"3\"><font title=\"" + title + "\" name=\"" + name
                + "\" size=\"" + font.length + "\" price=\"" + price + "\" locale=\"en_US\" url=\""
                + base + "/fonts/" + name + "\" sample_url=\"" + base + "/samples/" + name + "\" /></fonts>")
                .getBytes("UTF-8"));
        served.put("/fonts/" + name, font);
        served.put("/samples/" + name, font);
        listUrl = base + "/list.xml";
        return name;
    }

    /** Serves a list as serveFontList does and has the app load it. */
    protected String loadFontList(String title, float price) throws Exception {
        String name = serveFontList(title, price);
        DownloadManager.getInstance(app.getContentResolver(), app.getPackageName()).setOnlineData(app, listUrl);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Utils.getSharedPreferencesValue(app, "xml_version") == 3;
            }
        });
        return name;
    }

    /** Taps the item at position of the list or grid with this id and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T tap(Activity activity, int id, int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()),
                intent).setup().get();
    }

    /** Starts the launcher activity and runs the service that it starts once the lists are loaded. */
    protected Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        waitFor(new Callable<Object>() {
            public Object call() {
                return shadowOf(app).peekNextStartedService();
            }
        });
        runStartedServices();
        return activity;
    }

    /** Runs each service that the app asked to start, as Android would, until it stops itself. */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            final ServiceController<Service> controller = Robolectric.buildService(
                    (Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
            controller.create().startCommand(0, 1);
            waitFor(new Callable<Object>() {
                public Object call() {
                    return shadowOf(controller.get()).isStoppedBySelf() ? true : null;
                }
            });
        }
    }

    /** Runs the main looper until no thread that the app started is left running. */
    protected static void awaitAppThreads() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    int outer = stack.length - 1;
                    while (outer > 0 && stack[outer].getClassName().startsWith("java.")) {
                        outer--;
                    }
                    if (stack.length > 0 && stack[outer].getClassName().startsWith("com.zalvovex.")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Runs the main looper, its clock with it, until condition gives something other than null or false. */
    @SuppressWarnings("unchecked")
    protected static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", false);
        return null;
    }
}
