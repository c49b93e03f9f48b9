/*
 * Drives the app end to end in Robolectric and asserts nothing. It calls server() and
 * rideService(), opens the main activity and replays each fix line of a CSV file. It then switches
 * to the meters and prints the drawer, the meter texts, the map camera, the markers and the
 * tracks. Last, it draws the decor view into a PNG file.
 */
package sky.tech.skywalkermobile;

import static org.robolectric.Shadows.shadowOf;
import static sky.tech.skywalkermobile.AppTestSupport.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app as its users do, in its host (Robolectric), against the server replacement, and
 * feeds it the GPS fixes of the CSV file named by -Dfixes (see the README). It prints what the
 * screen shows and writes a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        server();
        rideService();
        SkyWalkerMobileActivity main = startMain().get();

        // The CSV path comes from the fixes system property and falls back to
        // stubs/sample-fixes.csv when it is unset; a relative path is resolved from the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes", "stubs/sample-fixes.csv")))) {
            // Blank lines and lines starting with # are skipped; every other line needs at least
            // five comma-separated numbers, or indexing or parsing throws and the run fails.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            // Columns go to fix in file order, three as doubles and two as floats, so a line
            // "45.9,6.1,1000,5,0" gives the same call as fix(45.9, 6.1, 1000, 5, 0) in
            // SyncJobTest.
            fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                    Float.parseFloat(f[3]), Float.parseFloat(f[4]));
        }
        // goToMeters is given a null view here; idling the main looper for one simulated second
        // then runs the tasks posted up to that time, so the views read below show their updated
        // state.
        main.goToMeters(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Menu menu = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        System.out.println("Drawer: " + ((TextView) main.findViewById(R.id.email)).getText());
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
        System.out.println("Meters: " + ((TextView) main.findViewById(R.id.chrono)).getText());
        for (String meter : new String[] {"altitude", "speed", "bearing", "distance", "max_speed", "avg_speed",
                "max_pace", "avg_pace", "max_altitude", "asc_elevation", "desc_elevation", "calories"}) {
            // Each meter's view is found by its resource name, meter_<name>_value, so this list of
            // names must match the ids in the layout.
            int id = main.getResources().getIdentifier("meter_" + meter + "_value", "id", main.getPackageName());
            System.out.println("  " + meter + ": " + ((TextView) main.findViewById(id)).getText());
        }
        GoogleMap map = map(main);
        System.out.println("Map: camera " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
        for (Marker marker : map.getMarkers()) {
            System.out.println("  marker " + marker.getPosition() + " rotation " + marker.getRotation());
        }
        for (Polyline track : map.getPolylines()) {
            System.out.println("  track of " + track.getPoints().size() + " points");
        }

        View screen = main.getWindow().getDecorView();
        // The qualifiers give a 360 by 640 dp screen at xhdpi, 2 pixels per dp, so the bitmap is
        // at most 720 by 1280 pixels; NATIVE graphics mode is what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws; PNG is lossless, so
        // the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
