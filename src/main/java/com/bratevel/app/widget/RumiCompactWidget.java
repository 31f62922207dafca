/*
 * Compact widget variant that inherits every callback from RumiWidgetProvider without overrides.
 */
package com.bratevel.app.widget;

/**
 * Compact widget.
 */
public final class RumiCompactWidget extends RumiWidgetProvider {
  public static final int $stable = 8;
}
