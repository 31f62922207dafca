/*
 * Returns the Random held by a d_2 built with argument 4, casting whatever its get yields.
 */
package util.random;

import java.util.Random;

import ca.d_2;
import util.random.a_2;

public final class ThreadLocalRandomSource extends a_2 {
    public final d_2 randomHolder = new d_2(4);

    @Override
    public final Random a() {
        return (Random) this.randomHolder.get();
    }
}
