/*
 * Declares only the $stable constant; every widget callback comes from the parent.
 */
package com.bratevel.app.widget;

/**
 * Wide widget. Reuses the shared widget provider.
 */
public final class RumiWideWidget extends RumiWidgetProvider {
  public static final int $stable = 8;
}
