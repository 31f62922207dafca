/*
 * Compares Sizes by pixel area, smallest first, or largest first when descending is set.
 */
package app.camera.util;

import android.util.Size;

import java.util.Comparator;

public final class SizeAreaComparator implements Comparator {
  public final boolean descending;

  @Override
  public final int compare(Object o, Object o1) {
    Size size1 = (Size) o;
    Size size2 = (Size) o1;
    // Multiplying as long keeps large width-times-height products from overflowing int before the
    // subtraction.
    int sign = Long.signum((long) size1.getWidth() * (long) size1.getHeight() - (long) size2.getWidth() * (long) size2.getHeight());
    return descending ? -sign : sign;
  }

  public SizeAreaComparator(boolean descending) {
    super();
    this.descending = descending;
  }
}
