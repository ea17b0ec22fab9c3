/*
 * Debug log tree whose tags add the calling method and line to the default class tag, giving tags
 * such as "MainActivity onCreate:42".
 */
package br.com.torlara.chavevirtual.manager;

import timber.log.Timber;

public class TimberManager extends Timber.DebugTree {

    @Override
    protected String createStackElementTag(StackTraceElement element) {
        return String.format("%s %s:%d", super.createStackElementTag(element), element.getMethodName(), element.getLineNumber());
    }

}
