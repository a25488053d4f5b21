/*
 * The start: runs the app in Robolectric as a phone's launcher does, against the site stub (stubs/).
 *   mvn -q test -Dtest=Start [-Dsite.data=stubs/data] [-Dopen=/roliki | -Dopen=https://app.service.example/tarif]
 * Launches the activity from the launcher intent, or from a deep-link intent made of -Dopen (a path goes in
 * the extra sp_path, a link in a VIEW intent), lets the page report its load as finished, writes the window
 * (and a dialog over it) to target/start.png and prints the URL the WebView loaded.
 */
package ru.melmevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.site(Path.of(System.getProperty("site.data", "stubs/data")).toAbsolutePath());
        final String open = System.getProperty("open", "");
        Intent intent = Host.launcher();
        if (open.startsWith("/")) intent.putExtra("sp_path", open);
        else if (!open.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(open));
            final var target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        final MainActivity a = Host.launch(intent).get();
        Host.loaded(a);
        // The update check runs beside the page: give the site a moment to answer.
        try { Host.until(() -> ShadowDialog.getLatestDialog() != null); } catch (AssertionError none) {}
        final View root = a.getWindow().getDecorView();
        final Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(png);
        root.draw(canvas);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            final View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("loaded: " + shadowOf(Host.web(a)).getLastLoadedUrl() + "\nwindow: target/start.png");
    }
}
