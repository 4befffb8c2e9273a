/*
 * Robolectric tests of MainActivity that drive it through JSON catalogues on disk. Each test
 * writes its catalogue to a temporary apps.json, points the firestore.data property at it, builds
 * the activity and briefly runs the main looper so the catalogue arrives. The row and strip
 * helpers look up views in the two lists. tapAndAwait clicks a row's button and polls the main
 * looper while the download runs off it. Downloads are checked as Nome.apk in the app's external
 * Downloads folder.
 */
package com.zalmelia.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test an empty folder for apps.json and any source APK; start's newFile call fails
     * if apps.json already exists, so each test calls start only once.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void startHidesActionBarAsksForStorageAndWelcomeLeaves() throws Exception {
        // Without an Apps collection the query lists no documents, so the catalogue is empty.
        MainActivity activity = start("{}");
        assertFalse(activity.getSupportActionBar().isShowing());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bemvindo).getVisibility());
        // Moves the paused main looper's clock four seconds forward, past the welcome screen's
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, activity.findViewById(R.id.bemvindo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.apksparabaixar).getVisibility());
    }

    @Test
    public void catalogueShowsEachAppWithItsState() throws Exception {
        // Bloco is written first but has document id b, and ids are listed in sorted order, so
        // Agenda (a) is row 0 and Bloco row 1.
        MainActivity activity = startWithBlocoDownloaded();
        assertRow(row(activity, 0), "Agenda", "Baixar", "Faça o download");
        assertRow(row(activity, 1), "Bloco", "Instalar", "No dispositivo");
        assertEquals(View.GONE, activity.findViewById(R.id.apksparabaixar).getVisibility());
    }

    @Test
    public void downloadSavesTheApkAndAddsItToTheStrip() throws Exception {
        File source = temp.newFile("source.apk");
        // 5000 zero bytes behind a file: URI, so the download copies a local file with no network.
        Files.write(source.toPath(), new byte[5000]);
        MainActivity activity = start("{'Apps': {'a': " + app("Agenda", source.toURI()) + "}}");
        tapAndAwait(row(activity, 0), "Instalar");
        assertRow(row(activity, 0), "Agenda", "Instalar", "Concluído");
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(downloaded("Agenda").toPath()));
        // The strip is checked only after one more second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Agenda", text(strip(activity, 0), R.id.nomeDoApp_horizontal));
    }

    // Agenda's URL names no file; Bloco's connection drops 5000 bytes into an 8192-byte chunk.
    @Test
    public void failedDownloadGoesBackToBaixarWithNoApk() throws Exception {
        // Port 0 takes any free port, and the socket listens on loopback only.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread dropping = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Skips the request line and headers up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Announces a 0x2000-byte chunk but sends 5000 bytes, and try-with-resources
                    // then closes the socket, so the body ends inside the chunk.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2000\r\n".getBytes("UTF-8"));
                    client.getOutputStream().write(new byte[5000]);
                } catch (IOException e) {
                    // Once the server socket is closed, accept throws and the thread ends.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM running if the loop never ends.
        dropping.setDaemon(true);
        dropping.start();
        MainActivity activity = start("{'Apps': {'a': " + app("Agenda", new File(temp.getRoot(), "no.apk").toURI())
                + ", 'b': " + app("Bloco", "http://localhost:" + server.getLocalPort() + "/b.apk") + "}}");
        for (int position = 0; position < 2; position++) {
            tapAndAwait(row(activity, position), "Baixar");
        }
        server.close();
        assertRow(row(activity, 0), "Agenda", "Baixar", "Faça o download");
        assertRow(row(activity, 1), "Bloco", "Baixar", "Faça o download");
        // A failed download must leave no partial file behind.
        assertFalse(downloaded("Agenda").exists());
        assertFalse(downloaded("Bloco").exists());
    }

    @Test
    public void stripShowsOnlyDownloadedApps() throws Exception {
        MainActivity activity = startWithBlocoDownloaded();
        int[] ids = {R.id.logo_horizontal, R.id.nomeDoApp_horizontal, R.id.btn_instalar_horizontal};
        for (int id : ids) {
            // Position 0 is Agenda, which has no APK, so its strip views are hidden while Bloco's
            // are shown.
            assertEquals(View.GONE, strip(activity, 0).findViewById(id).getVisibility());
            assertEquals(View.VISIBLE, strip(activity, 1).findViewById(id).getVisibility());
        }
        assertEquals("Bloco", text(strip(activity, 1), R.id.nomeDoApp_horizontal));
        // Bloco's row recycled for Agenda, which has no APK.
        RecyclerView list = activity.findViewById(R.id.lista_apps_horizontal);
        // Binding position 0 into Bloco's holder shows that binding also hides views, not only
        // shows them.
        activity.adapter2.bindViewHolder((MainActivity.aplicativosViewHolder) list.getChildViewHolder(strip(activity, 1)), 0);
        for (int id : ids) {
            assertEquals(View.GONE, strip(activity, 1).findViewById(id).getVisibility());
        }
    }

    // FileProvider keeps its paths for the whole process, and Robolectric gives each test new
    // folders: so one test taps both install buttons, the catalogue's and the strip's.
    @Test
    public void installButtonsOpenTheApkThroughTheFileProvider() throws Exception {
        MainActivity activity = startWithBlocoDownloaded();
        for (View button : new View[]{row(activity, 1).findViewById(R.id.design_botao_instalar),
                strip(activity, 1).findViewById(R.id.btn_instalar_horizontal)}) {
            button.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The path segment downloads is the name under which the FileProvider exposes the
            // Downloads folder.
            assertEquals("content://com.zalmelia.download.fileprovider/downloads/Bloco.apk", intent.getDataString());
            // Without the read-grant flag the viewing app could not open the content URI.
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    private MainActivity start(String json) throws Exception {
        File data = temp.newFile("apps.json");
        // The tests write JSON with single quotes for readability; they become double quotes here.
        Files.write(data.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        System.setProperty("firestore.data", data.getPath());
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 100 ms is enough for the posted snapshot delivery to run but well short of the welcome
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private MainActivity startWithBlocoDownloaded() throws Exception {
        downloaded("Bloco").getParentFile().mkdirs();
        // A one-byte file is enough for Bloco to count as on the device when the activity starts.
        Files.write(downloaded("Bloco").toPath(), new byte[]{1});
        return start("{'Apps': {'b': " + app("Bloco", "file:///b.apk") + ", 'a': " + app("Agenda", "file:///a.apk") + "}}");
    }

    private static String app(String nome, Object apk) {
        // For example app("Agenda", uri) gives {'Nome': 'Agenda', 'Tamanho': '6 MB', 'Apk': uri};
        // assertRow expects the same name-length size.
        return "{'Nome': '" + nome + "', 'Tamanho': '" + nome.length() + " MB', 'Apk': '" + apk + "'}";
    }

    private static File downloaded(String nome) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), nome + ".apk");
    }

    private static View row(MainActivity activity, int position) {
        // getChildAt indexes laid-out children, which match adapter positions only while every row
        // fits without scrolling.
        return ((RecyclerView) activity.findViewById(R.id.lista_apps)).getChildAt(position);
    }

    private static View strip(MainActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.lista_apps_horizontal)).getChildAt(position);
    }

    // The AsyncTask downloads on a real thread and posts back to the main looper.
    private static void tapAndAwait(View row, String status) throws InterruptedException {
        row.findViewById(R.id.design_botao_instalar).performClick();
        // The click sets Aguarde at once, before the download thread reports anything.
        assertEquals("Aguarde", text(row, R.id.status));
        // Waits up to 500 × 10 ms, about 5 s, and returns quietly on timeout, leaving the caller's
        // asserts to fail. Each idle runs the results the download thread has posted.
        for (int i = 0; i < 500 && !status.equals(text(row, R.id.status)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertRow(View row, String nome, String status, String statusTxt) {
        assertEquals(nome, text(row, R.id.nomeDoApp));
        assertEquals(nome.length() + " MB", text(row, R.id.tamanho));
        assertEquals(status, text(row, R.id.status));
        assertEquals(statusTxt, text(row, R.id.statusTxt));
    }
}
