/*
 * Builds VirtualKeysAdapter pages under Robolectric to check how MainActivity's static distance
 * colours the key and how many pages the adapter reports.
 */
package br.com.torlara.chavevirtual.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import br.com.torlara.chavevirtual.R;
import br.com.torlara.chavevirtual.model.Access;
import br.com.torlara.chavevirtual.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtualKeysAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * distance is static and would otherwise carry into later tests.
     */
    @After
    public void forgetDistance() {
        MainActivity.distance = 0;
    }

    /**
     * Sets the static distance, builds an adapter over one Access and instantiates page 0 into a
     * throwaway FrameLayout. It returns the status icon's resource id; instantiating the page also
     * sets MainActivity.isKeyEnabled.
     */
    private int keyAt(double distance) {
        MainActivity.distance = distance;
        VirtualKeysAdapter adapter = new VirtualKeysAdapter(context, new ArrayList<>(Collections.singletonList(new Access("Portaria", "Torre A", 1, 10, 100))));
        View page = (View) adapter.instantiateItem(new FrameLayout(context), 0);
        return shadowOf(((ImageView) page.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aKeyIsEnabledOnlyWithAKnownDistanceWithinTheDoorsRadius() {
        // With 100 as the Access's last argument, a distance of 0 counts as unknown and stays
        // grey, exactly 100 is inside, and 100.5 is outside.
        assertEquals(R.drawable.ic_key_solid_grey, keyAt(0));
        assertFalse(MainActivity.isKeyEnabled);
        assertEquals(R.drawable.ic_key_solid_gold, keyAt(100));
        assertTrue(MainActivity.isKeyEnabled);
        assertEquals(R.drawable.ic_key_solid_grey, keyAt(100.5));
        assertFalse(MainActivity.isKeyEnabled);
    }

    @Test
    public void thePageCountIsCappedAt99() {
        ArrayList<Access> items = new ArrayList<>();
        for (int i = 0; i < 150; i++) items.add(new Access("Porta " + i, "Torre A", 1, i, 100));
        // 150 accesses give 99 pages, while 3 give 3, so counts below the cap pass through.
        assertEquals(99, new VirtualKeysAdapter(context, items).getCount());
        assertEquals(3, new VirtualKeysAdapter(context, new ArrayList<>(items.subList(0, 3))).getCount());
    }
}
