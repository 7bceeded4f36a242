/*
 * Unchecked exception that carries an error code beside its text; built through builder() or
 * errorBuilder(code), and its message names the code and the text.
 */
package hope.common.api.exceptions;

public class HopeErrorDetailException extends RuntimeException {

    private final Enum<?> error;

    protected HopeErrorDetailException(Enum<?> error, String message, Throwable cause) {
        super(error == null ? message : error + ": " + message, cause);
        this.error = error;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder errorBuilder(Enum<?> error) {
        return builder().error(error);
    }

    public Enum<?> getError() {
        return error;
    }

    public static class Builder {
        private Enum<?> error;
        private String message;
        private Throwable cause;

        public Builder error(Enum<?> error) {
            this.error = error;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public HopeErrorDetailException build() {
            return new HopeErrorDetailException(error, message, cause);
        }
    }
}
