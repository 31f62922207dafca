/*
 * Acts as an f0_2 whose value c() is the current source's value, or defaultValue while source is
 * null. e and f walk the observers map.
 */
package app.camera.util;

import a4.i0_2;

import androidx.lifecycle.d0_2;
import androidx.lifecycle.e0_2;
import androidx.lifecycle.f0_2;

import java.util.Iterator;
import java.util.Map;

/**
 * Observable value that forwards its current source, or a default while there is none.
 */
public final class ObservableValue extends f0_2 {
  public d0_2 source;
  public k.f_2 observers = new k.f_2();
  public final w.d_2 defaultValue;
  public final i0_2 cache;

  @Override
  public final Object c() {
    // source is read once, so the null check and the c() call use the same object.
    d0_2 current = this.source;
    return current == null ? this.defaultValue : current.c();
  }

  @Override
  public final void e() {
    // e passes each stored e0_2 to the d method of its own a field; f below calls b on each entry
    // instead.
    Iterator iterator = this.observers.iterator();

    while (iterator.hasNext()) {
      e0_2 entrySource = (e0_2) ((Map.Entry) iterator.next()).getValue();
      entrySource.a.d(entrySource);
    }

  }

  @Override
  public final void f() {
    Iterator iterator = this.observers.iterator();

    while (iterator.hasNext()) {
      e0_2 entrySource = (e0_2) ((Map.Entry) iterator.next()).getValue();
      entrySource.b();
    }

  }

  public ObservableValue(w.d_2 defaultValue) {
    super();
    this.defaultValue = defaultValue;
    this.cache = new i0_2(10);
  }
}
