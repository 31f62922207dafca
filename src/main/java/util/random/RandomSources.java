/*
 * Chooses one static random source when the class loads, keyed on the integer in s8.a_2.a.
 */
package util.random;

public abstract class RandomSources {
    public static final y8.a_2 instance;

    static {
        // Versions below 34 use the thread-local source.
        Integer version = s8.a_2.a;
        // A null version takes the z8.a_2 branch, the same as 34 or above.
        instance = (version == null || version.intValue() >= 34) ? new z8.a_2() : new ThreadLocalRandomSource();
    }

    public RandomSources() {
    }

    public RandomSources(int i) {
    }
}
