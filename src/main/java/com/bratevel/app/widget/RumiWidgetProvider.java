/*
 * Funnels every widget lifecycle callback into the RumiWidgets singleton. Enable calls only start,
 * update and resize call start and then updateAll, and delete and disable call only updateAll.
 * Custom CONNECT and DISCONNECT broadcasts are caught in onReceive before the platform dispatch.
 */
package com.bratevel.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shared widget receiver. Redraws on updates and resizes and routes connect/disconnect commands.
 */
public abstract class RumiWidgetProvider extends AppWidgetProvider {
  public static final int $stable = 8;

  @Override
  public void onEnabled(Context context) {
    RumiWidgets.INSTANCE.start(context);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    RumiWidgets.INSTANCE.start(context);
    RumiWidgets.INSTANCE.updateAll(context);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    RumiWidgets.INSTANCE.start(context);
    RumiWidgets.INSTANCE.updateAll(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    RumiWidgets.INSTANCE.updateAll(context);
  }

  @Override
  public void onDisabled(Context context) {
    RumiWidgets.INSTANCE.updateAll(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action != null) {
      // Switching on hashCode and then confirming with equals matches each command string exactly;
      // another action with the same hash still fails equals and falls through.
      switch (action.hashCode()) {
        case 1534207091:
          if (action.equals("com.bratevel.app.widget.DISCONNECT")) {
            // Passes the concrete subclass, compact or wide, along with the intent; the early
            // return keeps the base class from also handling the command.
            RumiWidgets.INSTANCE.receiveCommand$app_release(context, intent, this.getClass());
            return;
          }
          break;
        case 683805779:
          if (action.equals("com.bratevel.app.widget.CONNECT")) {
            RumiWidgets.INSTANCE.receiveCommand$app_release(context, intent, this.getClass());
            return;
          }
          break;
      }
    }

    // Null actions and all other broadcasts reach the AppWidgetProvider dispatch, which calls the
    // on methods above.
    super.onReceive(context, intent);
  }
}
