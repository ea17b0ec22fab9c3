/*
 * Pins the text CommonUtils gives for distances in its two formats.
 */
package br.com.torlara.chavevirtual.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void distancesBelowOneMetreAreInMillimetresAndAbove10000InKilometres() {
        assertEquals("250.0 mm", CommonUtils.formatDistanceDescription(0.25));
        // One metre keeps a leading space, and 10000 is still shown in metres; km starts only
        // above it.
        assertEquals(" 1.0 metros", CommonUtils.formatDistanceDescription(1));
        assertEquals("10000.0 metros", CommonUtils.formatDistanceDescription(10000));
        assertEquals("12.5 km", CommonUtils.formatDistanceDescription(12500));

        // The short form pads with three spaces on each side and puts no space before the unit.
        assertEquals("   250.0mm   ", CommonUtils.formatDistance(0.25));
        assertEquals("   10000.0m   ", CommonUtils.formatDistance(10000));
        assertEquals("   12.5km   ", CommonUtils.formatDistance(12500));
    }
}
