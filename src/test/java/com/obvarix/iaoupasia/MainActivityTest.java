/*
 * Drives the Telechargeur plugin through the real Capacitor bridge of MainActivity under
 * Robolectric, against a local HTTP server that serves a few image bodies by name. Calls are
 * posted as JSON messages to the androidBridge interface, and answers are found by parsing every
 * script the shadowed WebView was asked to evaluate and matching callback ids. Each test builds a
 * fresh activity, points the plugin's baseUrl at the server, then asks the plugin for its folder;
 * the server, its bodies and its answer delay are shared by all tests.
 */
package com.obvarix.iaoupasia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.WebViewNote.class)
public class MainActivityTest {

    /** Keeps every script the bridge sends to the page; the stock shadow keeps only the last one. */
    @Implements(WebView.class)
    public static class WebViewNote extends ShadowWebView {
        /**
         * Static and shared by all tests, so demarrer clears it before each one; the copy-on-write
         * list lets reponses iterate over it while entries are added.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Only records the script; nothing runs it and the callback is never invoked.
            scripts.add(script);
        }
    }

    /** Stand-in for the image server: serves these bodies by name, 404 for the others. */
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    /**
     * Milliseconds the server sleeps before each answer; volatile because the server's threads
     * read it while tests set it, e.g. 500 to keep a batch running long enough to cancel.
     */
    private static volatile long attente;
    /**
     * The free port the system picked when the server bound port 0.
     */
    private static int port;

    private Bridge bridge;
    private File dossier;
    /**
     * Starts at 0 in each fresh test instance, so the first callback id is "1".
     */
    private int appels;

    @BeforeClass
    public static void serveur() throws Exception {
        // Binds only the loopback address; a backlog of 0 leaves the system default.
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", echange -> {
            // An interrupt ends the exchange without answering or closing it.
            try { Thread.sleep(attente); } catch (InterruptedException e) { return; }
            // The path minus its leading slash is the image name, so /0000000a.avif looks up
            // 0000000a.avif.
            byte[] corps = IMAGES.get(echange.getRequestURI().getPath().substring(1));
            // A length of -1 sends the 404 with no body.
            echange.sendResponseHeaders(corps == null ? 404 : 200, corps == null ? -1 : corps.length);
            try { if (corps != null) echange.getResponseBody().write(corps); } finally { echange.close(); }
        });
        serveur.start();
        port = serveur.getAddress().getPort();
        // ISO-8859-1 maps each char to exactly one byte.
        byte[] avif = "\0\0\0\034ftypavif".getBytes("ISO-8859-1");
        IMAGES.put("0000000a.avif", avif);
        // One letter differs from the 0000000a body; the download test expects this name among the
        // failures.
        IMAGES.put("0000000b.avif", "\0\0\0\034ftipavif".getBytes("ISO-8859-1"));
        // 9 << 20 = 9437184 bytes: the 0000000a body padded with zero bytes, also expected among
        // the failures.
        IMAGES.put("0000000c.avif", Arrays.copyOf(avif, 9 << 20));
    }

    @Before
    public void demarrer() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0.0.0";
        // Gives code that asks for the current WebView package a package with version 130.
        ShadowWebView.setCurrentWebViewPackage(webView);
        WebViewNote.scripts.clear();
        attente = 0;
        // setup() drives the activity to resumed and visible, which builds the bridge.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // Changed after the activity is built; the download tests need the plugin to use this URL.
        bridge.getConfig().getPluginConfiguration("Telechargeur").getConfigJSON().put("baseUrl", "http://127.0.0.1:" + port + "/");
        // The folder path comes from the plugin's own dossier answer.
        dossier = new File(appeler("dossier", "{}").getJSONObject("data").getString("chemin"));
    }

    /** Posts a call as native-bridge.js does and gives its callback id. */
    private String envoyer(String methode, String options) {
        String id = String.valueOf(++appels);
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // Options are spliced in as raw text, so callers must pass a JSON object literal.
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Telechargeur\",\"methodName\":\"" + methode + "\",\"options\":" + options + "}");
        return id;
    }

    /** The answers that the bridge sent back to the page for this callback id, waited for. */
    private List<JSONObject> reponses(String id) throws Exception {
        List<JSONObject> reponses = new ArrayList<>();
        // Polls up to 500 times at 20 ms, about 10 seconds, stopping after the first pass that
        // finds an answer; on timeout the list is empty.
        for (int i = 0; i < 500 && reponses.isEmpty(); i++) {
            Thread.sleep(20);
            // Runs pending main-looper tasks so answers posted there reach the shadowed WebView.
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : WebViewNote.scripts) {
                // Takes the text between the first '(' and the last character, so each script must
                // be a single call whose sole argument is the JSON answer, e.g. f({...}) gives
                // {...}.
                JSONObject reponse = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
                if (reponse.getString("callbackId").equals(id)) reponses.add(reponse);
            }
        }
        return reponses;
    }

    private JSONObject appeler(String methode, String options) throws Exception {
        // Throws IndexOutOfBoundsException when no answer arrived in time.
        return reponses(envoyer(methode, options)).get(0);
    }

    /**
     * Sorting lets assertions ignore the order the plugin returned names in.
     */
    private static String[] tries(JSONArray noms) throws Exception {
        String[] tries = new String[noms.length()];
        for (int i = 0; i < tries.length; i++) tries[i] = noms.getString(i);
        Arrays.sort(tries);
        return tries;
    }

    @Test
    public void demarre() throws Exception {
        assertNotNull(bridge.getPlugin("Telechargeur"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Throws IOException if index.html is missing from the app's assets.
        bridge.getContext().getAssets().open("public/index.html").close();
    }

    @Test
    public void dossier() {
        // The folder must be the subfolder w of the app's files dir and exist after the dossier
        // call.
        assertEquals(new File(bridge.getContext().getFilesDir(), "w").getAbsolutePath(), dossier.getAbsolutePath());
        assertEquals(true, dossier.isDirectory());
    }

    @Test
    public void listerGardeLesImagesCompletes() throws Exception {
        Files.write(new File(dossier, "0123abcd.avif").toPath(), new byte[] {1});
        Files.write(new File(dossier, "0123abce.avif.part").toPath(), new byte[] {1});
        Files.write(new File(dossier, "notes.txt").toPath(), new byte[] {1});
        // The empty file, the .part file and notes.txt are all expected to be left out.
        new File(dossier, "0123abcf.avif").createNewFile();
        JSONArray fichiers = appeler("lister", "{}").getJSONObject("data").getJSONArray("fichiers");
        assertArrayEquals(new String[] {"0123abcd.avif"}, tries(fichiers));
    }

    @Test
    public void telechargerGardeLesBonnesImagesEtSignaleLesAutres() throws Exception {
        String ecoute = envoyer("addListener", "{\"eventName\":\"progression\"}");
        // Already present locally, and expected in reussis although the server answers 404 for it.
        Files.write(new File(dossier, "0000000d.avif").toPath(), new byte[] {1});
        JSONObject data = appeler("telecharger", "{\"fichiers\":[\"0000000a.avif\",\"0000000b.avif\",\"0000000c.avif\",\"0000000d.avif\",\"0000000e.avif\"]}").getJSONObject("data");
        assertArrayEquals(new String[] {"0000000a.avif", "0000000d.avif"}, tries(data.getJSONArray("reussis")));
        assertArrayEquals(new String[] {"0000000b.avif", "0000000c.avif", "0000000e.avif"}, tries(data.getJSONArray("echecs")));
        assertEquals(false, data.getBoolean("annule"));
        // The folder holds only the successes afterwards: nothing left from the failed names.
        assertArrayEquals(new String[] {"0000000a.avif", "0000000d.avif"}, tries(new JSONArray(dossier.list())));
        assertArrayEquals(IMAGES.get("0000000a.avif"), Files.readAllBytes(new File(dossier, "0000000a.avif").toPath()));
        // Events from parallel downloads may arrive out of order.
        List<String> progression = new ArrayList<>();
        // Read after telecharger answered, so every event for the listener id is already recorded;
        // one event per file is expected.
        for (JSONObject evenement : reponses(ecoute)) progression.add(evenement.getJSONObject("data").toString());
        assertEquals(5, progression.size());
        assertEquals(true, progression.contains("{\"fait\":5,\"total\":5,\"echecs\":3}"));
    }

    @Test
    public void telechargerRefuseUneListeInvalidePuisAccepteLaSuivante() throws Exception {
        assertEquals("fichiers manquants", appeler("telecharger", "{}").getJSONObject("error").getString("message"));
        // One bad name rejects the whole list, including the valid name before it.
        JSONObject refus = appeler("telecharger", "{\"fichiers\":[\"0000000a.avif\",\"../0000000a.avif\"]}");
        assertEquals("nom d'image refuse : ../0000000a.avif", refus.getJSONObject("error").getString("message"));
        JSONObject data = appeler("telecharger", "{\"fichiers\":[\"0000000a.avif\"]}").getJSONObject("data");
        assertEquals("[\"0000000a.avif\"]", data.getJSONArray("reussis").toString());
    }

    @Test
    public void unSeulLotALaFoisEtAnnulable() throws Exception {
        attente = 500;
        // envoyer, not appeler, so the test does not wait for this batch.
        String lot = envoyer("telecharger", "{\"fichiers\":[\"0000000a.avif\",\"0000000f.avif\",\"0000001a.avif\",\"0000002a.avif\",\"0000003a.avif\",\"0000004a.avif\"]}");
        JSONObject second = appeler("telecharger", "{\"fichiers\":[\"0000000a.avif\"]}");
        assertEquals("un telechargement est deja en cours", second.getJSONObject("error").getString("message"));
        appeler("annuler", "{}");
        JSONObject annule = reponses(lot).get(0).getJSONObject("data");
        assertEquals(true, annule.getBoolean("annule"));
        // No file can have finished, since every request waits 500 ms.
        assertEquals(0, annule.getJSONArray("reussis").length());
        // Reset so the next batch completes quickly; it must be accepted once the cancelled batch
        // has answered.
        attente = 0;
        JSONObject suivant = appeler("telecharger", "{\"fichiers\":[\"0000000a.avif\"]}").getJSONObject("data");
        assertEquals(false, suivant.getBoolean("annule"));
        assertEquals("[\"0000000a.avif\"]", suivant.getJSONArray("reussis").toString());
    }
}
