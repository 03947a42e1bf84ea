/*
 * Opens an address in the default browser, with xdg-open on Linux and AWT's Desktop elsewhere. A
 * failure prints a stack trace and is not thrown.
 */
package lorveto.discovery.tool;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens an address in the user's default browser.
 */
public class Url
{
    public static void openUrl(String url)
    {
        try
        {
            // AWT's Desktop cannot browse on a plain X server, so on Linux xdg-open picks the
            // browser instead.
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                // start returns once the process is launched and its exit status is not awaited,
                // so a failing xdg-open is not reported here.
                new ProcessBuilder("xdg-open", url).inheritIO().start();
            } else {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }
}
