/*
 * Checks that a log tag drops the package and the $3 inner-class suffix from the frame's class and
 * adds the method and line, as in MainActivity onResponse:42.
 */
package br.com.torlara.chavevirtual.manager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimberManagerTest {

    @Test
    public void theTagIsTheClassWithMethodAndLine() {
        StackTraceElement element = new StackTraceElement("br.com.torlara.chavevirtual.ui.MainActivity$3", "onResponse", "MainActivity.java", 42);
        assertEquals("MainActivity onResponse:42", new TimberManager().createStackElementTag(element));
    }
}
