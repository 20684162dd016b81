/*
 * Starts the game against a local GameServerStandIn on a free port, then clicks each of the five
 * tab-bar children in turn and draws the window's decor view into a PNG named by index and label.
 * The server address reaches the game only through the tod.server.url system property, so the
 * property must be set before startGame(). The finally block stops the server and clears the
 * property even when a click or a file write fails.
 */
package com.dratavel.truthordare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dratavel.truthordare.server.GameServerStandIn;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the game in its host with the server stand-in up and
 * writes a screenshot of each of the five tabs to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame extends GameTestBase {

    /**
     * Used only for file names and log lines, but the order must match the tab bar, since entry i
     * labels child i.
     */
    private static final String[] TABS = {"Spin", "Bottles", "Surfaces", "Tasks", "Settings"};

    @Test
    public void start() throws Exception {
        GameServerStandIn server = new GameServerStandIn();
        // Port 0 lets the server pick any free port and return it, so the URL below names the port
        // actually bound.
        int port = server.start(0);
        System.setProperty("tod.server.url", "http://127.0.0.1:" + port + "/");
        try {
            startGame();
            File dir = new File("target/screens");
            dir.mkdirs();
            for (int i = 0; i < TABS.length; i++) {
                activity.tabbar.getChildAt(i).performClick();
                // Twenty rounds of idle() plus a 50 ms sleep give each tab about one second for
                // background work, such as server replies, to land before drawing.
                for (int wait = 0; wait < 20; wait++) {
                    idle();
                    Thread.sleep(50);
                }
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(dir, i + "-" + TABS[i] + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Tab " + i + " (" + TABS[i] + "): " + file);
            }
        } finally {
            server.stop();
            System.clearProperty("tod.server.url");
        }
    }
}
