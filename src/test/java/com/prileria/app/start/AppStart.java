package com.prileria.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.prileria.app.MainActivity;
import com.prileria.app.R;
import com.prileria.app.settings.SettingsManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start, run by scripts/start.sh (not by mvn test): MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String standIn = System.getProperty("start.standin");
        String link = System.getProperty("start.link", "");
        SettingsManager s = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        s.setServerUrl(standIn);
        s.setWebUrl(standIn);
        s.setNotificationServiceUrl(standIn);

        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity top = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = top.findViewById(R.id.webView);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("AndroidBridge registered: "
                + (shadowOf(webView).getJavascriptInterface("AndroidBridge") != null));

        Intent opened = shadowOf(top).getNextStartedActivity();
        if (opened != null && opened.getComponent() != null) {
            System.out.println("Opened screen: " + opened.getComponent().getShortClassName());
            top = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                    .asSubclass(Activity.class), opened).setup().get();
        }

        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
