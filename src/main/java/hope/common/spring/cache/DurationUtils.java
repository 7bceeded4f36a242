/*
 * Static helper that picks a duration from several optional sources, returning the first non-null
 * candidate in argument order or the given fallback.
 */
package hope.common.spring.cache;

import java.time.Duration;

public abstract class DurationUtils {

    public static final Duration DEFAULT_5_MINUTES = Duration.ofMinutes(5);

    /**
     * Returns the first non-null duration; if all of them are null returns safe.
     * 
     * @param safe
     *            the fallback duration, may be null
     * @param durations
     *            the candidate durations, may be null
     * @return the first non-null duration, or safe if all of them are null
     */
    public static Duration duration(final Duration safe, final Duration... durations) {
        // Candidates are checked left to right, so duration(DEFAULT_5_MINUTES, null,
        // ofSeconds(10), ofSeconds(20)) returns 10 seconds.
        for (Duration d : durations) {
            if (d != null) {
                return d;
            }
        }

        return safe;
    }

}
