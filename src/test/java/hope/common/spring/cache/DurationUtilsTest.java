/*
 * Checks that DurationUtils.duration skips null candidates and returns the first non-null one
 * after the default, and that it falls back to the default when every candidate is null.
 */
package hope.common.spring.cache;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DurationUtilsTest {

    @Test
    void firstNonNullDurationElseSafe() {
        assertThat(DurationUtils.duration(DurationUtils.DEFAULT_5_MINUTES, null, Duration.ofSeconds(10), Duration.ofSeconds(20)))
                .isEqualTo(Duration.ofSeconds(10));
        assertThat(DurationUtils.duration(DurationUtils.DEFAULT_5_MINUTES, null, null)).isEqualTo(DurationUtils.DEFAULT_5_MINUTES);
    }
}
