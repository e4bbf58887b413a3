package hmi.common.utils.exceptionstuff;

/**
 * Text forms of exceptions.
 */
public final class ExceptionUtilities {

    private ExceptionUtilities() {
    }

    /**
     * @param throwable the exception
     * @return the exception and each of its causes with their stack frames
     */
    public static String getStackTraceBranchString(final Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t != throwable) {
                sb.append("Caused by: ");
            }
            sb.append(t).append('\n');
            for (StackTraceElement element : t.getStackTrace()) {
                sb.append("\tat ").append(element).append('\n');
            }
        }
        return sb.toString();
    }
}
