/*
 * Downloads a list of named image files over HTTP into a "w" folder under the app's private files
 * directory, and reports that folder's path and its valid contents to the web layer. telecharger
 * checks every name against NOM and claims the single enCours slot. A background thread then hands
 * the names to a small pool whose tasks each call telechargerUn and emit a "progression" event.
 * annuler sets the shared annule flag, which waiting tasks and active read loops both check. Each
 * image is written to a temporary file and renamed into place only after its size and header
 * checks pass.
 */
package com.obvarix.iaoupasia;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Télécharge en parallèle les images du jeu vers le stockage privé de l'application.
 *
 * Noms de fichiers validés côté natif ; taille plafonnée à 8 Mio par image.
 * Erreur réseau = échec (reporté en JS).
 */
@CapacitorPlugin(name = "Telechargeur")
public class TelechargeurPlugin extends Plugin {

    /**
     * Default prefix, used only when the plugin config has no "baseUrl" entry; the file name is
     * appended directly, so the prefix must end with a slash.
     */
    private static final String BASE = "https://images.jeu-exemple.example/a/ia-ou-pas-ia/images/w/";
    private static final int EN_PARALLELE = 4;
    /**
     * 8 × 1024 × 1024 = 8 388 608 bytes, checked against both the declared Content-Length and the
     * bytes actually read.
     */
    private static final long MAX_OCTETS = 8L * 1024 * 1024;
    /**
     * Lowercase hex of 8 to 64 characters plus ".avif", so no name can hold a slash or "..", and
     * File(dossier, nom) stays inside the folder.
     */
    private static final Pattern NOM = Pattern.compile("^[0-9a-f]{8,64}\\.avif$");

    /**
     * Shared by every worker task; reset to false only when a new download claims enCours.
     */
    private final AtomicBoolean annule = new AtomicBoolean(false);
    /**
     * Allows one telecharger run at a time; released just before the final resolve.
     */
    private final AtomicBoolean enCours = new AtomicBoolean(false);

    /** Dossier privé des images (créé au besoin). */
    private File dossierImages() {
        File dossier = new File(getContext().getFilesDir(), "w");
        if (!dossier.isDirectory()) {
            dossier.mkdirs();
        }
        return dossier;
    }

    @PluginMethod
    public void dossier(PluginCall call) {
        JSObject resultat = new JSObject();
        resultat.put("chemin", dossierImages().getAbsolutePath());
        call.resolve(resultat);
    }

    @PluginMethod
    public void lister(PluginCall call) {
        JSArray fichiers = new JSArray();
        File[] entrees = dossierImages().listFiles();
        if (entrees != null) {
            for (File fichier : entrees) {
                // Empty files and names outside NOM are skipped, matching the test telechargerUn
                // uses to treat a file as already present.
                if (fichier.isFile() && NOM.matcher(fichier.getName()).matches() && fichier.length() > 0) {
                    fichiers.put(fichier.getName());
                }
            }
        }
        JSObject resultat = new JSObject();
        resultat.put("fichiers", fichiers);
        call.resolve(resultat);
    }

    @PluginMethod
    public void annuler(PluginCall call) {
        annule.set(true);
        call.resolve();
    }

    @PluginMethod
    public void telecharger(PluginCall call) {
        JSArray entree = call.getArray("fichiers");
        if (entree == null) {
            call.reject("fichiers manquants");
            return;
        }
        // Validation de TOUS les noms avant de télécharger quoi que ce soit.
        final List<String> noms = new ArrayList<>();
        try {
            for (int i = 0; i < entree.length(); i++) {
                String nom = entree.getString(i);
                // A single bad name rejects the whole call before anything is downloaded or
                // enCours is claimed.
                if (!NOM.matcher(nom).matches()) {
                    call.reject("nom d'image refuse : " + nom);
                    return;
                }
                noms.add(nom);
            }
        } catch (Exception e) {
            call.reject("fichiers illisibles");
            return;
        }
        // Atomic claim: a second call made while a run is active is rejected instead of sharing
        // annule and the folder.
        if (!enCours.compareAndSet(false, true)) {
            call.reject("un telechargement est deja en cours");
            return;
        }
        // Clearing here means an annuler made before this call has no effect on the new run.
        annule.set(false);

        new Thread(() -> {
            File dossier = dossierImages();
            int total = noms.size();
            AtomicInteger fait = new AtomicInteger(0);
            AtomicInteger echecs = new AtomicInteger(0);
            JSArray reussis = new JSArray();
            JSArray echouees = new JSArray();

            ExecutorService pool = Executors.newFixedThreadPool(EN_PARALLELE);
            for (String nom : noms) {
                pool.execute(() -> {
                    // After cancellation, queued tasks return at once and send no progress event,
                    // so "fait" can end below "total".
                    if (annule.get()) return;
                    boolean ok = telechargerUn(nom, dossier);
                    // One lock guards both result arrays and the failure count, since several pool
                    // threads append at once.
                    synchronized (reussis) {
                        if (ok) reussis.put(nom); else { echouees.put(nom); echecs.incrementAndGet(); }
                    }
                    JSObject p = new JSObject();
                    p.put("fait", fait.incrementAndGet());
                    p.put("total", total);
                    p.put("echecs", echecs.get());
                    notifyListeners("progression", p);
                });
            }
            pool.shutdown();
            // Waits for the pool's tasks, up to two hours; the result is resolved after this wait
            // whether or not they finished.
            try { pool.awaitTermination(2, TimeUnit.HOURS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

            JSObject resultat = new JSObject();
            resultat.put("reussis", reussis);
            resultat.put("echecs", echouees);
            resultat.put("annule", annule.get());
            // Released before resolve so the web side can start a new run as soon as it gets the
            // result.
            enCours.set(false);
            call.resolve(resultat);
        }, "telechargeur-images").start();
    }

    /** Télécharge une image ; true si le fichier final est en place (y compris déjà présent). */
    private boolean telechargerUn(String nom, File dossier) {
        File fichier = new File(dossier, nom);
        // A non-empty file under this name counts as a success with no network request.
        if (fichier.isFile() && fichier.length() > 0) {
            return true;
        }
        // One temporary file per task, since the same name may be listed twice and run at once.
        File partiel = new File(dossier, nom + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getConfig().getString("baseUrl", BASE) + nom).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A redirect leaves a 3xx code, which the check below treats as failure.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Returns -1 when the server sends no length; then only the running count limits size
            // and the length match is skipped.
            long attendu = connection.getContentLengthLong();
            if (attendu > MAX_OCTETS) {
                return false;
            }
            byte[] entete = new byte[12];
            int enteteLu = 0;
            long lu = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partiel)) {
                byte[] tampon = new byte[32768];
                int n;
                while ((n = in.read(tampon)) != -1) {
                    // Checked between chunks, so a cancel stops an active transfer; the finally
                    // block deletes the partial file.
                    if (annule.get()) {
                        return false;
                    }
                    lu += n;
                    if (lu > MAX_OCTETS) {
                        return false;
                    }
                    // Keeps the first 12 bytes even when they arrive across several reads.
                    for (int i = 0; i < n && enteteLu < 12; i++) {
                        entete[enteteLu++] = tampon[i];
                    }
                    out.write(tampon, 0, n);
                }
            }
            // Contrôles avant de déclarer le fichier : longueur d'abord, puis la vraie
            // signature AVIF (ftyp) dans les octets collectés au passage.
            if (attendu >= 0 && lu != attendu) {
                return false;
            }
            // Bytes 4 to 7 of an ISO media file hold the box type; this one must be "ftyp".
            boolean signatureAvif = enteteLu >= 12 && entete[4] == 'f' && entete[5] == 't' && entete[6] == 'y' && entete[7] == 'p';
            if (!signatureAvif) {
                return false;
            }
            // The final name appears only at this point; if the rename fails, the finally block
            // deletes the temporary file.
            return partiel.renameTo(fichier);
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every path, so an early return or exception leaves no temporary file behind.
            if (partiel.exists()) {
                partiel.delete();
            }
        }
    }
}
