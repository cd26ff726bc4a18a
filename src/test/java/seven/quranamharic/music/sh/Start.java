/*
 * Launches Podcast10435 under Robolectric, waits for its episode list to fill, then prints the
 * activity title and each list item numbered from 1.
 */
package seven.quranamharic.music.sh;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches Podcast10435 under Robolectric with the Host doing the device's part,
 * and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Podcast10435 activity = Robolectric.buildActivity(Podcast10435.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.episode_list);
        // The wait's result is ignored, so if the list never fills only the title is printed.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        System.out.println("== " + activity.getTitle() + " ==");
        // The adapter is checked on every pass, since it may still be null when the wait gave up.
        for (int index = 0; list.getAdapter() != null && index < list.getAdapter().getCount(); index++) {
            System.out.println((index + 1) + ". " + list.getAdapter().getItem(index));
        }
    }
}
