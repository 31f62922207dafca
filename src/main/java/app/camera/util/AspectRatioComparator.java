/*
 * Orders Rationals by how well their shape covers the target. Each ratio is drawn inside the
 * default ratio's rectangle, and the target's rectangle is built the same way. Ratios that cover
 * the target come first, smallest area first; the rest follow, largest overlap first.
 */
package app.camera.util;

import android.graphics.RectF;
import android.util.Rational;

import java.util.Comparator;

/**
 * Compares [Rational]s and sorts them in order of matching relative to a target aspect ratio. Rationals that fill the target aspect ratio will be sorted first.
 */
public final class AspectRatioComparator implements Comparator {
  public final Rational defaultRatio;
  public final RectF target;

  /**
   * Both rects start at the origin, so the overlap is the smaller width times the smaller height.
   */
  public static float intersectionArea(RectF rect, RectF other) {
    return Math.min(rect.width(), other.width()) * Math.min(rect.height(), other.height());
  }

  /**
   * Keeps the default ratio's numerator-by-denominator box and shrinks one side to match ratio.
   * With default 4:3, 16:9 gives 4 x 2.25 and 1:1 gives 3 x 3.
   */
  public final RectF fitRect(Rational ratio) {
    RectF result;
    if (ratio.floatValue() == this.defaultRatio.floatValue()) {
      result = new RectF(0.0F, 0.0F, (float) this.defaultRatio.getNumerator(), (float) this.defaultRatio.getDenominator());
    } else if (ratio.floatValue() > this.defaultRatio.floatValue()) {
      result = new RectF(0.0F, 0.0F, (float) this.defaultRatio.getNumerator(), (float) ratio.getDenominator() * (float) this.defaultRatio.getNumerator() / (float) ratio.getNumerator());
    } else {
      result = new RectF(0.0F, 0.0F, (float) ratio.getNumerator() * (float) this.defaultRatio.getDenominator() / (float) ratio.getDenominator(), (float) this.defaultRatio.getDenominator());
    }

    return result;
  }

  @Override
  public final int compare(Object o, Object o1) {
    Rational rational1 = (Rational) o;
    Rational rational2 = (Rational) o1;
    if (rational1.equals(rational2)) {
      return 0;
    } else {
      RectF fit1 = this.fitRect(rational1);
      RectF fit2 = this.fitRect(rational2);
      boolean rational1InRange = fit1.width() >= this.target.width() && fit1.height() >= this.target.height();
      boolean rational2InRange = fit2.width() >= this.target.width() && fit2.height() >= this.target.height();
      // Example with default 4:3 and target 16:9 (4 x 2.25): 4:3 (4 x 3) covers it, while 1:1 (3 x
      // 3) falls short in width and sorts after.
      if (rational1InRange && rational2InRange) {
        return (int) Math.signum(fit1.width() * fit1.height() - fit2.width() * fit2.height());
      } else if (rational1InRange) {
        return -1;
      } else if (rational2InRange) {
        return 1;
      } else {
        float area1 = intersectionArea(fit1, this.target);
        float area2 = intersectionArea(fit2, this.target);
        // Negated so the larger overlap sorts first; for 1:1 above, the overlap is 3 x 2.25 =
        // 6.75.
        return -((int) Math.signum(area1 - area2));
      }
    }
  }

  public AspectRatioComparator(Rational targetRational, Rational defaultAspectRatio) {
    super();
    Rational ratio;
    // A null default falls back to 4:3. The target rect is built only after defaultRatio is set,
    // because fitRect reads it.
    if (defaultAspectRatio == null) {
      ratio = new Rational(4, 3);
    } else {
      ratio = defaultAspectRatio;
    }

    this.defaultRatio = ratio;
    this.target = this.fitRect(targetRational);
  }
}
